/*
 * Shows a full-screen splash with a drifting background image and a white card at the bottom
 * holding the character, the wordmark, a tagline and a tap prompt. Tapping anywhere calls onTap.
 * One frame after first composition, shown flips to true, which fades the background and logo row
 * in and grows the row from 0.8 to full size. An endless transition value f then moves the
 * background and character gently up and down.
 */
package com.dorviren.jointo

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SplashScreen(onTap: () -> Unit) {
    // shown starts false so the first frame draws at the hidden values. Setting it to true is what
    // starts both 700 ms tweens.
    var shown by remember { mutableStateOf(false) }
    // Wait one frame so the fade/scale-in animations start from their initial values.
    LaunchedEffect(Unit) { withFrameNanos { }; shown = true }
    // Alpha and scale share the same 700 ms tween, so the fade and the growth finish together.
    // This alpha is used by both the background and the logo row.
    val alpha by animateFloatAsState(if (shown) 1f else 0f, tween(700), label = "alpha")
    val scale by animateFloatAsState(if (shown) 1f else 0.8f, tween(700), label = "logo")
    val float = rememberInfiniteTransition(label = "float")
    // f runs 0 to 1 over 1600 ms and then back again, so one full up-and-down cycle takes 3200 ms.
    val f by float.animateFloat(0f, 1f, infiniteRepeatable(tween(1600), RepeatMode.Reverse), label = "f")
    val src = remember { MutableInteractionSource() }
    // With indication = null, tapping shows no ripple. clipToBounds stops the enlarged, shifted
    // background from drawing outside the box.
    Box(Modifier.fillMaxSize().clipToBounds().background(Color(0xFFEDE8FF)).clickable(interactionSource = src, indication = null, onClick = onTap)) {
        // The y offset is -6*f dp. For example, f = 0.5 lifts the image 3 dp, and f = 1 lifts it 6
        // dp.
        Image(Res.image("splash_bg"), null,
            modifier = Modifier.fillMaxSize().alpha(alpha).scale(1.03f).offset(y = (-6 * f).dp),
            alignment = Alignment.TopCenter, contentScale = ContentScale.Crop)
        // The outer padding and widthIn come before shadow, so the 56 dp gap sits outside the card
        // and the card is at most 520 dp wide. The inner padding comes after background, so it
        // falls inside the white area.
        Column(Modifier.align(Alignment.BottomCenter).padding(bottom = 56.dp).widthIn(max = 520.dp)
                .shadow(24.dp, RoundedCornerShape(32.dp)).clip(RoundedCornerShape(32.dp))
                .background(Color.White).padding(horizontal = 40.dp, vertical = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // Only this row scales and fades. The tagline and prompt below appear at once.
            Row(Modifier.scale(scale).alpha(alpha), verticalAlignment = Alignment.CenterVertically) {
                // The character bobs by -4*f dp, in step with the background's -6*f dp but with
                // less travel.
                Image(Res.image("jointo_character"), null, modifier = Modifier.size(64.dp).offset(y = (-4 * f).dp))
                Spacer(Modifier.width(10.dp))
                Wordmark(50.dp)
            }
            Spacer(Modifier.height(12.dp))
            Text(tr("Canlandır. Kurgula. Belgele. Sun."), color = Color(0xFF716A84), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr("Başlamak için tıkla"), color = JointoPurple, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(4.dp))
                Icon(Icons.AutoMirrored.Filled.ArrowForward, null, modifier = Modifier.size(18.dp), tint = JointoPurple)
            }
        }
    }
}
