/*
 * Mutable recording progress counters with a one-line text summary.
 */
package com.dorviren.jointo

/** İlerleme sayaçları. */
class RecStats(var frames: Int = 0, var fresh: Int = 0, var seconds: Double = 0.0,
               var w: Int = 0, var h: Int = 0, var backend: String = "", var dropped: Int = 0) {
    /**
     * Counts fresh frames only; e.g. 60 over 2.0 s gives 30.0, and zero seconds gives 0.0.
     */
    val fps get() = if (seconds > 0) fresh / seconds else 0.0
    override fun toString(): String =
        "$backend ${w}×${h}, $frames kare / ${fmt("%.2f", seconds)} sn, yakalama ${fmt("%.1f", fps)} fps" +
            (if (dropped > 0) ", $dropped atlandı" else "")
}
