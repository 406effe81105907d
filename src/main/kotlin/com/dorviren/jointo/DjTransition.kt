package com.dorviren.jointo

/**
 * Transición en curso entre deck A (saliente) y deck B (entrante).
 * `progress`/`done` son @Volatile para que la UI los lea desde otro hilo.
 */
class DjTransition(
    val from: Int,
    val to: Int,
    val beats: Int,
    val eqSwap: Boolean,
) {
    // Resueltos por el motor:
    internal var startBeat = Double.NaN       // deck A, beat entero de disparo
    internal var toStart = 0.0                // frame donde arranca el deck B
    internal var started = false
    /**
     * Only code in this module can set progress and done. Outside readers such as the UI only
     * observe them.
     */
    @Volatile var progress = 0f
        internal set
    @Volatile var done = false
        internal set

    // EQ por deck.
    internal var fromLow = 0.5f; internal var toLow = 0.5f; internal var toHigh = 0.5f
    // Crossfader: posiciones entre las que barre.
    internal var xfFrom = 0f; internal var xfTo = 1f
    // Si la transición usa el crossfader.
    internal var useXf = true
    internal var curve: DjCurve = DjCurve.POWER

    // Faders de cada deck.
    internal var fromFader = 1f; internal var toFader = 1f
}
