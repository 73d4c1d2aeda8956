# Party changes made by a script on a map (MapRulesTest): people leave and join, HP and tank skills restored.
# delNpc(mode, id): handlers take the last argument first.

func heroLeaves
  delNpc(1, 100)

func friendLeaves
  delNpc(1, 101)

func heroJoins
  appendActor(100)

func restore
  resumeRoleHP()
  resumeTankSX(1)
