package com.dorviren.jointo

/** Dock'taki bir panel ve ağırlığı. */
data class DockSlot(val panel: DeskPanel, val weight: Float = 1f)
