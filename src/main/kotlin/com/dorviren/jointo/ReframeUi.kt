/*
 * Provides a dropdown that shows the film's current aspect ratio and lets the user either reframe
 * the film in place or make a copy in another ratio. The current ratio comes from Reframe.aspectOf
 * on the film's width and height. In-place changes go through ed.edit, while copies go through
 * Reframe.copyFilm with fresh ProjectStore and FilmStore instances. Both paths report their
 * outcome through ed.message, and the menu's open flag is local remembered state.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Film oranı menüsü — tek tıkla dönüştür / kopya üret.
 *  [trigger] tetikleyiciyi çizer (verilmezse varsayılan buton). */
@Composable
fun FilmAspectMenu(
    ed: FilmEditor,
    trigger: @Composable (label: String, onClick: () -> Unit) -> Unit =
        { label, onClick ->
            androidx.compose.material3.OutlinedButton(onClick = onClick) {
                // The default trigger is an outlined button with a crop icon, the bold label and a
                // dropdown arrow.
                Icon(Icons.Default.Crop, null, Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text(label, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                Icon(Icons.Default.ArrowDropDown, null, Modifier.size(18.dp))
            }
        },
) {
    val cs = MaterialTheme.colorScheme
    // Every item click and the dismiss callback set this back to false, so any choice closes the
    // menu.
    var open by remember { mutableStateOf(false) }
    // Reading the revision makes the menu recompose after edits
    ed.rev
    // This is null when the dimensions match no known ratio; then no target gets a check mark.
    val cur = Reframe.aspectOf(ed.film.width, ed.film.height)
    Box {
        // Without a matched ratio the label falls back to raw dimensions, for example a 1080 by
        // 1920 film shows "1080×1920".
        trigger(cur?.label ?: "${ed.film.width}×${ed.film.height}") { open = true }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            Text(tr("Film oranı"), Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                color = cs.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            // A 24 dp spacer stands in for the check icon on unselected items, so all item texts
            // stay aligned.
            Reframe.TARGETS.forEach { a ->
                DropdownMenuItem(
                    text = { Text(aspectName(a)) },
                    onClick = {
                        open = false
                        if (a != cur) {
                            // Picking the already-current ratio only closes the menu. Otherwise
                            // playback stops, the reframe runs inside ed.edit, and a message names
                            // the new ratio.
                            ed.playing = false
                            ed.edit { Reframe.reframeFilm(ProjectStore(), ed.film, a, true) }
                            ed.message = trf("Film oranı: %s · sahneler yeni orana yerleşti", a.label)
                        }
                    },
                    leadingIcon = {
                        if (a == cur) Icon(Icons.Default.Check, null, tint = JointoPurple)
                        else Spacer(Modifier.size(24.dp))
                    })
            }
            HorizontalDivider()
            Text(tr("Başka oranda kopya oluştur"), Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                color = cs.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            // The current ratio is filtered out, so copies only target other ratios. When cur is
            // null, every TRIPLE entry is listed.
            Reframe.TRIPLE.filter { it != cur }.forEach { a ->
                DropdownMenuItem(
                    text = { Text(aspectName(a)) },
                    onClick = {
                        open = false
                        val c = runCatching {
                            // runCatching turns any exception into null, which shows the failure
                            // message instead of the new copy's name.
                            Reframe.copyFilm(ProjectStore(), FilmStore(), ed.film, a)
                        }.getOrNull()
                        ed.message = if (c != null) trf("Kopya oluşturuldu: %s (Projelerim'de)", c.name)
                                     else tr("Kopya oluşturulamadı")
                    },
                    leadingIcon = { Icon(Icons.Default.ContentCopy, null, Modifier.size(18.dp)) })
            }
        }
    }
}
