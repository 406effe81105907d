/*
 * Draws the recording indicator's single row from shared state: the dot colour, the status line
 * and which controls appear all come from the session parameter and the RecControl flags, and they
 * are re-evaluated on each recomposition that the tick forces. The status text and the controls
 * follow one precedence: saving, then countdown, then paused, then live recording. Clicks hand
 * their work to the passed scope instead of running it inline: stop launches RecControl.finish,
 * and cancel launches the session's cancel on the IO dispatcher.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import com.dorviren.jointo.icons.filled.Pause
import com.dorviren.jointo.icons.filled.Stop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Content of the recording indicator window: a blinking dot, the status text, the pause, stop and
// cancel controls, and a progress bar while saving.
@Composable
internal fun RecIndicatorContent(tickState: MutableIntState, s: RecordSession, scope: CoroutineScope, window: FrameWindowScope) {
    // Reading the tick makes the content recompose on every tick, which drives the blink and the clock.
    tickState.intValue
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(4.dp)
            .clip(RoundedCornerShape(30.dp))
            .background(Color(0xF01F1830))
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Derived from wall-clock time rather than the tick count, so it flips every 500 ms. For
        // example, at 1200 ms 1200/500 = 2 is even, giving the bright red; at 1700 ms 1700/500 = 3
        // is odd, giving the dim red. The change only appears when a tick causes recomposition.
        val blink = (System.currentTimeMillis() / 500) % 2 == 0L
        // Pausing overrides the blink, so a paused session shows a steady amber dot.
        Box(
            Modifier
                .size(14.dp)
                .clip(CircleShape)
                .background(if (s.paused) Color(0xFFF5A524) else if (blink) Color(0xFFFF3B47) else Color(0xFFB0202A))
        )
        // The first matching branch wins, so saving progress is shown even if the session is also
        // paused, and the countdown hides the clock.
        val timeText = when {
            RecControl.saving -> tr("Kaydediliyor…") + " " + pct(RecControl.progress)
            RecControl.countdown > 0 -> trf("%d sn sonra kayıt başlıyor", RecControl.countdown)
            s.paused -> tr("Duraklatıldı")
            else -> tr("KAYIT") + "  " + clockText(s.clock())
        }
        Text(timeText, fontWeight = FontWeight.ExtraBold, color = Color.White, fontSize = 14.sp, maxLines = 1, modifier = Modifier.weight(1f))
        // The buttons exist only while neither saving nor counting down, so they cannot be clicked
        // during either phase.
        if (!RecControl.saving && RecControl.countdown == 0) {
            // Duraklat / Sürdür
            Icon(
                if (s.paused) Icons.Default.PlayArrow else Icons.Default.Pause,
                contentDescription = if (s.paused) tr("Sürdür") else tr("Duraklat"),
                tint = Color.White,
                modifier = Modifier.size(30.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.12f))
                    .clickable { if (s.paused) s.resume() else s.pause() }.padding(5.dp)
            )
            // Durdur & Kaydet
            Icon(
                Icons.Default.Stop,
                contentDescription = tr("Durdur"),
                tint = Color.White,
                modifier = Modifier.size(30.dp).clip(CircleShape).background(Color(0xFFFF3B47))
                    .clickable { Beeps.end(); scope.launch { RecControl.finish() } }.padding(5.dp)
            )
            // İptal / Kapat
            Icon(
                Icons.Default.Close,
                contentDescription = tr("Vazgeç"),
                tint = Color.White.copy(alpha = 0.7f),
                modifier = Modifier.size(26.dp).clip(CircleShape).clickable {
                    // Cancel runs on the captured session in the background, while the shared
                    // session is cleared at once without waiting for it to finish.
                    scope.launch(Dispatchers.IO) { s.cancel() }
                    RecControl.session = null
                }.padding(4.dp)
            )
        }
        // The lambda reads RecControl.progress whenever the bar draws, and the bar is shown only
        // while saving.
        if (RecControl.saving) LinearProgressIndicator(progress = { RecControl.progress }, modifier = Modifier.width(60.dp), color = JointoPink)
    }
}
