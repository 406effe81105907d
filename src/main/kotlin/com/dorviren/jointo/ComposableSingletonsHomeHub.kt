/*
 * Holds composable lambdas as fields of one object, so each piece of slot content is created once
 * and shared by every caller that passes it as a sheet body, menu icon or label.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsHomeHubKt {
    /**
     * Draws three checkmarked lines spaced 6 dp apart, then places McpSettingsCard below them in
     * the caller's column.
     */
    val wideSheetContent: @Composable ColumnScope.() -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Each string goes through tr, and the list is rebuilt on every recomposition.
            listOf(
                tr("Animasyon: karakter, sahne, hareket ve 3B"),
                tr("Film: kurgu, yazı, müzik ve dışa aktarma"),
                tr("Sunum ve belge: şablondan sunum, proforma, PDF düzenleme")
            ).forEach { t ->
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // The null content description leaves the decorative check unannounced, since
                    // the text beside it carries the meaning.
                    Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = JointoPurple)
                    Spacer(Modifier.width(8.dp))
                    HText(t, fontSize = 13.sp, color = HomeColors.ink2, maxLines = 2)
                }
            }
        }
        McpSettingsCard()
    }

    /**
     * The icon's content description comes from tr, so accessibility services can read it.
     */
    val menuIcon: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, contentDescription = tr("Menü"), modifier = Modifier.size(16.dp), tint = HomeColors.ink2)
    }

    val openLabel: @Composable () -> Unit = {
        Text(tr("Aç"))
    }

    val removeFromListLabel: @Composable () -> Unit = {
        Text(tr("Listeden kaldır"))
    }

    /**
     * Only deleteLabel sets a color, JointoDanger, which sets it apart from the other two labels.
     */
    val deleteLabel: @Composable () -> Unit = {
        Text(tr("Sil"), color = JointoDanger)
    }
}
