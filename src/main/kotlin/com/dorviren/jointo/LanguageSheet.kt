/*
 * Shows a JSheet with one row for each Lang entry, each with its flag and label. The row whose
 * entry equals I18n.lang gets a light primary tint and a bold label.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Picks the app language ([I18n.set]); a choice closes the sheet. */
@Composable
fun LanguageSheet(onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    JSheet(tr("Dil"), null, onDismiss) {
        for (l in Lang.entries) {
            // on is true for exactly one row, the language in use. It picks both the 12% primary
            // tint and the bold label weight.
            val on = I18n.lang == l
            // The click applies the language with I18n.set before calling onDismiss, so the sheet
            // closes with the choice already in effect.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(if (on) cs.primary.copy(alpha = 0.12f) else cs.surface)
                    .clickable { I18n.set(l); onDismiss() }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(l.flag, fontSize = 18.sp)
                Text(l.label, fontSize = 15.sp, fontWeight = if (on) FontWeight.Bold else FontWeight.Normal)
            }
        }
    }
}
