package com.dorviren.jointo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Draws one scene thumbnail in a lazy list and marks it selected when its res equals bgImage.
 */
class NewProjectSceneItem(
    private val items: List<Scene>,
    private val bgImage: MutableState<String?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Only ask the composer about the scope when the caller left its change state unknown.
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skip when neither the scope nor the index changed.
        if (dirty and 0x93 == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            val sc: Scene = items[index]
            val itemChanged = 0xe and dirty
            composer.startReplaceGroup(1048672064)
            sourceInformation(composer, "CN(sc)*179@10053L20,179@10019L54:HomeScreen.kt#ibv4hi")
            // Reading bgImage here makes the item recompose when the selection changes.
            val selected: Boolean = bgImage.value == sc.res
            sourceInformationMarkerStart(composer, 33829185, "CC(remember):HomeScreen.kt#9igjgp")
            // The click handler is rebuilt only when the scene's ordinal changed or the caller
            // flagged it changed. Otherwise the cached handler is kept.
            val invalid = ((itemChanged and 0x70) xor 0x30) > 32 && composer.changed(sc.ordinal) ||
                (itemChanged and 0x30) == 32
            val cached = composer.rememberedValue()
            val remembered: Any?
            if (!invalid && cached !== Composer.Empty) {
                remembered = cached
            } else {
                val value = SceneBackgroundClick(sc, bgImage)
                composer.updateRememberedValue(value)
                remembered = value
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            SceneThumb(sc, selected, onClick, composer, 0xe and (itemChanged shr 3))
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
