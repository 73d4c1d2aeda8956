# /map/m2/door.s: the road north of the field (tile (7,1)) leads back to the town, map m1.
func main
  midlet.transition()
  map.setPlayerTo(7, 13)
  map.linkTeamPos()
  list.loadMapScript("/map/m1/enter.s")
