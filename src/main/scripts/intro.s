# /intro.s: the intro (listener IntroScene). Arguments are taken last first: initImage takes the
# path, then the background (0 white, 1 black), then the delay in frames.
func main
  toDraw()
  initImage(25, 0, "/logo/logo.png")
  initMusic("/music/title.mid")
  toMainMenu()
