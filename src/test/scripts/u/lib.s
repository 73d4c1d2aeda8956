global calls

export func twice(v, extra)
  calls = calls + 1
  return v * 2 + extra
