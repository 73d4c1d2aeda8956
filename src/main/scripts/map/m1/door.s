# /map/m1/door.s: the road south of the town (tile (7,14)) leads to the field, map m2.
func main
  midlet.transition()
  map.setPlayerTo(7, 2)
  map.linkTeamPos()
  list.loadMapScript("/map/m2/enter.s")
