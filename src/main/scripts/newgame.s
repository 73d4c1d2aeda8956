# /newgame.s: run by BeginMidlet for a new game (listener BeginMidlet); the first map's script puts the
# party together and loads the map.
func main
  list.loadMapScript("/map/m1/main.s")
