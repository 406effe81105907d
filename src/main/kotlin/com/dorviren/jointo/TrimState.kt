/*
 * Shadows one trim drag. start snapshots the shot's trim values. Each apply restores that
 * snapshot, adds to the running drag offset, snaps the moved edge and trims again from scratch, so
 * deltas never compound.
 */
package com.dorviren.jointo

/** Trim sınırı için sürükleme gölgesi; etkiyi FilmPlayer.trim yapar. */
object TrimState {
    private var o = floatArrayOf(0f, 0f, 0f)
    private var acc = 0f
    private var start0 = 0f
    private var end0 = 0f
    fun start(s: Shot) { o = floatArrayOf(s.trimIn, s.trimOut, s.seconds); acc = 0f; start0 = Float.NaN; end0 = Float.NaN }
    fun apply(ed: FilmEditor, s: Shot, sg: Seg, head: Boolean, dxSec: Float): Float {
        if (start0.isNaN()) { start0 = sg.start; end0 = sg.end }
        acc += dxSec
        s.trimIn = o[0]; s.trimOut = o[1]; s.seconds = o[2]
        // The snap tolerance is 10 pixels converted to seconds.
        val tol = 10f / ed.pps
        val want = if (head) ed.snap(start0 + acc, tol, setOf(start0, end0)) - start0
        else ed.snap(end0 + acc, tol, setOf(start0, end0)) - end0
        val applied = FilmPlayer.trim(s, sg.project, head, want)
        return if (head) applied else 0f
    }
}
