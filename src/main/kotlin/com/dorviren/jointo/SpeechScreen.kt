/*
 * Builds the speech screen: a top bar with a back button, a title and two tabs, a one-pixel
 * divider, and a scrollable content area. SpeechNav.tab is the shared state: the tabs write it and
 * the content area reads it to pick which pane to show. The back button hands control to
 * SpeechNav.close().
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.MusicUi.bg
import com.dorviren.jointo.MusicUi.ink
import com.dorviren.jointo.MusicUi.line
import com.dorviren.jointo.MusicUi.panel
import com.dorviren.jointo.MusicUi.sel
import com.dorviren.jointo.icons.filled.Mic
import com.dorviren.jointo.icons.filled.TextFields

// Speech screen: top bar with the two tabs, a divider and the scrollable area
// that switches between the two speech panes.
@Composable
fun SpeechScreen() {
    // The bar is 54dp and the divider 1dp; the weighted content Box below takes all remaining
    // height.
    Column(Modifier.fillMaxSize().background(bg)) {
        // Üst çubuk
        Row(
            Modifier.fillMaxWidth().height(54.dp).background(panel).padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The icon's content description goes through tr, like every visible label here.
            IconButton(onClick = { SpeechNav.close() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Ana sayfa"), tint = ink) }
            Box(Modifier.width(1.dp).height(24.dp).background(line))
            // Decorative icon, so its content description is null.
            Icon(Icons.Filled.Mic, null, Modifier.size(20.dp), tint = sel)
            Text(tr("Ses ve Yazı"), color = ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.width(16.dp))
            // A tab is marked selected when SpeechNav.tab equals its index, and clicking it writes
            // that index, the same value read at the pane switch below.
            SpeechTab(tr("Metinden sese"), Icons.Filled.Mic, SpeechNav.tab == 0) { SpeechNav.tab = 0 }
            SpeechTab(tr("Sesten metne"), Icons.Filled.TextFields, SpeechNav.tab == 1) { SpeechNav.tab = 1 }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(line))
        // İçerik
        Box(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopCenter) {
            // Content is capped at 760dp wide and centred by the parent's TopCenter alignment, so
            // on a 1200dp window it sits in a 760dp column with 28dp padding inside.
            Column(
                Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(28.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                // Only 0 selects the text-to-speech pane; 1 or any other value shows the
                // speech-to-text pane.
                if (SpeechNav.tab == 0) TextToSpeechPane() else SpeechToTextPane()
            }
        }
    }
}
