/*
 * Draws the editor's pad grid as four rows of four pads. Pad index i is row × 4 + column and also
 * indexes `PAD_KEYS` for the key label. Each pad's background alpha shows whether it has a file,
 * and the selected pad gets a border. Presses go to `holdPadWhilePressed`, once per gesture, with
 * the state and the index.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The editor's "pads" tab: the project's 16 pads in the 4×4 order of [PAD_KEYS]. A pad sounds
 * while it is held ([holdPadWhilePressed]); an empty pad is drawn faint.
 */
@Composable
fun PadGrid(st: MusicEditorState, modifier: Modifier) {
    // The value is unused; reading `st.rev` here ties the grid's recomposition to changes of it,
    // so edits to the project redraw the pads.
    st.rev
    val pads = st.project.pads
    Column(modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (r in 0 until 4) {
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (col in 0 until 4) {
                    // The pad index runs row-major. For example, row 2, column 1 gives 2 × 4 + 1 =
                    // 9.
                    val i = r * 4 + col
                    // A missing pad is skipped with no box, so the other weighted boxes in that
                    // row grow into its space.
                    val pad = pads.getOrNull(i) ?: continue
                    val shape = RoundedCornerShape(12.dp)
                    Box(
                        Modifier.weight(1f).fillMaxHeight().clip(shape)
                            .background(MusicUi.c(pad.color).copy(alpha = if (pad.file != null) 0.85f else 0.2f))
                            .then(if (st.selPad == i) Modifier.border(3.dp, MusicUi.ink, shape) else Modifier)
                            .pointerInput(st, i) { awaitEachGesture { holdPadWhilePressed(st, i) } }
                            .padding(8.dp),
                    ) {
                        Text(pad.name.ifBlank { tdf("Pad %d", i + 1) }, color = MusicUi.ink, fontSize = 13.sp,
                            fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.align(Alignment.TopStart))
                        // Shows the key name with any leading "Key: " removed.
                        Text(PAD_KEYS[i].toString().removePrefix("Key: "), color = MusicUi.ink.copy(alpha = 0.6f), fontSize = 11.sp,
                            modifier = Modifier.align(Alignment.BottomEnd))
                    }
                }
            }
        }
    }
}
