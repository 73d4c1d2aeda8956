# Scripts of the interpreter tests (ScriptEngineTest).

func args
  show(7, "seven")

func branch
  if answer() == 1
    picked("yes")
  else
    picked("no")
  end

func pause
  step(1)
  wait()
  step(result)

func defaults
  many(1, 2, 3)
  few(5)

func release
  quit()
  after()

func restart
  again()
  after()

func other
  picked("other")

func sub
  list.toSubScript("/t/interpreter.s")

func main
  list.returnScript()
