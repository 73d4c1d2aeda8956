# /map/m1/sell.s: the buyer (NPC 4). touch: a line, then the party's goods to sell.
func main
  initKSpriteX("/role/npc4.sprite", "/role/npc4.png")
  addToMap()
  setAction(0)

func touch
  faceToPlayer()
  map.say(4, "有用不着的东西，我按价收购。", 0, 0, 0, -1)
  map.closeNpcLook(4)
  map.setControl(1)
  map.saleGoods()
