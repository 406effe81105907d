/*
 * Holds five composable lambdas for collaboration controls, each built once and stored in a
 * private var with a read-only internal getter. Two are interactive: a labeled button whose click
 * sets CollabUi.startOpen, and a square toggle that reads and inverts CollabUi.commentsOpen. The
 * other three only render a tr-wrapped text. All shared state lives in CollabUi and
 * LocalTopBarCompact, not in this object.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.chatBubble
import com.dorviren.jointo.icons.filled.groups

internal object ComposableSingletonsCollabUi {

    // <editor-fold desc="private static" defaultstate="collapsed">
    private var collabButton: @Composable () -> Unit =
        @Composable {
            // The 38 dp height and 11 dp corner radius match the toggle box below. Clicking only
            // sets startOpen to true and never resets it here.
            Row(
                modifier = Modifier
                    .height(38.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(JointoPurple.copy(alpha = 0.10f))
                    .clickable { CollabUi.startOpen = true }
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.groups, null, modifier = Modifier.size(18.dp), tint = JointoPurple)
                // The label is hidden when the top bar is in compact mode
                if (!LocalTopBarCompact.current) {
                    // The spacer is inside the same branch as the label, so compact mode leaves no
                    // gap after the icon.
                    Spacer(Modifier.width(6.dp))
                    Text(
                        tr("Birlikte çalış"),
                        color = JointoPurple,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
            }
        }

    private var commentsToggle: @Composable () -> Unit =
        @Composable {
            // The background is chosen from commentsOpen while composing: 0.16 alpha purple when
            // true, transparent when false. Each click inverts the flag, so two clicks restore the
            // original state.
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(if (CollabUi.commentsOpen) JointoPurple.copy(alpha = 0.16f) else Color.Transparent)
                    .clickable { CollabUi.commentsOpen = !CollabUi.commentsOpen },
                contentAlignment = Alignment.Center,
            ) {
                // This icon gets a content description because the box shows no text.
                Icon(
                    Icons.Default.chatBubble,
                    contentDescription = tr("Yorumlar"),
                    modifier = Modifier.size(18.dp),
                    tint = JointoPurple,
                )
            }
        }

    private var assignHint: @Composable () -> Unit =
        @Composable {
            Text(tr("Seçili kare aralığını ata (sahne)"))
        }

    private var unassign: @Composable () -> Unit =
        @Composable {
            Text(tr("Atamayı kaldır"))
        }

    private var leaveSession: @Composable () -> Unit =
        @Composable {
            // Only this text sets a color (JointoDanger); the other two text lambdas use the
            // default color.
            Text(tr("Oturumdan çıkar"), color = JointoDanger)
        }
    // </editor-fold>

    // <editor-fold desc="internal singletons">
    internal val collabButtonLambda: @Composable () -> Unit
        get() = collabButton

    /**
     * Like the other getters, this returns the stored lambda rather than building a new one, so
     * repeated reads give the same object unless code inside this object reassigns the private
     * var.
     */
    internal val commentsToggleLambda: @Composable () -> Unit
        get() = commentsToggle

    internal val assignHintLambda: @Composable () -> Unit
        get() = assignHint

    internal val unassignLambda: @Composable () -> Unit
        get() = unassign

    internal val leaveSessionLambda: @Composable () -> Unit
        get() = leaveSession
    // </editor-fold>
}
