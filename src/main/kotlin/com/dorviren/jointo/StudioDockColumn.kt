/*
 * Stacks the visible panels of one dock side, giving each a height share equal to its weight over
 * the visible total. A split handle sits between each pair of neighbours. It records the active
 * layout when a drag starts, recomputes the two adjacent weights from that snapshot on each drag
 * event, and persists when the drag ends. A double-click resets the weights to equal shares. While
 * another panel is being dragged, each panel also shows a drop zone.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp

// Draws one dock column of panels, with a split handle between neighbouring panels
// and drop zones while a panel is being dragged.
/** Bir dock kolonu: görünür paneller arasında sürüklenebilir dikey ayırıcılarla. */
@Composable
fun DockColumn(side: DockSide, width: Float, panel: @Composable (DeskPanel, Modifier) -> Unit) {
    val layout = DeskLayouts.active
    val vis = layout.visible(side)
    if (vis.isEmpty()) return
    // The floor keeps the later divisions finite when every visible weight is zero.
    val total = vis.sumOf { it.weight.toDouble() }.toFloat().coerceAtLeast(0.0001f)
    // Holds the column's measured pixel height, which converts drag pixels into weight. It stays 0
    // until the first measurement, and drags are ignored until then.
    var colH by remember { mutableFloatStateOf(0f) }
    Column(
        modifier = Modifier.width(width.dp).fillMaxHeight().onSizeChanged { colH = it.height.toFloat() },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        vis.forEachIndexed { i, slot ->
            key(slot.panel) {
                // Only panels after the first get a handle above them, so n panels get n-1
                // handles.
                if (i > 0) {
                    // Ayırıcı: üst paneli uzat, alt paneli kısalt. Sürükleme mesafesi
                    // kolon yüksekliğine oranlanıp düzen toplam ağırlığıyla çarpılır.
                    var start by remember { mutableStateOf<DeskLayout?>(null) }
                    SplitHandle(
                        onStart = { start = DeskLayouts.active },
                        onDrag = { dy ->
                            val s = start
                            if (s != null && colH > 0f) {
                                // Weights are read from the snapshot taken at drag start, not from
                                // the live layout. That same snapshot is passed to applyOnce as
                                // its start.
                                val sv = s.visible(side)
                                val upper = sv.getOrNull(i - 1) ?: return@SplitHandle
                                val lower = sv.getOrNull(i) ?: return@SplitHandle
                                val sTotal = sv.sumOf { it.weight.toDouble() }.toFloat().coerceAtLeast(0.0001f)
                                // Example: with dy = 100, colH = 500 and sTotal = 2, d = 0.4.
                                val d = dy / colH * sTotal
                                val sum = upper.weight + lower.weight
                                val minW = 0.20f
                                // Example: upper 1, lower 1, so sum 2; with d 0.4, uw is 1.4 and
                                // lower becomes 0.6. With d 1.0, uw clamps to 1.8 and lower to
                                // 0.2. If sum is below 0.4, both bounds collapse to minW.
                                val uw = (upper.weight + d).coerceIn(minW, (sum - minW).coerceAtLeast(minW))
                                DeskLayouts.applyOnce(start = s) { l ->
                                    val slots = l.visible(side).toMutableList()
                                    // Slots are matched by panel, because their positions in l may
                                    // differ from the snapshot. If either panel is missing, l is
                                    // returned unchanged.
                                    val us = slots.find { it.panel == upper.panel } ?: return@applyOnce l
                                    val ls = slots.find { it.panel == lower.panel } ?: return@applyOnce l
                                    val ui = slots.indexOf(us).takeIf { it >= 0 } ?: return@applyOnce l
                                    val li = slots.indexOf(ls).takeIf { it >= 0 } ?: return@applyOnce l
                                    slots[ui] = us.copy(weight = uw)
                                    // The lower panel takes the remainder, so the pair's sum stays
                                    // the same unless the minW floor applies.
                                    slots[li] = ls.copy(weight = (sum - uw).coerceAtLeast(minW))
                                    withSide(l, side, slots)
                                }
                            }
                        },
                        onEnd = {
                            start = null
                            DeskLayouts.persist()
                        },
                        onReset = {
                            // Çift tık → her paneli aynı pay yap.
                            dockChange { l ->
                                val slots = l.visible(side).map { it.copy(weight = 1f) }
                                // Every visible slot on this side gets weight 1, which gives equal
                                // heights.
                                withSide(l, side, slots)
                            }
                        },
                    )
                }
                // Ağırlık görünür toplama oranlanır; en az %1 pay kalır.
                Box(
                    Modifier.weight((slot.weight / total).coerceAtLeast(0.01f)).fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    panel(slot.panel, Modifier.fillMaxSize())
                    // Sürükleme sırasında panelin üzerinde "altına yerleştir" bölgesi.
                    val dragged = DockDrag.panel
                    if (dragged != null && dragged != slot.panel) {
                        // The zone id combines the prefix "under:" with this panel's key. The
                        // panel being dragged never shows a zone over itself.
                        DockDropZone("under:${slot.panel.key}", tr("Altına yerleştir"), Modifier.fillMaxSize())
                    }
                }
            }
        }
    }
}
