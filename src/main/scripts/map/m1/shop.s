# /map/m1/shop.s: the shopkeeper (NPC 3). touch: a line, then the shop's goods to buy.
# enterShop pops an unused value, the level, then the goods' kind: enterShop(kind, level, 0);
# kind 0 = the rd goods of /data/rdaoju.db.
func main
  initKSpriteX("/role/npc3.sprite", "/role/npc3.png")
  addToMap()
  setAction(0)

func touch
  faceToPlayer()
  map.say(3, "欢迎光临！药品和手雷都有。", 0, 0, 0, -1)
  map.closeNpcLook(3)
  map.setControl(1)
  map.enterShop(0, 0, 0)
