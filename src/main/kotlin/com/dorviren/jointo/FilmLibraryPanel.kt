/*
 * Fills the film editor's library panel with what the chosen rail tab offers, plus small blocks
 * other film panels reuse: the auto-animate menu host, the uppercase caption and the clickable
 * row. Content that makes a new scene (a template or an image) first saves a project to the store
 * and puts it in ed.projects before adding its shot. Videos, sounds and existing scenes are added
 * without a new project. The transitions, colour and settings tabs reuse the inspector's sections,
 * so both panels edit the same FilmEditor.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The film editor's library panel: what the rail tab [rail] ([FilmLayout.rail]) offers to add or
 * apply. Every change goes through [FilmEditor.edit] (directly or through FilmDrop / addShot), so
 * it can be undone.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FilmLibraryPanel(rail: FilmRail, ed: FilmEditor, store: ProjectStore, layout: FilmLayout, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    // Read only so that the panel recomposes when the editor's revision changes.
    ed.rev
    Column(
        modifier.background(cs.surface).verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The tab's own label heads the panel.
        Text(rail.label, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
        when (rail) {
            FilmRail.TEMPLATES -> {
                // A template becomes a new scene project in the film's aspect, then a scene shot.
                TemplateKind.entries.forEach { k ->
                    FilmPanelRow(k.label, k.desc) {
                        // The template takes the film's aspect; a film size that Reframe maps to
                        // no aspect gets a landscape scene.
                        val p = Templates.create(k, k.label, Reframe.aspectOf(ed.film.width, ed.film.height) ?: Aspect.LANDSCAPE, 12, -1, null)
                        // Saved first, then added to ed.projects, before addShot runs, so the
                        // shot's project is already in the store and in the map.
                        store.save(p)
                        // ed.projects is replaced with a new map rather than mutated in place.
                        ed.projects = ed.projects + (p.id to p)
                        addShot(ed, ed.film, FilmMedia.stillShot(p))
                    }
                }
            }
            FilmRail.MEDIA -> {
                // The filter picks which kind of file the tab adds; All shows every kind and the scenes.
                var filter by remember { mutableStateOf(MediaFilter.ALL) }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    MediaFilter.entries.forEach { f -> JChip(f.label, filter == f) { filter = f } }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (filter == MediaFilter.ALL || filter == MediaFilter.VIDEO) JChip(tr("Video ekle"), false) {
                        // A cancelled dialog returns null and ends the click.
                        val file = FileDialogs.open(tr("Video seç"), listOf("mp4", "mov", "m4v", "webm")) ?: return@JChip
                        // FilmShotTask runs inside the click handler; a null result shows a
                        // message instead of adding a shot.
                        val shot = FilmShotTask(file)()
                        if (shot != null) addShot(ed, ed.film, shot) else ed.message = tr("Video açılamadı")
                    }
                    if (filter == MediaFilter.ALL || filter == MediaFilter.IMAGE) JChip(tr("Görsel ekle"), false) {
                        val file = FileDialogs.open(tr("Görsel seç"), FileDialogs.IMAGES) ?: return@JChip
                        // A failed import shows a message and adds nothing to ed.projects.
                        val p = importScene(store, ed.film, file) ?: run { ed.message = tr("Görsel açılamadı"); return@JChip }
                        ed.projects = ed.projects + (p.id to p)
                        addShot(ed, ed.film, FilmMedia.stillShot(p))
                    }
                    if (filter == MediaFilter.ALL || filter == MediaFilter.AUDIO) JChip(tr("Ses dosyası ekle…"), false) {
                        val f = FileDialogs.open(tr("Ses dosyası ekle…"), FileDialogs.AUDIO) ?: return@JChip
                        val c = importAudioClip(f, ed.film, ed) ?: run { ed.message = tr("Ses dosyası açılamadı"); return@JChip }
                        // The clip is appended in one edit. It is then selected by its new last
                        // index, so the inspector shows its fields.
                        ed.edit { ed.film.voices.add(c) }
                        ed.sel = FilmSel.Voice(ed.film.voices.lastIndex)
                    }
                }
                if (filter == MediaFilter.ALL) {
                    FilmCap(tr("Sahnelerim"))
                    if (ed.projects.isEmpty()) Text(tr("Henüz proje yok"), fontSize = 12.sp, color = cs.onSurfaceVariant)
                    // Newest projects come first.
                    ed.projects.values.sortedByDescending { it.updatedAt }.forEach { p ->
                        FilmPanelRow(p.name, trf("%.1f sn", p.totalSeconds)) {
                            // shotFor gets a "film:p:" key with the project id; a null result adds
                            // nothing.
                            FilmDrop.shotFor(ed, "film:p:" + p.id)?.let { addShot(ed, ed.film, it) }
                        }
                    }
                }
            }
            FilmRail.TEXT -> {
                FilmCap(tr("Yazılar"))
                // The title card is built through FilmDrop.shotFor with the "film:title" key.
                JChip(tr("Başlık kartı"), false) { FilmDrop.shotFor(ed, "film:title")?.let { addShot(ed, ed.film, it) } }
                // Each style drops a text at the playhead, as dropping its card on the preview does.
                FilmTextStyle.entries.forEach { st ->
                    FilmPanelRow(st.label, null) { FilmDrop.text(ed, "film:t:" + st.name, ed.t) }
                }
                FilmCap(tr("Animasyon"))
                // The same menu as on the Effects tab.
                FilmAutoAnimateHost(ed)
                // Animation slots appear only when a text is selected.
                ed.selText?.let { x -> FilmTextAnimSlots(ed, x) }
            }
            // Sounds, music and recordings are all in FilmSoundsSection.
            FilmRail.AUDIO -> FilmSoundsSection(ed)
            FilmRail.EFFECTS -> {
                FilmCap(tr("Canlandır"))
                Text(tr("Tek tıkla tüm filme: kliplere geçiş, yazılara animasyon. Tek adımda geri alınır."), fontSize = 12.sp, color = cs.onSurfaceVariant)
                FilmAutoAnimateHost(ed)
                // Effects need a selected text; otherwise only the hint is shown.
                ed.selText?.let { x -> FilmTextFxSection(ed, x) }
                    ?: Text(tr("Bir yazı seç: efektler ona uygulanır."), fontSize = 12.sp, color = cs.onSurfaceVariant)
            }
            FilmRail.TRANSITIONS -> {
                val s = ed.selShot
                // With no shot selected, only the hint is shown and no transition can be picked.
                if (s == null) Text(tr("Bir klip seç, sonra geçişe tıkla: klibin girişine uygulanır. İlk klibin geçişi olmaz."), fontSize = 12.sp, color = cs.onSurfaceVariant)
                else FilmTransitionPick(ed, s)
            }
            // The Color and Settings tabs reuse the inspector's sections unchanged.
            FilmRail.COLOR -> FilmColorSection(ed)
            FilmRail.SETTINGS -> FilmSettingsSection(ed, layout)
        }
    }
}

/** The style menu of [FilmAutoAnimatePill]; a pick goes through [FilmAutoAnimatePick]. */
@Composable
fun FilmAutoAnimateHost(ed: FilmEditor) {
    // Whether the menu is open is shared with the pill, which opens it.
    val menu = remember { mutableStateOf(false) }
    Box {
        FilmAutoAnimatePill(menu)
        DropdownMenu(menu.value, { menu.value = false }) {
            AnimateMenuContent(
                MaterialTheme.colorScheme, { menu.value = false },
                {
                    // n is assigned inside the edit lambda, so the clear is a single undoable edit
                    // and its count is read afterwards.
                    var n = 0
                    ed.edit { n = AutoAnimate.clearFilm(ed.film) }
                    // The film's remembered style is dropped, so the menu no longer marks one as
                    // last used.
                    AnimLive.lastStyle.remove(ed.film.id)
                    // trn picks the singular text for one removal and the "%d" form for other
                    // counts.
                    ed.message = trn(n, "Bir animasyon kaldırıldı", "%d animasyon kaldırıldı")
                },
                { st -> FilmAutoAnimatePick(ed, st) },
                AnimLive.lastStyle[ed.film.id],
            )
        }
    }
}

/** Small muted heading inside the film panels. */
@Composable
fun FilmCap(t: String) {
    // Uses the app's chosen locale rather than the system default, so letters such as the Turkish
    // i upper-case the way that language expects.
    Text(
        t.uppercase(I18n.locale), color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp,
    )
}

/** One clickable row of a film panel: a bold name over an optional muted line. */
@Composable
fun FilmPanelRow(title: String, sub: String?, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(cs.surfaceVariant)
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        // The title is cut to one line and the sub line to two, so long names keep every row
        // short.
        Text(title, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        sub?.let { Text(it, fontSize = 11.sp, color = cs.onSurfaceVariant, maxLines = 2) }
    }
}
