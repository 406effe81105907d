/*
 * Builds pieces of the key timeline editor and converts between timeline positions and time. The
 * record icon's colour and label follow state.record. The duration menu sets state.duration and
 * clears the caller-held menu flag. The curve item passes edits of the selected key's Bezier to
 * state.setBezier. Pixel-to-second mapping leaves pad pixels empty at each end of a track w pixels
 * wide.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.dorviren.jointo.icons.filled.FiberManualRecord

private fun readDurMenu(durMenu: MutableState<Boolean>): Boolean {
    return durMenu.value
}

private fun writeDurMenu(durMenu: MutableState<Boolean>, z: Boolean) {
    durMenu.value = z
}

@Composable
private fun recordIcon(state: EditorState, cs: ColorScheme) {
    Icon(
        Icons.Default.FiberManualRecord, if (state.record) tr("Kayıt açık") else tr("Kayıt kapalı"),
        tint = if (state.record) Color(0xFFE84677) else cs.onSurfaceVariant.copy(alpha = 0.5f)
    )
}

@Composable
private fun ColumnScope.durationMenuItems(state: EditorState, project: Project, durMenu: MutableState<Boolean>) {
    // Choices are in seconds; the one exactly equal to project.duration is drawn extra bold.
    listOf(1f, 2f, 3f, 5f, 8f, 10f, 15f, 20f, 30f).forEach { d ->
        DropdownMenuItem(
            text = {
                Text(
                    trf("%d saniye", d.toInt()),
                    fontWeight = if (project.duration == d) FontWeight.ExtraBold else FontWeight.Normal
                )
            },
            onClick = remember(state, d) {
                {
                    writeDurMenu(durMenu, false)
                    state.duration = d
                }
            }
        )
    }
}

internal fun readCurveOpen(curveOpen: MutableState<Boolean>): Boolean {
    return curveOpen.value
}

internal fun writeCurveOpen(curveOpen: MutableState<Boolean>, z: Boolean) {
    curveOpen.value = z
}

@Composable
internal fun ColumnScope.curveEditorItem(sel: Pair<*, Key>, state: EditorState) {
    // A key with no bz of its own is shown with the default curve.
    val bz = sel.second.bz ?: EaseMath.BEZIER_DEFAULT
    val onChange = remember(state) {
        { v: FloatArray, push: Boolean -> state.setBezier(v, push) }
    }
    BezierEditor(bz, onChange)
}

// x konumundan saniyeye; sonuç [0, end] aralığına sıkıştırılır.
private fun timeAt(pad: Float, end: Float, x: Float, w: Float): Float {
    // Example: pad 10, w 220, end 4, x 115 gives 105/200*4 = 2.1 s; x 0 goes negative and is
    // clamped to 0.
    return ((x - pad) / (w - pad * 2) * end).coerceIn(0f, end)
}

private fun xAtTime(pad: Float, end: Float, t: Float, w: Float): Float {
    // Inverse of timeAt, not clamped: t 2.1 with pad 10, w 220, end 4 gives 10 + 0.525*200 = 115.
    return pad + (t / end) * (w - pad * 2)
}

// Kayan nokta yuvarlamasına karşı küçük bir pay eklenerek kare bulunur.
private fun frameAtTime(project: Project, t: Float): Int {
    return project.frameAt(t + 1e-4f)
}
