/*
 * Builds the items of two dropdown menus, each shown while a Boolean MutableState is true. The
 * shape menu shows one item per given AnnotKind, each with a matching icon. A click clears that
 * menu's flag and picks the kind on the PdfToolsState. The stamp menu lists every StampKind except
 * CUSTOM. A divider then leads to a field bound to the state's stampText and a chip for custom
 * text.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Composables that fill the shape-kind and stamp dropdown menus of the PDF tools bar.

@Composable
private fun ShapeKindMenuItems(
    shapeKinds: List<AnnotKind>,
    ts: PdfToolsState,
    shapes: MutableState<Boolean>,
) {
    shapeKinds.forEach { k ->
        val ic =
            when (k) {
                // Any kind besides these three gets the empty box icon.
                AnnotKind.ELLIPSE -> PdfIcons.outlinedCircle
                AnnotKind.LINE -> PdfIcons.horizontalRule
                AnnotKind.ARROW -> PdfIcons.arrowRightAlt
                else -> PdfIcons.checkBoxOutlineBlank
            }

        // The flag is set false before the kind is picked, so the same click that chooses a tool
        // also closes the menu.
        DropdownMenuItem(
            text = { Text(k.label) },
            onClick = {
                shapes.value = false
                ts.pick(k)
            },
            leadingIcon = { Icon(ic, null, modifier = Modifier.size(18.dp)) },
        )
    }
}

/**
 * Being a ColumnScope extension, it can only be called inside a column-scoped body such as a
 * menu's content.
 */
@Composable
internal fun ColumnScope.StampMenuContent(
    ts: PdfToolsState,
    st: DocEditorState,
    stamps: MutableState<Boolean>,
) {
    // CUSTOM is placed through the text field below instead of a menu item.
    val stampKinds = StampKind.entries.filter { it != StampKind.CUSTOM }
    // Each click hands the kind and the menu's open flag to stampMenuClick.
    stampKinds.forEach { k ->
        DropdownMenuItem(
            text = { StampMenuLabel(k, st) },
            onClick = { stampMenuClick(ts, k, stamps) },
        )
    }

    HorizontalDivider()
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp).width(220.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        MiniField(
            ts.stampText,
            { text -> onStampTextChanged(ts, text) },
            Modifier.fillMaxWidth(),
            td("Özel damga metni"),
        )
        // Like the items above, the chip gets the menu's open flag along with the tools state.
        Chip(td("Özel damgayı yerleştir"), false, onClick = { stampChipClick(ts, stamps) })
    }
}
