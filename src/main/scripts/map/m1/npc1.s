# /map/m1/npc1.s: the old man (NPC 1). touch runs when the player walks into him.
# say(npc id, text, look icon, text place, -, portrait): "#" in the text is the player's name.
func main
  initKSpriteX("/role/npc1.sprite", "/role/npc1.png")
  addToMap()
  setAction(0)

func touch
  faceToPlayer()
  map.say(1, "#，南边的荒野里有怪物出没。", 0, 0, 0, -1)
  map.say(1, "坐上坦克会安全得多。", 0, 0, 0, -1)
  map.closeNpcLook(1)
  map.setControl(1)
