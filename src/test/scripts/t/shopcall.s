# Save tests: the two shop calls a shopkeeper's script makes (MapScene enterShop / saleGoods).

# Rd goods (kind 0), no upgrade level; enterShop pops: ignored, level, base.
func main
  map.enterShop(0, 0, 0)

func sell
  map.saleGoods()
