@file:OptIn(ExperimentalComposeUiApi::class)

package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density

// The off-screen window the screen tests draw and click: frames, the semantics tree, waits.

private var clock = 0L

/** Draws [n] frames, 50 ms apart, after the pending state changes are applied. */
internal fun ImageComposeScene.frames(n: Int = 4) = repeat(n) { Snapshot.sendApplyNotifications(); render(clock); clock += 50_000_000L }

internal fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

internal fun ImageComposeScene.nodes() = semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }

internal fun text(s: String): (SemanticsNode) -> Boolean =
    { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == s } == true }

internal fun ImageComposeScene.node(what: String, match: (SemanticsNode) -> Boolean) =
    requireNotNull(nodes().firstOrNull(match)) { "no $what on screen" }

internal fun ImageComposeScene.click(what: String, match: (SemanticsNode) -> Boolean) {
    val c = node(what, match).boundsInWindow.center
    sendPointerEvent(PointerEventType.Press, c); sendPointerEvent(PointerEventType.Release, c)
    frames()
}

/** Presses the first button that holds [label] through its click action, wherever a sheet has scrolled it. */
internal fun ImageComposeScene.press(label: String) {
    node("button $label") { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && all(n).any(text(label)) }
        .config[SemanticsActions.OnClick].action!!()
    frames()
}

internal fun scene(w: Int = 1200, h: Int = 900, content: @Composable () -> Unit) =
    ImageComposeScene(w, h, Density(1f)) { JointoTheme { content() } }

/** Draws frames until [ok] holds (about 15 s at most). */
internal fun ImageComposeScene.until(what: String, ok: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!ok()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(50); frames(1) }
}

internal fun waitFor(ms: Long = 15_000, ok: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!ok()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(50) }
}
