/*
 * Builds the vector icons for the pointer, eraser and lasso tools, each drawn in black on a 24×24
 * grid. Every icon is created on first read and reused after that. All of them go through the same
 * builder helper and share one brush.
 */
package com.dorviren.jointo

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

object ToolIcons {
    /**
     * The viewport matches the 24dp size, so one path unit is one dp. Changing either pair
     * rescales every icon.
     */
    private fun icon(name: String, block: ImageVector.Builder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply(block).build()

    /**
     * A single black brush shared by every fill and stroke below.
     */
    private val ink = SolidColor(Color.Black)

    /** Seçim oku — düz, kalem sapı yok. */
    val pointer: ImageVector by lazy {
        icon("JointoPointer") {
            // Arrow outline: it starts at the tip (5,2.5), runs down the left edge, then goes out
            // to the tail (12.2,21.6)–(14.9,20.4) and over to the right barb (18,14.1). close()
            // returns to the tip.
            path(fill = ink) {
                moveTo(5.0f, 2.5f)
                lineTo(5.0f, 19.5f)
                lineTo(9.3f, 15.4f)
                lineTo(12.2f, 21.6f)
                lineTo(14.9f, 20.4f)
                lineTo(12.1f, 14.3f)
                lineTo(18.0f, 14.1f)
                close()
            }
        }
    }

    /** Silgi — dolu uç, çerçeve ve taban çizgisi. */
    val eraser: ImageVector by lazy {
        icon("JointoEraser") {
            path(fill = ink) {
                moveTo(4.5f, 13.5f)
                lineTo(9.2f, 8.8f)
                lineTo(15.2f, 14.8f)
                lineTo(10.5f, 19.5f)
                close()
            }
            // This open stroke starts and ends at the filled tip's corners (9.2,8.8) and
            // (15.2,14.8), so the frame meets the solid part without a gap.
            path(stroke = ink, strokeLineWidth = 1.8f, strokeLineJoin = StrokeJoin.Round) {
                moveTo(9.2f, 8.8f)
                lineTo(15.0f, 3.0f)
                lineTo(21.0f, 9.0f)
                lineTo(15.2f, 14.8f)
            }
            path(stroke = ink, strokeLineWidth = 1.8f, strokeLineCap = StrokeCap.Round) {
                moveTo(12.0f, 21.0f)
                lineTo(20.0f, 21.0f)
            }
        }
    }

    /** Lasso — yatık oval + kuyruk + seçim noktası. */
    val lasso: ImageVector by lazy {
        icon("JointoLasso") {
            // Two half-arcs with radii 7.5×5 run from (5.5,8.5) to (20.5,8.5) and back. Together
            // they form a full ellipse centred at (13,8.5). A single arc cannot do this, because
            // an arc whose start and end points coincide draws nothing.
            path(stroke = ink, strokeLineWidth = 1.8f) {
                moveTo(5.5f, 8.5f)
                arcToRelative(7.5f, 5.0f, 0.0f, isMoreThanHalf = true, isPositiveArc = true, 15.0f, 0.0f)
                arcToRelative(7.5f, 5.0f, 0.0f, isMoreThanHalf = true, isPositiveArc = true, -15.0f, 0.0f)
                close()
            }
            path(stroke = ink, strokeLineWidth = 1.8f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
                moveTo(8.4f, 12.4f)
                curveTo(6.6f, 14.2f, 7.4f, 16.2f, 9.1f, 16.7f)
                curveTo(10.7f, 17.2f, 10.2f, 19.6f, 8.2f, 21.2f)
            }
            // The same two-arc method draws a filled dot of radius 1.5 centred at (8.5,12.6), next
            // to where the tail starts.
            path(fill = ink) {
                moveTo(10.0f, 12.6f)
                arcToRelative(1.5f, 1.5f, 0.0f, isMoreThanHalf = true, isPositiveArc = true, -3.0f, 0.0f)
                arcToRelative(1.5f, 1.5f, 0.0f, isMoreThanHalf = true, isPositiveArc = true, 3.0f, 0.0f)
                close()
            }
        }
    }
}
