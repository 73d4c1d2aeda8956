# An intro whose logo and animation are missing (StartIntroTest): the script goes on past both.
func main
  initImage(25, 0, "/none.png")
  initKSpriteX("/none.png", "/none.sprite")
  initMusic("/music/none.mid")
