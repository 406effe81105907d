/*
 * Builds Compose Desktop menu entries that call EditorState mutators for effects, lights, mood,
 * vignette and contact shadows, and the add actions also switch the studio layout to the matching
 * library tab.
 */
package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.MenuScope
import kotlin.math.abs

// Builds the studio menu items for the effect, light, mood, vignette and shadow entries.
@Composable
internal fun MenuScope.effectMenuItems(state: EditorState, layout: StudioLayout) {
    Menu(tr("Efekt ekle")) {
        FxKind.entries.forEach { k ->
            Item(k.label) { state.addEffect(k); layout.show(LibTab.EFFECTS) }
        }
    }
    Item(tr("Nokta ışık ekle")) { state.addLight(false); layout.show(LibTab.LIGHT) }
    Item(tr("Spot ışık ekle")) { state.addLight(true); layout.show(LibTab.LIGHT) }
    Menu(tr("Ruh hali")) {
        // A mood is shown as selected when its key equals the scene's stored mood.
        Mood.entries.forEach { m ->
            RadioButtonItem(
                m.label, state.project.scene.mood == m.key,
                onClick = { state.setMood(m) },
            )
        }
    }
    Menu(tr("Vignette")) {
        // Selection uses a 0.005 tolerance rather than float equality, so a stored 0.5 marks
        // "%50", while 0.3 marks no item.
        listOf(0f to tr("Yok"), .25f to "%25", .5f to "%50", .75f to "%75").forEach { (v, lbl) ->
            RadioButtonItem(
                lbl, abs(state.project.scene.vignette - v) < .005f,
                onClick = { state.setVignette(v) },
            )
        }
    }
    CheckboxItem(
        tr("Kontak gölgeleri"), state.project.scene.shadows,
        onCheckedChange = { state.setShadows(it) },
    )
    Separator()
    // The item is enabled when an effect or a light is selected, and a selected effect is deleted
    // in preference to a light.
    Item(
        tr("Seçili efekti sil"),
        enabled = state.selFx != null || state.selLight != null,
        onClick = { state.selFx?.let { state.deleteFx(it) } ?: state.selLight?.let { state.deleteLight(it) } },
    )
}
