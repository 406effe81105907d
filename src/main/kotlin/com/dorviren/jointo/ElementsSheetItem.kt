/*
 * Renders one grid cell for a list of library elements. The index picks an ElementItem, its
 * catalog bytes are decoded into a bitmap, and a click acts on the shared DocEditorState.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp

/** Grid cell of the elements sheet: a thumbnail that adds the library element when clicked. */
internal class ElementsSheetItem(
    private val items: List<ElementItem>,
    private val st: DocEditorState,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this lookup throws.
        val it = items[index]
        // Decoded once per element id; undecodable bytes leave the cell empty
        val img = remember(it.id) {
            // When the catalog returns null, decoding is skipped and img is also null.
            ElementCatalog.bytes(it.id)?.let {
                runCatching { org.jetbrains.skia.Image.makeFromEncoded(it).toComposeImageBitmap() }.getOrNull()
            }
        }
        // A click first clears st.sheet, closing the sheet, and then adds a fresh library element
        // built from st.doc.
        Box(
            Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)).background(Color.White)
                .border(1.dp, DocUi.line, RoundedCornerShape(10.dp))
                .clickable { st.sheet = null; st.add(DocActions.libraryElement(st.doc, it.id)) }
                .padding(6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Without an image, the box still shows its frame and stays clickable. The element
            // name in the current language serves as the content description.
            if (img != null) Image(
                img, it.nameIn(I18n.lang.code),
                Modifier.fillMaxSize(),
            )
        }
    }
}
