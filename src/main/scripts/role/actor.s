# /role/actor.s: the actor registry (listener BattleMath), run once at start by BeginMidlet.
# regActor(id, map body sprite, map body png, battle sprite, battle png, portrait sprite, portrait png, row)
# regTkActor(id, map body sprite, map body png, battle sprite, battle png, row)
func main
  regActorTotal(2)
  regActor(100, "/role/actor1.sprite", "/role/actor1.png", "/battle/role/ren0.sprite", "/battle/role/ren0.png", "/role/head1.sprite", "/role/head1.png", 0)
  regActor(101, "/role/actor2.sprite", "/role/actor2.png", "/battle/role/ren0.sprite", "/battle/role/ren0.png", "/role/head1.sprite", "/role/head1.png", 1)
  regTkActorTotal(1)
  regTkActor(120, "/role/tank1.sprite", "/role/tank1.png", "/battle/role/tank0.sprite", "/battle/role/tank0.png", 0)
