/*
 * Builds a full-height side panel with a fixed header, a divider and a scrollable body, and hands
 * all layer content to LayersSection with state, ui and onLayers unchanged. Callers restyle the
 * header through headerMod and append controls through headerActions.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.layers
import kotlin.Unit

@Composable
fun LayersPanel(
    state: EditorState,
    ui: DeskUi,
    onLayers: () -> Unit,
    modifier: Modifier = Modifier,
    /** Başlık satırına, sabit yüksekliğinden sonra uygulanır. */
    headerMod: Modifier = Modifier,
    /** Başlık satırının sonuna eklenen içerik. */
    headerActions: @Composable () -> Unit = {},
) {
    val c = MaterialTheme.colorScheme
    Column(modifier = modifier.fillMaxHeight().background(c.surface)) {
        // The height is set before headerMod, so the header stays 56dp whatever the caller adds.
        // Padding comes last, so it insets the content inside anything headerMod applies.
        Row(Modifier.fillMaxWidth().height(56.dp).then(headerMod).padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(26.dp).clip(RoundedCornerShape(8.dp)).background(primaryGradient), contentAlignment = Alignment.Center) {
                Icon(Icons.Default.layers, null, Modifier.size(15.dp), tint = Color.White)
            }
            Spacer(Modifier.width(9.dp))
            // weight(1f) gives the title all the row's leftover width, which pushes headerActions
            // to the end edge.
            Text(tr("Katmanlar"), Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            headerActions()
        }
        // A 1dp line in the theme's outline color separates the header from the body.
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.outline))
        // weight(1f) gives the body whatever height the header and divider leave. verticalScroll
        // inside that bound lets a tall list scroll, and the padding after it moves with the
        // scrolled content.
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(12.dp),
        ) { LayersSection(state, ui, onLayers) }
    }
}
