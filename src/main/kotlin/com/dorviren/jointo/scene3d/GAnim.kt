package com.dorviren.jointo.scene3d

/** Animation glTF : ses canaux ; la durée est le dernier instant le plus tardif des canaux. */
class GAnim(val name: String, val channels: List<GChannel>) {
    /**
     * A channel without keyframes counts as 0, and no channels gives 0.
     */
    val duration: Float = channels.maxOfOrNull { it.times.lastOrNull() ?: 0f } ?: 0f
}
