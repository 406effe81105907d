/*
 * Bottom sheet that collects a mood, a style and a length in seconds, then runs quickSheetRun in a
 * coroutine. The state objects themselves, not their values, are passed on, so quickSheetRun
 * receives the live holders for busy and err. While busy is true the button is disabled and shows
 * its waiting label.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Quick song: pick a mood, a style and a length, and [quickSheetRun] builds the whole song and
 * opens it in the composer.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun MusicQuickSheet(onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    // Mood and style default to the first entry of their lists, so an empty list would throw here.
    val mood = remember { mutableStateOf(MusicQuick.MOODS[0].key) }
    val style = remember { mutableStateOf(MusicQuick.STYLES[0].key) }
    val secs = remember { mutableStateOf(60) }
    // No control in this sheet sets bpm; it stays null unless quickSheetRun changes it.
    val bpm = remember { mutableStateOf<Int?>(null) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    JSheet(td("Hızlı parça"), td("Ruh hali seç, parça hazır"), onDismiss) {
        Text(td("Ruh hali"), fontSize = 12.sp, color = cs.onSurfaceVariant)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            MusicQuick.MOODS.forEach { m -> JChip(td(m.label), mood.value == m.key) { mood.value = m.key } }
        }
        Spacer(Modifier.height(8.dp))
        Text(td("Tarz"), fontSize = 12.sp, color = cs.onSurfaceVariant)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            MusicQuick.STYLES.forEach { s -> JChip(td(s.label), style.value == s.key) { style.value = s.key } }
        }
        Spacer(Modifier.height(8.dp))
        Text(td("Süre"), fontSize = 12.sp, color = cs.onSurfaceVariant)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The default of 60 matches one of these chips, so one length is always highlighted.
            for (s in listOf(30, 60, 120, 180)) JChip(tdf("%d sn", s), secs.value == s) { secs.value = s }
        }
        if (err.value.isNotEmpty()) Text(err.value, color = cs.error, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        GradientButton(if (busy.value) td("Hazırlanıyor…") else td("Parçayı yap"), Modifier.fillMaxWidth(), enabled = !busy.value) {
            // Nothing in this sheet sets busy back to false; only quickSheetRun gets its holder.
            busy.value = true; err.value = ""
            // This scope is cancelled when the sheet leaves composition, and the launched run is
            // cancelled with it.
            scope.launch { quickSheetRun(mood, style, secs, bpm, busy, err) }
        }
    }
}
