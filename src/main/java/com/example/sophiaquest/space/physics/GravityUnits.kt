package com.example.sophiaquest.space.physics

/** G·M units: choose a = 1 AU, M_central = 1 M☉, P_earth = 1 yr ⇒ G·M_sun = 4π². */
const val GM_UNIT = 39.47841760435743
