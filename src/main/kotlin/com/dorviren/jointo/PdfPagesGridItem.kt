/*
 * Draws one page cell of a lazy grid with its preview, page label, hover toolbar and drop marker.
 * Pointer handling runs in a set order: a press handler stores the Shift and Ctrl/Meta flags in
 * `mods`, and the later click reads them through `PdfPageClick`. Each cell writes its bounds into
 * the shared `bounds` map under its index. The drag gesture also receives that map, along with
 * `dragState`, `dragOffState` and `dragPosState`; the graphics layer reads `dragState` and
 * `dragOffState`. A cell is drawn from `drop`, `dragState.value` and `isHovered`, so the toolbar
 * and drop marker only appear while those values call for them.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Izgaradaki tek bir sayfa hucresi: sayfa onizlemesi, secim, fare uzerindeyken
 * dondur/sil ikonlari, surukleme icin isaretci girdisi ve yerlesim sonrasi
 * sayfa alaninin kaydi.
 */
class PdfPagesGridItem(
    private val items: List<DocPage>,
    private val ts: PdfToolsState,
    private val bounds: SnapshotStateMap<Int, Rect>,
    private val st: DocEditorState,
    private val drop: Int?,
    private val dragState: MutableState<Int?>,
    private val dragOffState: MutableState<Offset>,
    private val dragPosState: MutableState<Offset>,
    private val thumbs: Map<Int, ImageBitmap>,
) {
    /**
     * Declared as an operator extension on `LazyGridItemScope`, so the grid's item lambda can call
     * the instance with the item index; every lookup below is keyed by that position.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // The page comes from `items`, but the drop check and the gesture key use
        // `st.doc.pages.size`, so both lists are expected to have the same length and order.
        val p = items[index]
        // Selection is stored as positions in `ts.pageSel`, so the border, shadow and label style
        // follow the index, not the page object.
        val selected = ts.pageSel.contains(index)
        // Basista guncellenip tiklamada kullanilan durum.
        val mods = remember { mutableStateOf(false to false) }

        // Hover icin etkilesim kaynagi — listedeki sayfa uzerinde fare mi?
        val interactionSource = remember { MutableInteractionSource() }
        val isHovered by interactionSource.collectIsHoveredAsState()
        // After each layout pass, the cell's rectangle relative to its parent is stored in
        // `bounds[index]`. The lambda is remembered per index, so a new one is created only when
        // the index changes.
        Box(modifier = Modifier.onGloballyPositioned(remember(index) { { c: LayoutCoordinates -> bounds[index] = c.boundsInParent() } })) {
            // The Press handler records modifier keys before the click fires, because `clickable`
            // reports a click only on release. `pointerInput` is keyed on index and page count, so
            // the gesture coroutine restarts when the page moves or the page count changes.
            Column(
                modifier = Modifier.fillMaxWidth()
                    .hoverable(interactionSource)
                    .onPointerEvent(PointerEventType.Press, onEvent = remember<AwaitPointerEventScope.(PointerEvent) -> Unit> { { e -> mods.value = e.keyboardModifiers.isShiftPressed to (e.keyboardModifiers.isCtrlPressed || e.keyboardModifiers.isMetaPressed) } })
                    .pointerInput(index, st.doc.pages.size, remember(index, st, ts) { PdfPageDragGesture(index, bounds, dragState, dragOffState, dragPosState, st, ts) })
                    .graphicsLayer(remember(index) { PdfPageDragLayer(index, dragState, dragOffState) }),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The preview ratio is width over height in millimetres, clamped to 0.3–3.0. For
                // A4 portrait, 210/297 ≈ 0.71 is kept. For a 500×100 page, 5.0 becomes 3.0, which
                // stops extreme strips from collapsing the cell.
                Box(
                    modifier = Modifier.fillMaxWidth().aspectRatio((p.wMm / p.hMm).coerceIn(0.3f, 3.0f))
                        .shadow(if (selected) 8.dp else 3.dp, RoundedCornerShape(5.dp)).clip(RoundedCornerShape(5.dp))
                        .background(Color.White)
                        .border(if (selected) 3.dp else 1.dp, if (selected) DocUi.sel else DocUi.line, RoundedCornerShape(5.dp))
                        .clickable(onClick = remember(st, ts, index) { PdfPageClick(st, ts, index, mods) }),
                ) {
                    // Sayfa onizlemesi
                    thumbs[index]?.let { bmp -> Image(bitmap = bmp, contentDescription = null, modifier = Modifier.fillMaxSize()) }
                    // Hover'da sayfanin ustunde hizli dondur/sil araclari
                    if (isHovered && dragState.value == null) {
                        // The toolbar is hidden while any page is being dragged, even if the
                        // pointer is still over this cell.
                        Row(
                            Modifier.align(Alignment.TopEnd).padding(5.dp)
                                .shadow(4.dp, RoundedCornerShape(8.dp)).clip(RoundedCornerShape(8.dp))
                                .background(Color.White),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each handler is remembered against `st` and `index`, so the callback
                            // stays the same across recompositions until the page position
                            // changes.
                            MiniIcon(PdfIcons.rotateLeft, td("Sola döndür"), onClick = remember(st, index) { PdfPageRotateLeft(st, index) })
                            MiniIcon(PdfIcons.rotateRight, td("Sağa döndür"), onClick = remember(st, index) { PdfPageRotateRight(st, index) })
                            // Unlike the rotate handlers, the delete handler also receives `ts`,
                            // so its remember key includes it as well.
                            MiniIcon(Icons.Default.Delete, td("Sayfayı sil"), onClick = remember(st, index, ts) { PdfPageDelete(st, ts, index) })
                        }
                    }
                }
                // A rotation suffix is added only for non-zero rotation. For example, index 2
                // rotated 90 gives the label "3  ↻90°".
                val savarEtiketi = if (p.rotation != 0) "  ↻${p.rotation}°" else ""
                // The shown number is one-based (`index + 1`), while all state lookups stay
                // zero-based.
                Text(
                    text = "${index + 1}$savarEtiketi",
                    modifier = Modifier.padding(top = 6.dp),
                    color = if (selected) DocUi.sel else DocUi.muted,
                    fontSize = 12.sp,
                    fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold,
                )
            }

            // Birakma gostergesi: hedef bu sayfaysa sol kenarda, son sayfadan sonraysa sag kenarda.
            if (drop != null && dragState.value != null && (drop == index || (drop == st.doc.pages.size && index == st.doc.pages.size - 1))) {
                // When `drop` equals this index, the bar goes on the left edge to mean "insert
                // before". The only other case that reaches here is `drop == pages.size`, drawn on
                // the right edge of the last cell. For example, with 5 pages and drop 5, only
                // index 4 shows a right-side bar.
                val before = drop == index
                // The bar is 4dp wide and 85% of the cell height, pushed to the chosen side by
                // `offsetToSide(before)`.
                Box(
                    Modifier.align(if (before) Alignment.CenterStart else Alignment.CenterEnd)
                        .offsetToSide(before).width(4.dp).fillMaxHeight(0.85f)
                        .clip(RoundedCornerShape(2.dp)).background(DocUi.sel)
                )
            }
        }
    }
}
