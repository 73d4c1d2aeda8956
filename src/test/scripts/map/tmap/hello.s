func main
  map.hello("tmap")
