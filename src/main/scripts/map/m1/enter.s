# /map/m1/enter.s: the town (map m1) with its people (1, 2), shopkeeper (3), buyer (4) and box. Run after a
# new game's main.s, when the party comes back from the field and when a game saved here is loaded.
# addNpc(id, script, col, row), addBox(box id, script, col, row), showMapName(text, frames).
func main
  # the scripts of the map left behind (its people, the door) are released first
  map.clearMemory()
  map.loadMap("/m1.m")
  map.addNpc(1, "/map/m1/npc1.s", 4, 4)
  map.addNpc(2, "/map/m1/npc2.s", 10, 4)
  map.addNpc(3, "/map/m1/shop.s", 10, 9)
  map.addNpc(4, "/map/m1/sell.s", 11, 9)
  map.addBox(1, "/map/m1/box1.s", 3, 10)
  map.showMapName("小镇", 40)
  map.setControl(1)
  map.setMapShow()
  midlet.transitionEnd()
