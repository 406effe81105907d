/*
 * Shows a danger-tinted strip that reports unreadable project files, with the message taking the
 * free width and two text buttons at its end. The banner keeps no state, so hiding it is up to the
 * caller through onDismiss.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Tells that [count] project files could not be read and were set aside in the store's corrupt
 * folder ([ProjectStore.corruptDir]); Show opens that folder, OK calls [onDismiss].
 */
@Composable
fun FailedBanner(count: Int, store: ProjectStore, onDismiss: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 12.dp).clip(RoundedCornerShape(12.dp))
            .background(JointoDanger.copy(alpha = 0.10f)).padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // weight(1f) gives the message the width the buttons leave, so a long translation wraps
        // instead of pushing them out.
        Text(trf("%d proje dosyası okunamadı; ayrı bir klasöre taşındı.", count),
            Modifier.weight(1f), color = JointoDangerText, fontSize = 13.sp)
        // Opens the corrupt folder through Shell.reveal; the banner stays until OK is pressed.
        TextButton(onClick = { Shell.reveal(store.corruptDir) }) { Text(tr("Göster")) }
        TextButton(onClick = onDismiss) { Text(tr("Tamam")) }
    }
}
