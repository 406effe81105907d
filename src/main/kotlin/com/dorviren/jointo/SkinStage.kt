/*
 * Draws the skin editor's preview stage as a rounded gradient box. Until the skin has a body, the
 * box shows a placeholder. After that it shows frames rendered for the selected motion, with a row
 * of motion chips under them. The motion choice lives only in remembered state inside this
 * composable. A change to either that choice or the skin's JSON produces a new cache key for
 * rememberFrames, which re-renders through Skins.previewProject and renderAll at size 560.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.automirrored.filled.DirectionsWalk
import com.dorviren.jointo.icons.filled.AddPhotoAlternate
import com.dorviren.jointo.icons.filled.SelfImprovement
import com.dorviren.jointo.icons.filled.WavingHand

// Skin stage: keeps the chosen motion, renders the preview frames for the
// current skin, and lays out the placeholder, the frames and the motion picker.
@Composable
fun SkinStage(edit: SkinEdit, modifier: Modifier) {
    val cs = MaterialTheme.colorScheme
    // Holds the chosen motion, starting at WALK. Because it is remembered and not hoisted, it
    // resets if the stage leaves composition.
    val motion = remember { mutableStateOf(Motion.WALK) }
    val skin = edit.skin
    // The preview, frames and motion chips appear once the skin has a torso or a head part, the
    // test SkinActions counts a skin ready by. Until then the placeholder is shown.
    val hasBody = skin.parts.any { it.slot == "torso" || it.slot == "head" }
    // The key joins the skin JSON, the motion and the size, so any part edit or motion switch
    // forces a fresh render. For example, picking WAVE after WALK changes the key's ending from
    // ":WALK:560" to ":WAVE:560".
    val frames = if (!hasBody) null else rememberFrames(
        "skin:${skin.toJson()}:${motion.value}:560",
        {
            // Any exception thrown while building the preview project or rendering becomes an
            // empty list, so stageFrames gets no frames instead of the composable failing.
            runCatching { renderAll(Skins.previewProject(skin, motion.value), 560) }
                .getOrElse { emptyList() }
        },
    )
    // The clip comes before the background so the gradient follows the 28dp rounded corners.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(28.dp))
            .background(Brush.verticalGradient(listOf(Color(0xFFFBF7F1), Color(0xFFEDE6FA)))),
        contentAlignment = Alignment.TopStart,
    ) {
        // The placeholder is centred in the box, and its strings go through tr for display.
        if (!hasBody) {
            Column(
                Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    Icons.Default.AddPhotoAlternate,
                    contentDescription = null,
                    modifier = Modifier.size(42.dp),
                    tint = JointoPurple,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    tr("Parça görsellerini sağdaki yuvalara bırak"),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(
                    tr("Kafa ve gövde yeter; tek kol / bacak görseli iki yana aynalanır."),
                    color = cs.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
        } else {
            // The bottom padding reserves room so the frames do not sit under the chip row drawn
            // at the box's bottom centre.
            BoxWithConstraints(Modifier.fillMaxSize().padding(bottom = 44.dp)) {
                // This branch runs only when hasBody is true, which is the same condition under
                // which frames was given a non-null value, so the non-null assertion holds.
                stageFrames(frames = frames!!)
            }
        }

        // Motion picker chips
        if (hasBody) {
            Row(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each pair binds a Motion to its icon, and the list order sets the chips'
                // left-to-right order.
                listOf(
                    Motion.IDLE to Icons.Default.SelfImprovement,
                    Motion.WALK to Icons.AutoMirrored.Filled.DirectionsWalk,
                    Motion.WAVE to Icons.Default.WavingHand,
                ).forEach { (m, ic) ->
                    val selected = motion.value == m
                    // The selected chip gets an opaque surface and a purple ring. The others get a
                    // translucent surface and a transparent 2dp border, so every chip keeps the
                    // same size. The click lambda is remembered per motion ordinal, so it stays
                    // the same object across recompositions.
                    val chipModifier = Modifier
                        .size(width = 40.dp, height = 36.dp)
                        .clip(CircleShape)
                        .background(if (selected) cs.surface else cs.surface.copy(alpha = 0.55f))
                        .border(
                            2.dp,
                            if (selected) JointoPurple else Color.Transparent,
                            CircleShape,
                        )
                        .clickable(onClick = remember(m.ordinal) { { motion.value = m } })
                    Box(chipModifier, contentAlignment = Alignment.Center) {
                        // The chip carries no text, so m.label serves as the icon's accessibility
                        // description.
                        Icon(
                            ic,
                            contentDescription = m.label,
                            modifier = Modifier.size(20.dp),
                            tint = if (selected) JointoPurple else cs.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}
