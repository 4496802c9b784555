package stubsprobe
val probe = 1
