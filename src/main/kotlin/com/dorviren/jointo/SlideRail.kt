/*
 * Builds the presentation's slide panel as a fixed-width column: a header button that adds a
 * content-layout slide, a lazy list with one entry per page from the SlideRailItemContent lambda,
 * and then a one-pixel divider. Thumbnails are held in a map keyed by page id, which a launched
 * effect refills each time the editor's rev changes. Drag state, the focus requester and the
 * pending delete are remembered here and handed to every entry. An entry asks for a delete by
 * setting askDelete, and the confirm dialog carries it out by page id.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The slide list at the left of a presentation: a "new slide" button, then one entry per slide
 * ([SlideRailItemContent]) with its thumbnail, number, section, build and transition marks, drag
 * to reorder and a menu. A delete from the menu is confirmed here. Thumbnails are rendered off the
 * main thread shortly after each change.
 */
@Composable
fun SlideRail(st: DocEditorState) {
    // Read here so the thumbnail effect below restarts whenever the editor's revision changes.
    val rev = st.rev
    // Kept for each editor state; after every render only the keys of the fresh result survive.
    val thumbs = remember(st) { mutableStateMapOf<String, ImageBitmap>() }
    // Rendered 150 ms after the last change, on a copy of the deck.
    LaunchedEffect(st, rev) {
        // A new rev cancels the running effect during this wait, so a burst of edits renders only
        // once, after the last one.
        delay(150)
        val copy = st.doc.copy()
        // Renders on the Default dispatcher, and only from the copy.
        val m = withContext(Dispatchers.Default) { slideThumbnails(copy) }
        // retainAll drops the thumbnails of pages that are gone, then putAll replaces or adds the
        // fresh ones.
        thumbs.keys.retainAll(m.keys); thumbs.putAll(m)
    }
    // Drag state shared by every entry through the item lambda; null means no drag is set.
    val drag = remember { mutableStateOf<Int?>(null) }
    val dragY = remember { mutableFloatStateOf(0f) }
    // Page id waiting for confirmation; a non-null value shows the dialog below, and each dialog
    // button resets it to null.
    val askDelete = remember { mutableStateOf<String?>(null) }
    val panelFocus = remember { FocusRequester() }
    // Snapshot taken once, so the item count and the keys come from the same list.
    val pages = st.doc.pages.toList()
    val item = SlideRailItemContent(pages, st, drag, dragY, SlideDoc.sections(st.doc).toMap(), slideIndex(st),
        panelFocus, thumbs, askDelete)
    Column(Modifier.width(210.dp).fillMaxHeight().background(DocUi.panel).focusRequester(panelFocus).focusable()) {
        Row(Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.Center) {
            Text("+ " + td("Yeni slayt"),
                Modifier.clip(RoundedCornerShape(8.dp)).background(DocUi.sel)
                    .clickable { SlideOps.add(st, SlideLayout.CONTENT) }.padding(horizontal = 14.dp, vertical = 8.dp),
                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(start = 8.dp, end = 12.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying by page id keeps each entry's state with its slide across reorders and
            // deletes.
            items(pages.size, key = { pages[it].id }) { i -> item(this, i) }
        }
    }
    Box(Modifier.width(1.dp).fillMaxHeight().background(DocUi.line))
    // Confirm looks the page up by id again because its index may have shifted; a page that is
    // already gone is skipped.
    askDelete.value?.let { id ->
        AlertDialog(
            onDismissRequest = { askDelete.value = null },
            title = { Text(td("Slayt silinsin mi?")) },
            confirmButton = {
                TextButton(onClick = {
                    askDelete.value = null
                    st.doc.pages.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let { SlideOps.delete(st, it) }
                }) { Text(td("Sil")) }
            },
            dismissButton = { TextButton(onClick = { askDelete.value = null }) { Text(td("Vazgeç")) } },
        )
    }
}
