# Save tests: purchase settings and note records, set by the test's own call (SmsNoteScreen listener).

func records
  setRegister(5)
  setSendNum(3)

func shield
  setShield()
