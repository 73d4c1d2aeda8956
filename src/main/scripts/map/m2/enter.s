# /map/m2/enter.s: the field (map m2), where monsters attack (EnemyLayout.db lists m2).
func main
  # the scripts of the map left behind (its people, the door) are released first
  map.clearMemory()
  map.loadMap("/m2.m")
  map.showMapName("荒野", 40)
  map.setControl(1)
  map.setMapShow()
  midlet.transitionEnd()
