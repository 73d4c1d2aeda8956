# /map/m1/box1.s: the box by the west wall (box 1), listener MapScene. touch runs when the player walks into
# the closed box: it opens for good and gives two medicines (addGoods(kind 0, item 1, count 2, show)).
func touch
  id = map.getBoxId()
  map.openBox(id)
  map.addGoods(0, 1, 2, 1)
  map.setControl(1)
