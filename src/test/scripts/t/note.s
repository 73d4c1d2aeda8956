# Save and purchase tests (SmsNoteScreen listener): purchase settings and note records set by the test's own call; a long menu.

func records
  setRegister(5)
  setSendNum(3)

func shield
  setShield()

func seven
  initButton(7)
  addNoteButton(1, "1")
  addNoteButton(2, "2")
  addNoteButton(3, "3")
  addNoteButton(4, "4")
  addNoteButton(5, "5")
  addNoteButton(6, "6")
  addNoteButton(7, "7")
  toNoteDraw()
