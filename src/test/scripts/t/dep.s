uses u/lib

func main
  got(call u/lib:twice(20, 2))
