# /map/m1/npc2.s: the girl by the well (NPC 2).
func main
  initKSpriteX("/role/npc2.sprite", "/role/npc2.png")
  addToMap()
  setAction(0)

func touch
  faceToPlayer()
  map.say(2, "欢迎来到小镇！往南走就是荒野。", 0, 0, 0, -1)
  map.closeNpcLook(2)
  map.setControl(1)
