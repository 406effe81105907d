/*
 * Draws one clickable icon cell of a lazy grid, picking the icon by index from the given list. A
 * remembered interaction source gives a hover flag, which drives the cell's tint and border and is
 * copied into the shared hoverState. A click passes the icon, the current colorState value and
 * replace to insertIcon, then clears st.sheet.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class ItemContentLambda(
    items: List<IconDef>,
    st: DocEditorState,
    replace: DocIcon?,
    hoverState:
    MutableState<IconDef?>,
    colorState:
    MutableState<Int>
) {
    private val items : List<IconDef>

    private val st : DocEditorState

    private val replace : DocIcon?

    private val hoverState : MutableState<IconDef?>

    private val colorState : MutableState<Int>

    init {
        this.items = items
        this.st = st
        this.replace = replace
        this.hoverState = hoverState
        this.colorState = colorState
    }

    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        idx: Int
    ) {
        // Throws if idx is outside the range of items, so the grid's item count must match this
        // list.
        val d = items[idx]
        // Remembered so that the same source, and with it the hover flag, survives recomposition.
        val source = remember { MutableInteractionSource() }
        val hov by source.collectIsHoveredAsState()
        // Track the icon currently under the pointer
        if (hov && hoverState.value !== d) hoverState.value = d
        // Reads colorState when the click happens, so the colour chosen at that moment is the one
        // inserted.
        val onClick : () -> Unit = {
            insertIcon(st, d, colorState.value, replace)
            st.sheet = null
        }
        // A 56dp cell with 12dp inner padding leaves a 32dp area for the glyph to fill. Padding
        // comes last, so the whole cell stays hoverable and clickable.
        val modifier = Modifier.size(56.dp).clip(RoundedCornerShape(10.dp))
            .background(if (hov) {
                DocUi.sel.copy(alpha = 0.1f)
            } else Color.White).border(1.dp,
                if (hov) {
            DocUi.sel
        } else DocUi.line,
                RoundedCornerShape(10.dp)
        ).hoverable(source).clickable(onClick = onClick).padding(12.dp)
        Box(modifier) {
            IconGlyph(d.svg(), colorState.value, Modifier.fillMaxSize())
        }
    }
}
