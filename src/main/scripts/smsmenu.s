# /smsmenu.s: the purchase menu and notes of SmsNoteScreen.
# init builds the menu; main shows the chosen entry's text; sms asks once (the DL text), then sends;
# only the answer 1 (sent) grants. SmsNoteScreen.run() answers 2 (not sent): the purchase fails.

func init
  initButton(3)
  addNoteButton(1, "贵宾卡")
  addNoteButton(2, "遇敌开关")
  addNoteButton(3, "更多游戏")
  toNoteDraw()

# The chosen menu row, or the fixed entry 10-14 the game opened the screen with.
func main
  id = getSelect()
  setRegisterNum(0)
  text = call noteText(id)
  setNoteString(text, id, 0)

func noteText(id)
  if id == 1
    return "贵宾卡：战斗获得的金钱加倍。按左软键购买，按右软键返回。"
  end
  if id == 12
    return "贵宾卡：战斗获得的金钱加倍。按左软键购买，按右软键返回。"
  end
  if id == 2
    return "遇敌开关：在地图上按9键打开或关闭遇敌。按左软键购买，按右软键返回。"
  end
  if id == 3
    return "更多精彩游戏，敬请期待。按左软键下载，按右软键返回。"
  end
  if id == 10
    return "全体队员阵亡。是否复活全体队员继续战斗？按左软键购买，按右软键放弃。"
  end
  if id == 11
    return "购买一辆新的战车。按左软键购买，按右软键返回。"
  end
  if id == 13
    return "太极炎：对全体敌人造成重创。按左软键购买，按右软键返回。"
  end
  if id == 14
    return "试玩结束。激活正式版后继续游戏。按左软键购买，按右软键返回。"
  end
  return "暂无说明。"

# Left soft key on a note: the first press shows the price text (DL), the second one sends.
func sms
  if getRegisterNum() == 0
    setRegisterNum(1)
    loadLF()
    stop
  end
  setRegisterNum(0)
  getCPInfo()
  toSendCue("正在发送...")
  sendFreeSMS()
  r = result
  if r == 1
    id = getSelect()
    call grant(id)
    stop
  end
  toNoteCue("购买失败，未能发送短信。", 30)
  loadDesc()

# The download / price text of the chosen entry.
func DL
  getCPInfo()
  text = getDlDes()
  id = getSelect()
  setDLString(text, id, 0)

# Only reached with the answer 1 (sent).
func grant(id)
  if id == 10
    reliveAll()
    return
  end
  if id == 1
    setMoneyMultiple(100)
  end
  if id == 12
    setMoneyMultiple(100)
  end
  if id == 2
    setShield()
  end
  if id == 11
    setBuyTKResult()
  end
  if id == 14
    setBuyTKResult()
  end
  toNoteCue("购买成功。", 30)
  if id > 10
    toReturn()
    return
  end
  loadMain()
