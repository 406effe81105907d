/*
 * Draws one row of a lazy slide list as a card holding an optional section header, the page number
 * with animation and transition markers, a thumbnail and an overflow menu. The class holds editor,
 * drag, thumbnail and delete-request state shared by all rows and is called once per row with that
 * row's index. Dragging is wired by handing a SlideRailDragContext to pointerInput and a
 * SlideRailLayer to graphicsLayer, both built on the same dragState and dragYState, so the gesture
 * and the drawn offset read the same values. Presses, clicks and menu entries are passed to
 * SlideRailMenuPointer, SlideRailGoAction and SlideRailDropdownItems, each given this row's index.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The same instance can serve every row because the row index arrives per call; cur marks the
 * current page and decides highlighting, and sections maps a row index to the header name drawn
 * above it.
 */
internal class SlideRailItemContent(
    private val pages: List<DocPage>,
    private val docState: DocEditorState,
    private val dragState: MutableState<Int?>,
    private val dragYState: MutableFloatState,
    private val sections: Map<Int, String>,
    private val cur: Int,
    private val panelFocus: FocusRequester,
    private val thumbs: SnapshotStateMap<String, ImageBitmap>,
    private val askDeleteState: MutableState<String?>,
) {
    @OptIn(ExperimentalComposeUiApi::class)
    @Suppress("LambdaParameterEventTrailing")
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val page = pages[index]
        // Menu visibility is remembered per row and shared with the press handler and the dropdown
        // items, so any of them can open or close this row's menu.
        val menuOpen = remember { mutableStateOf(false) }
        // The page count comes from the editor document rather than from pages, so the gesture
        // handler below restarts when the document gains or loses pages.
        val pageCount = docState.doc.pages.size
        // Keyed on index and docState, so a recycled row that now shows another index gets a fresh
        // drag context and never acts on the old position.
        val dragContext = remember(index, docState) {
            SlideRailDragContext(index, dragState, dragYState, docState)
        }
        // Keyed only on index; the layer reads the shared drag state to decide how this row is
        // drawn.
        val dragLayer = remember(index) {
            SlideRailLayer(index, dragState, dragYState)
        }

        // The pointerInput keys are index and pageCount, so a change in either cancels the running
        // gesture handler and starts a new one.
        Column(
            Modifier
                .fillMaxWidth()
                .pointerInput(index, pageCount, dragContext)
                .graphicsLayer(dragLayer),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only indexes present in the map get a header, so most rows skip it.
            val section = sections[index]
            if (section != null) {
                Text(
                    "▸ $section",
                    color = DocUi.sel,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    modifier = Modifier.padding(bottom = 3.dp),
                )
            }

            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                Column(
                    modifier = Modifier.width(22.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Shown 1-based: index 0 reads "1", and it takes the selection colour only
                    // when cur equals this index.
                    Text(
                        "${index + 1}",
                        color = if (cur == index) DocUi.sel else DocUi.muted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // A null slide or a null or empty animation list shows no marker.
                    if (page.slide?.anims?.isNotEmpty() == true) {
                        Text(
                            "✦",
                            color = DocUi.muted,
                            fontSize = 10.sp,
                        )
                    }
                    // The marker appears only when a transition exists and is not NONE; a null
                    // slide or transition counts as none.
                    if (page.slide?.transition?.let { it != SlideTransition.NONE } == true) {
                        Text(
                            "⇢",
                            color = DocUi.muted,
                            fontSize = 10.sp,
                        )
                    }
                }

                // The aspect ratio follows the page size in millimetres, so a 297 by 210 page
                // gives about 1.414 and the card height is its width divided by that; the current
                // page gets a 5dp shadow and a 2dp border in the selection colour.
                Box(
                    Modifier
                        .weight(1f)
                        .aspectRatio(page.wMm / page.hMm)
                        .shadow(if (cur == index) 5.dp else 1.dp, RoundedCornerShape(5.dp))
                        .clip(RoundedCornerShape(5.dp))
                        .background(Color(page.bg))
                        .border(
                            if (cur == index) 2.dp else 1.dp,
                            if (cur == index) DocUi.sel else DocUi.line,
                            RoundedCornerShape(5.dp),
                        )
                        .onPointerEvent(PointerEventType.Press) {
                            // Each press builds a new handler and calls it with the pointer scope
                            // and the event, passing menuOpen so it can act on this row's menu.
                            SlideRailMenuPointer(docState, index, panelFocus, menuOpen)(this, it)
                        }
                        .clickable {
                            // A click builds an action for this index and the panel focus
                            // requester and runs it at once.
                            SlideRailGoAction(docState, index, panelFocus)()
                        },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Thumbnails are looked up by page id; with no entry yet the card shows only
                    // its background colour, and a hidden slide draws its image at 35 percent
                    // opacity.
                    thumbs[page.id]?.let { bitmap ->
                        Image(
                            bitmap,
                            null,
                            Modifier.fillMaxSize(),
                            alpha = if (page.slide?.hidden == true) 0.35f else 1f,
                        )
                    }

                    // Hidden slides get a centred label on a dark rounded backing over the faded
                    // image.
                    if (page.slide?.hidden == true) {
                        Text(
                            td("Gizli"),
                            Modifier
                                .align(Alignment.Center)
                                .clip(RoundedCornerShape(6.dp))
                                .background(Color(0xCC1F1B2E))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            color = Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }

                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(5.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Clicking the icon only opens the menu; it is closed by dismissal or by
                        // the items, which also receive menuOpen.
                        Icon(
                            Icons.Default.MoreVert,
                            td("Slayt menüsü"),
                            Modifier
                                .size(20.dp)
                                .clip(CircleShape)
                                .background(Color(0xE6FFFFFF))
                                .clickable {
                                    menuOpen.value = true
                                }
                                .padding(2.dp),
                            tint = DocUi.muted,
                        )
                        // Placed inside the top-end box so the menu opens next to the icon rather
                        // than at the card's corner.
                        DropdownMenu(
                            expanded = menuOpen.value,
                            onDismissRequest = {
                                menuOpen.value = false
                            },
                        ) {
                            // The items receive askDeleteState, so a delete request can be raised
                            // for the page instead of removing it directly.
                            SlideRailDropdownItems(docState, index, page, menuOpen, askDeleteState)
                        }
                    }
                }
            }
        }
    }
}
