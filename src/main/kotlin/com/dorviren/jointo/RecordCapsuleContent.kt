/*
 * Draws a pill-shaped recording capsule at the bottom center that shows either a countdown view or
 * a live recording view, chosen by countdown. The caller owns all state: countdown, level and
 * elapsed come in as plain values, and every action goes back out through onCancel, onKey or
 * onStop. The capsule keeps nothing of its own except a remembered key handler. The given
 * FocusRequester must be the one attached to the capsule row, because keyboard input reaches the
 * handler only while that row holds focus.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.Stop
import kotlin.ranges.coerceIn

@Composable
internal fun recordCapsuleContent(focus: FocusRequester, cs: ColorScheme, onCancel: () -> Unit, onKey: () -> Unit, countdown: Int, level: Float, onStop: () -> Unit, elapsed: Float) {
    // Keyed on Unit, so focus is requested once when the capsule enters composition, not again on
    // each recomposition as countdown or elapsed change; the effect runs after the modifiers below
    // are attached.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // Kapsül alt ortada durur; odağı alıp Esc/Boşluk/Enter tuşlarını burada yakalar.
    Box(modifier = Modifier.fillMaxSize().padding(start = 24.dp, end = 24.dp, bottom = 32.dp), contentAlignment = Alignment.BottomCenter) {
        // Remembered against the two callbacks, so the handler is rebuilt only when one of them
        // changes; a caller passing new lambda instances on every recomposition rebuilds it every
        // time.
        val recKey = remember(onCancel, onKey) {
            { event: KeyEvent ->
                if (event.type != KeyEventType.KeyDown) {
                    // Key-up events are left unconsumed, so one key tap fires a callback once, on
                    // the press, instead of twice.
                    false
                } else {
                    when (event.key) {
                        Key.Escape -> { onCancel(); true }
                        // Space and Enter go to onKey in both phases, not to onStop, so the caller
                        // decides what they mean during the countdown; returning true consumes the
                        // event.
                        Key.Spacebar, Key.Enter -> { onKey(); true }
                        else -> false
                    }
                }
            }
        }
        // Order matters here: shadow comes before clip so the shadow is not cut off,
        // focusRequester comes before focusable so the requester binds to this node, and padding
        // comes last so it sits inside the background.
        Row(
            modifier = Modifier
                .shadow(18.dp, shape = androidx.compose.foundation.shape.RoundedCornerShape(50))
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(50))
                .background(cs.surface)
                .focusRequester(focus)
                .focusable()
                .onKeyEvent(recKey)
                .padding(start = 20.dp, end = 10.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // A countdown above zero shows the digit, for example 3. Zero or below shows the
            // recording view, where the dot is 12dp plus 6dp times level clamped to 0..1: a level
            // of 0.5 gives 15dp, and any level of 1 or more gives 18dp.
            if (countdown > 0) {
                // Geri sayım evresi: sayı, "hazır ol" ve iptal ipucu.
                Text(
                    countdown.toString(),
                    modifier = Modifier.width(30.dp),
                    fontSize = 32.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                    color = Color(0xFFE84677)
                )
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(tr("Hazır ol…"), fontWeight = FontWeight.ExtraBold)
                    Text(tr("Esc: iptal"), fontSize = 11.sp, color = cs.onSurfaceVariant)
                }
                // İptal tıklayarak da yapılabilir.
                Text(
                    tr("Vazgeç"),
                    modifier = Modifier
                        .clip(androidx.compose.foundation.shape.RoundedCornerShape(50))
                        .background(cs.surfaceVariant)
                        .clickable(onClick = onCancel)
                        .padding(horizontal = 16.dp, vertical = 9.dp),
                    fontWeight = FontWeight.Bold
                )
            } else {
            // Kayıt göstergesi: ses seviyesine göre büyüyen nokta.
            Box(
                modifier = Modifier
                    .size(12.dp + 6.dp * level.coerceIn(0f, 1f))
                    .clip(CircleShape)
                    .background(Color(0xFFE84677))
            )
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The pattern carries a one-decimal placeholder that elapsed fills.
                Text(text = trf("Kaydediliyor · %.1f sn", elapsed), fontWeight = FontWeight.ExtraBold, color = Color(0xFFE84677))
                Text(tr("Boşluk ya da Enter: durdur · Esc: iptal"), fontSize = 11.sp, color = cs.onSurfaceVariant)
            }
            // Durdur düğmesi.
            Row(
                modifier = Modifier
                    .clip(androidx.compose.foundation.shape.RoundedCornerShape(50))
                    .background(Color(0xFFE84677))
                    .clickable(onClick = onStop)
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With a null content description, accessibility services skip the icon, and the
                // text label beside it carries the meaning.
                Icon(Icons.Default.Stop, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
                Spacer(Modifier.width(6.dp))
                Text(tr("Durdur"), color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
        }
    }
}
