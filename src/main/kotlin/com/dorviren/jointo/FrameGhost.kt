/*
 * Draws a floating preview of the frames being dragged, following the pointer. The pointer
 * position arrives in window space, and toRoot makes it local to the root layout before it places
 * the preview. FrameGhost draws nothing unless the drag carries reorder data. Otherwise it takes
 * its size from the reorder's pixel dimensions, draws the frame thumbnails through ghostCanvas,
 * and lays a border and badges on top. The overTrash flag changes their colors, icons and motion.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Pencere koordinatını kök düzenin yerel koordinatına çevirir; kök yoksa ya da bağlı değilse olduğu gibi döner. */
fun toRoot(root: LayoutCoordinates?, point: Offset): Offset =
    if (root != null && root.isAttached) root.windowToLocal(point) else point

/** Sürüklenen karelerin önizlemesi; çöp üzerindeyken kırmızı rozet ve kenarlıkla gösterilir. */
@Composable
fun FrameGhost(state: EditorState, drag: FrameDragUi, thumbs: ThumbCache, root: () -> LayoutCoordinates?) {
    // With no reorder data the composable returns before emitting anything, so no preview appears.
    val ro = drag.reorder ?: return
    // ghostW and ghostH are pixels, and this factor converts them to dp for size and converts the
    // 8dp lift to pixels.
    val density = LocalDensity.current.density
    val overTrash = drag.overTrash
    // The outer layer scales everything by 1.07. Its alpha is 0.6 over the trash, 0.9 when
    // duplicating and 0.98 otherwise, with the trash case checked first.
    Box(
        Modifier
            .offset {
                // The pointer position is in window space; it is made local to the root so the
                // offset lines up.
                val p = toRoot(root(), drag.pointerWin)
                // Centers the preview on the pointer and lifts it 8dp; for ghost 200×120 px,
                // density 2 and pointer (500,300), the offset is (400, 224).
                IntOffset((p.x - ro.ghostW / 2).toInt(), (p.y - ro.ghostH / 2 - 8f * density).toInt())
            }
            .size((ro.ghostW / density).dp, (ro.ghostH / density).dp)
            .graphicsLayer { scaleX = 1.07f; scaleY = 1.07f; alpha = if (overTrash) 0.6f else if (ro.dup) 0.9f else 0.98f },
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Only the canvas shrinks to 66%, tilts and drops 40px, while the border and
                    // badges stay at full size.
                    if (overTrash) { rotationZ = -6f; scaleX = 0.66f; scaleY = 0.66f }
                    translationY = if (overTrash) 40f else 0f
                }
                .shadow(10.dp, RoundedCornerShape(9.dp))
                .clip(RoundedCornerShape(9.dp))
                .background(Color.White)
        ) {
            // The dragged frames' thumbnails, each as wide as its hold, tinted over the trash.
            ghostCanvas(state, thumbs, ro, density, overTrash)
        }
        // Mor kenarlık (çöpte danger).
        Box(Modifier.matchParentSize().border(2.dp, if (overTrash) Danger else JointoPurple, RoundedCornerShape(9.dp)))
        // Sayı rozeti.
        if (ro.frames.size > 1)
            // The count badge shows only for more than one frame and overhangs the top-end corner
            // by 8dp.
            Text(ro.frames.size.toString(), Modifier.align(Alignment.TopEnd).offset(8.dp, (-8).dp).size(22.dp)
                .clip(CircleShape).background(if (overTrash) Danger else JointoPurple).wrapContentSize(Alignment.Center),
                color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        // Çoğaltma rozeti.
        if (ro.dup && !overTrash)
            // The duplicate badge is hidden over the trash because the delete badge takes the same
            // top-start spot.
            Box(Modifier.align(Alignment.TopStart).offset((-8).dp, (-8).dp).size(22.dp).clip(CircleShape)
                .background(JointoTeal), contentAlignment = Alignment.Center) {
                Icon(Icons.Default.Add, tr("Çoğalt"), Modifier.size(15.dp), tint = Color.White)
            }
        if (overTrash)
            // Shows a delete icon in place of the duplicate badge while the preview is over the
            // trash.
            Box(Modifier.align(Alignment.TopStart).offset((-8).dp, (-8).dp).size(22.dp).clip(CircleShape)
                .background(Danger), contentAlignment = Alignment.Center) {
                Icon(Icons.Default.Delete, tr("Sil"), Modifier.size(14.dp), tint = Color.White)
            }
    }
}
