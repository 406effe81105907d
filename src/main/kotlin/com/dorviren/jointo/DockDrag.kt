package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

/** Panel sürükleme durumu.
 *  Konum pencere koordinatındadır; hedefler de pencere uzayındaki
 *  LayoutCoordinates ile sınanır. */
object DockDrag {
    /**
     * Only start, move, cancel and drop change panel, pos and over; callers only read them.
     */
    var panel: DeskPanel? by mutableStateOf(null); private set
    var pos by mutableStateOf(Offset.Zero); private set          // global
    var over: String? by mutableStateOf(null); private set
    class Target(var coords: LayoutCoordinates? = null)
    /**
     * Insertion order matters: hit scans it reversed, so where targets overlap the most recently
     * added one wins.
     */
    val targets = linkedMapOf<String, Target>()   // id -> hedef (eklenme sırası)

    /**
     * update runs here too, so over is correct before the first move.
     */
    fun start(p: DeskPanel, pos: Offset) { panel = p; this.pos = pos; update() }
    fun move(pos: Offset) { this.pos = pos; update() }
    fun cancel() { panel = null; over = null }

    // Son eklenen hedef önceliklidir
    private fun hit(): String? = targets.entries.reversed().firstNotNullOfOrNull { (id, t) ->
        val c = t.coords?.takeIf { it.isAttached } ?: return@firstNotNullOfOrNull null
        val l = c.windowToLocal(pos)   // pos window-space; hedefin yerel koordinatına çevir
        // Bounds are inclusive on every edge, so a point on a shared border goes to the later
        // target.
        if (l.x >= 0 && l.y >= 0 && l.x <= c.size.width && l.y <= c.size.height) id else null
    }
    private fun update() { over = hit() }
    /** Bırakma: üzerindeki hedef id'yi döndür (yoksa null) ve sürüklemeyi kapat. */
    fun drop(): String? { val h = hit(); cancel(); return h }
}
