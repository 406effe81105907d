/*
 * Shows the films and the animations as two lists in a sheet, each row with an add button that
 * hands the song's project, the target kind ("film" or "project"), the row's id and its name to
 * addToSheetInBackground. The two lists start empty and are filled once on the IO dispatcher by
 * addToSheetRefresh, which writes into the remembered states so the rows recompose when it
 * finishes. A single busy text is both the guard that allows one add at a time and the sheet's
 * subtitle, shown in place of the project name while it is set.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The song's "add to" sheet: the films and the animations, each with an add button that mixes the
 * song down and sets it as the film music or the animation's background music
 * ([addToSheetInBackground]).
 */
@Composable
fun MusicAddToSheet(st: MusicEditorState, onDismiss: () -> Unit) {
    // The add runs in the composition's scope, so closing the sheet cancels an add still in
    // progress.
    val scope = rememberCoroutineScope()
    val films = remember { mutableStateOf<List<Film>>(emptyList()) }
    val anims = remember { mutableStateOf<List<Project>>(emptyList()) }
    // Null means idle; any text means an add is running, and that text is what
    // addToSheetInBackground receives to update or clear.
    val busy = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the lists load once each time the sheet opens, not on every recomposition.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { addToSheetRefresh(films, anims) } }
    JSheet(td("Filme / animasyona ekle"), busy.value ?: st.project.name, onDismiss) {
        // One titled section of rows; the kind string tells the background add which sort of
        // target the row's id names.
        @Composable
        fun rows(title: String, empty: String, hint: String, items: List<Pair<String, String>>, kind: String) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            Text(hint, fontSize = 11.sp, color = MusicUi.muted)
            if (items.isEmpty()) Text(empty, fontSize = 12.sp)
            items.forEach { (id, name) ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(name, Modifier.weight(1f), fontSize = 13.sp, maxLines = 1)
                    JChip(td("Ekle"), false) {
                        // A tap while another add is running does nothing, so two mixes never
                        // start at once.
                        if (busy.value == null) {
                            busy.value = td("Karışım hazırlanıyor…")
                            scope.launch { addToSheetInBackground(st.project, kind, id, busy, st, name) }
                        }
                    }
                }
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            rows(td("Filmler"), td("Henüz film yok."), td("Film müziği olarak, baştan"),
                films.value.map { it.id to it.name }, "film")
            rows(td("Animasyonlar"), td("Henüz animasyon yok."), td("Arka plan müziği olarak"),
                anims.value.map { it.id to it.name }, "project")
        }
    }
}
