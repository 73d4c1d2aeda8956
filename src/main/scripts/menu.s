# /menu.s: the main menu (listener MainMenuScreen). init builds the title and the carousel;
# About, help and moreGame run when their entry is chosen.
func init
  addFengMian("/logo/cover.png")
  addAnyStart("/logo/anyStart.png")
  addSelectButton("/logo/select.sprite", "/logo/select.png")
  getSelectNum(7)
  # slot i shows /logo/words<i>.png
  addSelectImage(0, 1, 2, 3, 4, 5, 6)
  registerNewGame(0)
  registerReadMS(1)
  registerVolume(2)
  registerHelp(3)
  registerAbout(4)
  registerMore(5)
  registerExite(6)
  # the exit confirm ends the game at once (no more-games prompt after it)
  endGame("http://localhost/more", false)
  initEnd()

func help
  synopsis("游戏帮助\n方向键或2、4、6、8键移动，走向人物或箱子即可对话、调查；1键上下战车。\n左软键打开系统菜单，可以存档、购买道具；右软键打开商城。\n在地图上行走会遇到敌人，击败敌人获得金钱和道具。\n坐上战车可以驾驶战车战斗。")

func About
  synopsis("关于\n一个驾驶战车冒险的角色扮演游戏。\n版本 1.0\n按右软键返回。")

func moreGame
  more("http://localhost/more", false)
