package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.Icons
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.unit.dp
import com.dorviren.jointo.icons.filled.movie

/** Animation inspector card for the selected elements, layer or puppet. */
@Composable
fun AnimInspector(state: EditorState, ui: DeskUi, pickColor: (Int, (Int) -> Unit) -> Unit) {
    // Read the render tick so the inspector follows editor changes.
    state.tick
    // Without a target nothing is shown, not even the text effects section below.
    val target = state.animTarget() ?: return
    val a = state.animOf(target)
    val isText = target is AnimTarget.Elements && target.els.all { it is TextEl }
    // Which animation slot is being edited.
    val slot = remember { mutableStateOf(AnimSlot.IN) }
    // Animation being previewed live on the canvas; null means no preview.
    val hoverAnim = remember { mutableStateOf<ElemAnim?>(null) }
    // Play-once flag for the current preview (false = loop).
    val once = remember { mutableStateOf(false) }
    // Live preview: a frame clock drives an AnimPreview override of the
    // targets' animation.
    val objs = state.animObjects(target)
    // Keyed on the preview animation and the play-once flag, so changing either cancels this loop
    // and restarts it with a fresh start time.
    LaunchedEffect(hoverAnim.value, once.value) {
        val anim = hoverAnim.value
        // Also reached after a play-once pass sets hoverAnim to null, which restarts this effect
        // and clears the preview here.
        if (anim == null) {
            if (AnimLive.preview != null) { AnimLive.preview = null; state.bump() }
            return@LaunchedEffect
        }
        val t0 = withFrameNanos { it }
        val span = ElementAnim.previewSpan(anim)
        while (true) {
            val now = withFrameNanos { it }
            // Frame times are nanoseconds, so 1_500_000_000 elapsed gives t = 1.5 seconds.
            val t = (now - t0) / 1_000_000_000f
            // Play-once: finish the single pass, then stop the preview.
            if (once.value && t > span) { hoverAnim.value = null; once.value = false; return@LaunchedEffect }
            AnimLive.project = state.project
            // Wraps time into one pass for looping; with a 2 s span, t = 5.3 previews at 1.3 s.
            AnimLive.preview = AnimPreview(objs, anim, t % span)
            state.bump()
        }
    }
    // Leaving the inspector clears the preview.
    DisposableEffect(Unit) {
        onDispose {
            if (AnimLive.preview != null) { AnimLive.preview = null; state.bump() }
        }
    }
    val trailing = when (target) {
        is AnimTarget.Puppet -> state.puppetName(target.g)
        is AnimTarget.LayerT -> state.project.layers.getOrNull(target.li)?.name
        is AnimTarget.Elements -> null
    }
    // Header shows the non-empty summary first, then the puppet or layer name, then the fallback.
    StudioSection(ui, tr("Animasyon"), Icons.Default.movie, JointoPink,
        a?.summary()?.takeIf { it.isNotEmpty() }
            ?: trailing ?: tr("Yok")) {
        animInspectorContent(a, state, target, slot, isText, once, hoverAnim)
    }
    // Text effects for a selected text.
    if (state.selectedText != null)
        TextFxSection(state, ui, pickColor)
}

/** Colour swatches laid out in a wrapping row. */
@Composable
fun FxSwatches(selected: Int, onPick: (Int) -> Unit, onCustom: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        fxSwatchesContent(onCustom, selected, cs, onPick)
    }
}
