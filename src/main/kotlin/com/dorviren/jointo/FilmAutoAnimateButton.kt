/*
 * Shows an icon button that opens an animation menu for a film editor. Picking a style applies it
 * to the whole film inside ed.edit, stores it by film id in AnimLive.lastStyle and posts a status
 * message. Clearing removes that entry and reports how many animations went. A second composable
 * shows the text slot and effect sections in that order.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun FilmAutoAnimateButton(ed: FilmEditor) {
    val menu = remember { mutableStateOf(false) }
    Box(modifier = Modifier.padding(end = 8.dp)) {
        JTooltip(tr("Canland\u0131r: sahnelere ge\u00e7i\u015f, yaz\u0131lara animasyon")) {
            IconButton(onClick = { menu.value = true }) {
                Icon(Icons.Filled.AutoAwesome, contentDescription = null,
                    tint = JointoPurple)
            }
        }
        // Read on each recomposition so the menu can mark the style last applied to this film;
        // null before any pick or after a clear.
        val style = AnimLive.lastStyle[ed.film.id]
        val dismiss: () -> Unit = remember { { menu.value = false } }
        // Keyed on ed, so a new editor gets a lambda bound to its own film.
        val pick: (AnimStyle) -> Unit = remember(ed) {
            { st -> ed.edit { AutoAnimate.applyFilm(ed.film, st) };
                AnimLive.lastStyle[ed.film.id] = st;
                ed.message = tr("Animasyon uyguland\u0131") + "" }
        }
        val clear: () -> Unit = remember(ed) {
            {
                // The count from clearFilm is carried out of the edit block so trn can choose
                // between the singular and plural message.
                var nn = 0
                ed.edit { nn = AutoAnimate.clearFilm(ed.film) }
                AnimLive.lastStyle.remove(ed.film.id)
                ed.message = trn(nn, "Bir animasyon kald\u0131r\u0131ld\u0131",
                    "%d animasyon kald\u0131r\u0131ld\u0131")
            }
        }
        // menu.value sets whether the menu is open; dismiss only sets it back to false.
        AnimateMenu(menu.value, style, dismiss, pick, clear)
    }
}

@Composable
fun FilmTextAnimSection(ed: FilmEditor, x: FilmText) {
    FilmTextAnimSlots(ed, x)
    FilmTextFxSection(ed, x)
}
