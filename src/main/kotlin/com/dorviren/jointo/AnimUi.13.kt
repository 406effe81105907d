/*
 * Draws parts of the film-text animation editor in Jetpack Compose: small caption labels, a chip
 * row that picks an animation preset for a slot, duration and direction chips for the slot's
 * current spec, and a helper that edits a text's effects. Each chip's click handler is stored in
 * the composer's remembered slot and rebuilt only when the editor, the text, the slot or that
 * chip's own value changes. Every handler applies its change inside ed.edit. The update functions
 * call their composables again with the force bit set. Every group or marker started on the
 * composer is closed in the same call.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.RecomposeScopeImplKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnitKt
import kotlin.collections.CollectionsKt

/**
 * Calls FilmAutoAnimateButton again with the low bit of the flags set. In the composables shown
 * here, that bit makes shouldExecute run the body instead of skipping it. The force parameter is
 * never read.
 */
private fun filmAutoAnimateButtonUpdate(ed: FilmEditor, changed: Int, composer: Composer?, force: Int) {
    FilmAutoAnimateButton(ed, composer, RecomposeScopeImplKt.updateChangedFlags(changed or 1))
}

private fun filmTextAnimSectionUpdate(ed: FilmEditor, x: FilmText, changed: Int, composer: Composer?, force: Int) {
    FilmTextAnimSection(ed, x, composer, RecomposeScopeImplKt.updateChangedFlags(changed or 1))
}

@Composable
private fun cap(cs: ColorScheme, t: String, composer: Composer, changed: Int) {
    // The marker start and the marker end at the bottom must pair up on the composer. Trace events
    // are only emitted while tracing is running.
    ComposerKt.sourceInformationMarkerStart(composer, 1988188783, "C(cap)N(t)503@27632L134:AnimUi.kt#ibv4hi")
    if (ComposerKt.isTraceInProgress()) {
        ComposerKt.traceEventStart(
            1988188783, changed, -1,
            "com.dorviren.jointo.FilmTextAnimSlots.cap (AnimUi.kt:503)"
        )
    }
    // Case mapping uses I18n.locale rather than the platform default, so locale-specific letters
    // uppercase according to that locale.
    val upper: String = t.toUpperCase(I18n.locale)
    val text = upper
    val fontSize = TextUnitKt.getSp(10)
    val extraBold = FontWeight.Companion.extraBold
    val letterSpacing = TextUnitKt.getSp(1)
    // Caption style is 10 sp, extra bold, 1 sp letter spacing, in the scheme's onSurfaceVariant
    // colour. The null and zero arguments leave the other Text parameters at their defaults.
    TextKt.Text_Nvy7gAk(
        text, null, cs.onSurfaceVariant_0d7_KjU, null, fontSize, null, extraBold, null, letterSpacing, null,
        null, 0L, 0, false, 0, 0, null, null, composer, 102260736, 0, 261802
    )
    if (ComposerKt.isTraceInProgress()) {
        ComposerKt.traceEventEnd()
    }
    ComposerKt.sourceInformationMarkerEnd(composer)
}

@Composable
private fun slotsPresetItems(
    cur: AnimSpec?, ed: FilmEditor, x: FilmText, slot: AnimSlot,
    flowRow: FlowRowScope, composer: Composer, changed: Int
) {
    ComposerKt.sourceInformation(
        composer,
        "C509@28135L42,509@28105L72,*510@28274L49,510@28240L83:AnimUi.kt#ibv4hi"
    )
    // The first argument is false only when the masked flags equal 0x10. For example, changed = 16
    // skips unless the force bit is set, while changed = 17 runs the body.
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                -747611357, changed, -1,
                "com.dorviren.jointo.FilmTextAnimSlots.<anonymous>.<anonymous> (AnimUi.kt:509)"
            )
        }
        // The leading chip clears the slot and shows as selected when there is no current spec.
        var label: String = tr("Yok")
        var selected = cur == null
        var modifier: Modifier? = null
        var note: String? = null
        ComposerKt.sourceInformationMarkerStart(composer, -1194974067, "CC(remember):AnimUi.kt#9igjgp")
        val cache = composer
        // The cached handler is reused unless the editor instance, the text instance or the slot
        // changed. This lets JChip receive the same lambda object across recompositions.
        val invalid = composer.changedInstance(ed) or composer.changedInstance(x) or
                composer.changed(slot.ordinal)
        val it = cache.rememberedValue()
        val remembered: Any?
        if (!invalid && it != Composer.Companion.empty) {
            remembered = it
        } else {
            val savedNote = note
            val savedModifier = modifier
            val savedSelected = selected
            val savedLabel = label
            val onClick: () -> Unit = {
                ed.edit {
                    setFilmSlot(x, slot, null as AnimSpec?)
                }
            }
            label = savedLabel
            selected = savedSelected
            modifier = savedModifier
            note = savedNote
            cache.updateRememberedValue(onClick)
            remembered = onClick
        }
        val onClick = remembered as () -> Unit
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComponentsKt.JChip(label, selected, modifier, note, onClick, composer, 0, 12)
        // One chip is drawn for each preset that forSlot returns for this slot.
        val forEachList = AnimPreset.Companion.forSlot(slot, true)
        for (element in forEachList) {
            val p = element
            var presetLabel: String = p.label(slot)
            // Selection compares by identity with the current spec's k. A null cur yields null, so
            // no preset chip is selected.
            var presetSelected = (cur?.k) === p
            var presetModifier: Modifier? = null
            var presetNote: String? = null
            ComposerKt.sourceInformationMarkerStart(composer, 493000579, "CC(remember):AnimUi.kt#9igjgp")
            val presetCache = composer
            // p.ordinal is part of the key, so a remembered handler is rebuilt if the preset at
            // this loop position differs from the last composition.
            val presetInvalid = composer.changedInstance(ed) or composer.changedInstance(x) or
                    composer.changed(slot.ordinal) or composer.changed(p.ordinal)
            val presetCached = presetCache.rememberedValue()
            val presetRemembered: Any?
            if (!presetInvalid && presetCached != Composer.Companion.empty) {
                presetRemembered = presetCached
            } else {
                val savedNote = presetNote
                val savedModifier = presetModifier
                val savedSelected = presetSelected
                val savedLabel = presetLabel
                val presetOnClick: () -> Unit = {
                    ed.edit {
                        // The new spec is built from p alone, so this call does not carry over the
                        // previous spec's other settings.
                        setFilmSlot(x, slot, AnimSpec(p))
                    }
                }
                presetLabel = savedLabel
                presetSelected = savedSelected
                presetModifier = savedModifier
                presetNote = savedNote
                presetCache.updateRememberedValue(presetOnClick)
                presetRemembered = presetOnClick
            }
            val presetOnClick = presetRemembered as () -> Unit
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComponentsKt.JChip(presetLabel, presetSelected, presetModifier, presetNote, presetOnClick, composer, 0, 12)
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    } else {
        // When nothing changed, the whole group is skipped and the chips from the last composition
        // stay as they are.
        composer.skipToGroupEnd()
    }
}

@Composable
private fun slotsDurationItems(
    cur: AnimSpec, ed: FilmEditor, x: FilmText, slot: AnimSlot,
    flowRow: FlowRowScope, composer: Composer, changed: Int
) {
    ComposerKt.sourceInformation(composer, "C:AnimUi.kt#ibv4hi")
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                -729918146, changed, -1,
                "com.dorviren.jointo.FilmTextAnimSlots.<anonymous>.<anonymous> (AnimUi.kt:513)"
            )
        }
        // The duration loop sits in its own replace group, which is closed by endReplaceGroup once
        // the loop ends.
        composer.startReplaceGroup(-1371667252)
        ComposerKt.sourceInformation(composer, "*513@28598L42,513@28547L93")
        // There are five fixed durations, shown in seconds.
        val durations = arrayOf(0.3f, 0.6f, 1.0f, 1.5f, 2.5f)
        val forEachList = CollectionsKt.listOf(*durations)
        for (element in forEachList) {
            val d = (element as Number).toFloat()
            val args = arrayOfNulls<Any>(1)
            args[0] = d
            // The single float is passed to trf as the only format argument. For example, 1.5f
            // formats through "%.1f sn" with one decimal place.
            var label: String = trf("%.1f sn", *args)
            // A 0.01 tolerance is used instead of exact float equality. A stored 0.6000001
            // therefore still selects the 0.6 chip, while 0.62 selects none.
            var selected = Math.abs(cur.dur - d) < 0.01f
            var modifier: Modifier? = null
            var note: String? = null
            ComposerKt.sourceInformationMarkerStart(composer, 1603522925, "CC(remember):AnimUi.kt#9igjgp")
            val cache = composer
            val invalid = composer.changedInstance(ed) or composer.changedInstance(x) or
                    // The duration value is part of the key, so each chip's handler captures its
                    // own d.
                    composer.changed(slot.ordinal) or composer.changed(d)
            val it = cache.rememberedValue()
            val remembered: Any?
            if (!invalid && it != Composer.Companion.empty) {
                remembered = it
            } else {
                val savedNote = note
                val savedModifier = modifier
                val savedSelected = selected
                val savedLabel = label
                val onClick: () -> Unit = {
                    ed.edit {
                        // AnimSpec'i düzenleyici içinde x üzerinden oku
                        x.anim?.get(slot)?.let { it.dur = d; setFilmSlot(x, slot, it) }
                    }
                }
                label = savedLabel
                selected = savedSelected
                modifier = savedModifier
                note = savedNote
                cache.updateRememberedValue(onClick)
                remembered = onClick
            }
            val onClick = remembered as () -> Unit
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComponentsKt.JChip(label, selected, modifier, note, onClick, composer, 0, 12)
        }
        composer.endReplaceGroup()
        // Direction chips appear only when the current preset's dirs flag is true. The else branch
        // still opens and closes an empty group under a different key, so both branches leave a
        // group in this position.
        if (cur.k.dirs) {
            composer.startReplaceGroup(428145320)
            ComposerKt.sourceInformation(composer, "*514@28738L43,514@28707L74")
            val dirEntries = AnimDir.entries
            for (element in dirEntries) {
                val dd = element
                var dirLabel: String = dd.label
                // The chip is selected only when the spec's dir is this exact enum entry.
                var dirSelected = cur.dir === dd
                var modifier: Modifier? = null
                var dirNote: String? = null
                ComposerKt.sourceInformationMarkerStart(composer, 728626057, "CC(remember):AnimUi.kt#9igjgp")
                val cache = composer
                val invalid = composer.changedInstance(ed) or composer.changedInstance(x) or
                        // Keying on dd.ordinal gives every direction chip its own cached handler.
                        composer.changed(slot.ordinal) or composer.changed(dd.ordinal)
                val it = cache.rememberedValue()
                val remembered: Any?
                if (!invalid && it != Composer.Companion.empty) {
                    remembered = it
                } else {
                    val savedNote = dirNote
                    val savedModifier = modifier
                    val savedSelected = dirSelected
                    val savedLabel = dirLabel
                    val onClick: () -> Unit = {
                        ed.edit {
                            // AnimSpec'i düzenleyici içinde x üzerinden oku
                            x.anim?.get(slot)?.let { it.dir = dd }
                        }
                    }
                    dirLabel = savedLabel
                    dirSelected = savedSelected
                    modifier = savedModifier
                    dirNote = savedNote
                    cache.updateRememberedValue(onClick)
                    remembered = onClick
                }
                val onClick = remembered as () -> Unit
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComponentsKt.JChip(dirLabel, dirSelected, modifier, dirNote, onClick, composer, 0, 12)
            }
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(399680004)
            composer.endReplaceGroup()
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    } else {
        // When skipping, the duration and direction chips from the last composition are kept
        // unchanged.
        composer.skipToGroupEnd()
    }
}

private fun filmTextAnimSlotsUpdate(ed: FilmEditor, x: FilmText, changed: Int, composer: Composer?, force: Int) {
    // Calls FilmTextAnimSlots again with the low bit set, just like the other update functions.
    // Its force parameter is unused.
    FilmTextAnimSlots(ed, x, composer, RecomposeScopeImplKt.updateChangedFlags(changed or 1))
}

@Composable
private fun fxCap(cs: ColorScheme, t: String, composer: Composer, changed: Int) {
    // Draws the caption style used for the effects section, with the same case mapping and text
    // styling as cap.
    ComposerKt.sourceInformationMarkerStart(composer, 1289612734, "C(cap)N(t)527@29089L134:AnimUi.kt#ibv4hi")
    if (ComposerKt.isTraceInProgress()) {
        ComposerKt.traceEventStart(
            1289612734, changed, -1,
            "com.dorviren.jointo.FilmTextFxSection.cap (AnimUi.kt:527)"
        )
    }
    val upper: String = t.toUpperCase(I18n.locale)
    val text = upper
    val fontSize = TextUnitKt.getSp(10)
    val extraBold = FontWeight.Companion.extraBold
    val letterSpacing = TextUnitKt.getSp(1)
    TextKt.Text_Nvy7gAk(
        text, null, cs.onSurfaceVariant_0d7_KjU, null, fontSize, null, extraBold, null, letterSpacing, null,
        null, 0L, 0, false, 0, 0, null, null, composer, 102260736, 0, 261802
    )
    if (ComposerKt.isTraceInProgress()) {
        ComposerKt.traceEventEnd()
    }
    ComposerKt.sourceInformationMarkerEnd(composer)
}

/**
 * Because f mutates a copy or a fresh TextFx, x.tfx only changes at the final assignment inside
 * ed.edit.
 */
private fun fxEdit(ed: FilmEditor, x: FilmText, f: (TextFx) -> Unit) {
    ed.edit {
        // Kopya üzerinde düzenle; boş kalırsa efekti kaldır
        val fx: TextFx = x.tfx?.copy() ?: TextFx()
        f(fx)
        // The effect is dropped only when both conditions hold. An fx where isEmpty is true but
        // extra is set is kept. If f clears every setting and extra is null, x.tfx becomes null.
        x.tfx = if (fx.isEmpty && fx.extra == null) null else fx
    }
}
