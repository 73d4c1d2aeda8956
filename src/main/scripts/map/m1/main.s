# /map/m1/main.s: a new game's first map script. It loads the town, puts the party together (the hero 100
# at (7,7) and a friend 101 behind, both on foot), parks the tank 120 at (5,12), then goes on with the
# town's own script (which a saved game re-runs, so the party is made only here).
# Argument order: the handlers take the last argument first, so setPlayerTo(col, row),
# appendTkActor(frame, tank id, col, row).
func main
  map.loadMap("/m1.m")
  map.appendActor(100)
  map.setPlayerTo(7, 7)
  map.appendActor(101)
  map.appendTkActor(0, 120, 5, 12)
  # goods in the bag at the start: addGoods(kind, item id, count, show)
  map.addGoods(0, 1, 3, 0)
  map.addGoods(0, 4, 2, 0)
  map.addGoods(2, 1, 2, 0)
  map.addGoods(2, 2, 1, 0)
  map.addGoods(2, 3, 5, 0)
  list.loadMapScript("/map/m1/enter.s")
