/*
 * Shows an animate pill with a tooltip that opens a style menu for the current project. Picking a
 * style calls state.autoAnimate, and clearing calls clearAnimations. The open flag is local
 * remembered state, seeded once from the shared AnimLive.openMenu flag.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment

@Composable
fun AutoAnimateButton(state: EditorState) {
    // Menü istenmişse kendiliğinden açık başlasın;
    // açılış olayı tek seferlik (sonraki düzenlemelere yeniden açılmasın).
    var menu by remember { mutableStateOf(AnimLive.openMenu.also { AnimLive.openMenu = false }) }
    Box(contentAlignment = Alignment.TopStart) {
        JTooltip(tr("Canlandır: sahneye tek tıkla animasyon")) {
            AnimatePill(onClick = { menu = true })
        }

        // Marks the style last recorded for this project's id in AnimLive.lastStyle. Dismissing
        // only closes the menu locally.
        AnimateMenu(
            open = menu,
            current = AnimLive.lastStyle[state.project.id],
            onDismiss = { menu = false },
            onPick = { state.autoAnimate(it) },
            onClear = { state.clearAnimations() },
        )
    }
}
