package com.dorviren.jointo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Stamp chip label: the stamp's word, upper-cased, in the stamp's colour. */
@Composable
internal fun StampMenuLabel(k: StampKind, st: DocEditorState) = Text(
    k.text(st.doc.lang).uppercase(),
    color = Color(k.color),
    fontWeight = FontWeight.ExtraBold,
)

/** Closes the stamp menu and picks stamp [k] for placing. */
internal fun stampMenuClick(ts: PdfToolsState, k: StampKind, stampsOpen: MutableState<Boolean>) {
    stampsOpen.value = false
    ts.stamp = k
    ts.pick(AnnotKind.STAMP)
}

internal fun onStampTextChanged(ts: PdfToolsState, it: String) { ts.stampText = it }

/** Closes the stamp menu and picks the user's own stamp for placing. */
internal fun stampChipClick(ts: PdfToolsState, stampsOpen: MutableState<Boolean>) {
    stampsOpen.value = false
    ts.stamp = StampKind.CUSTOM
    ts.pick(AnnotKind.STAMP)
}

/** Opens the menu named [it], or closes the open one when [it] is null. */
private fun onMenu(menu: MutableState<String?>, it: String?) { menu.value = it }

/** One dropdown-menu row per [PdfMenus] entry of [key] — "-" renders as a divider — each
 *  closing the menu and then opening its feature on the document. */
@Composable
internal fun ColumnScope.menuItems(key: String, set: (String?) -> Unit, st: DocEditorState) {
    PdfMenus.items(key).forEach { (k, l) ->
        if (k == "-") {
            HorizontalDivider()
            return@forEach
        }
        DropdownMenuItem(
            text = { Text(l, fontSize = 13.sp) },
            onClick = {
                set(null)
                PdfUi.open(k, PdfTarget.Doc(st))
            },
        )
    }
}

/** Moves the find cursor by [d] hits, wrapping either way, and brings that page into
 *  view. */
internal fun gotoHit(ts: PdfToolsState, st: DocEditorState, d: Int) {
    // With no hits, the modulo below would divide by zero.
    if (ts.hits.isEmpty()) return
    // Kotlin's % keeps the sign of the left operand, so the size is added back before a second %.
    // For example, hit 0, d = -1 and 3 hits give (-1 % 3 + 3) % 3 = 2, the last hit.
    ts.hit = ((ts.hit + d) % ts.hits.size + ts.hits.size) % ts.hits.size
    PdfToolsUi.goTo(st, ts.hits[ts.hit].page)
}

/**
 * A new query starts again from the first hit.
 */
internal fun onFindQueryChanged(ts: PdfToolsState, it: String) { ts.query = it; ts.hit = 0 }

internal fun onReplaceWithChanged(ts: PdfToolsState, it: String) { ts.replaceWith = it }
