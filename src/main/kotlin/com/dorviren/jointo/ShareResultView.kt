/*
 * Shows a finished share link as a QR image beside its URL, copy and open buttons, and an optional
 * expiry date. Everything comes from the ApiShare passed in. The caller owns the copied flag and
 * the copy action, while the open button calls Shell.openUrl itself.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.ContentCopy
import com.dorviren.jointo.icons.filled.OpenInBrowser

/**
 * Holds no state of its own, so the copy button's look changes only when the caller passes a new
 * copied value.
 */
@Composable
fun ShareResult(s: ApiShare, copied: Boolean, onCopy: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // QR kodu paylaşım linkini taşır; link değişince yeniden üretilir.
    val qr = remember(s.url) { QrCode.image(s.url, 8) }
    Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(180.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .border(1.dp, cs.outline, RoundedCornerShape(16.dp)).padding(10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // A null image leaves the box as an empty white square with its border, and the rest
            // of the row still renders.
            qr?.let {
                // Nearest filtresi: QR pikselli (keskin) ölçeklenir, bulanıklaşmaz.
                Image(
                    it, null, Modifier.fillMaxSize(),
                    filterQuality = FilterQuality.None,
                )
            }
        }
        // The weight makes the text column fill the width left beside the fixed 180dp QR box, and
        // the URL ellipsis is measured against that width.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Text(tr("Bağlantın hazır"), color = JointoTealDeep,
                 fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            // The URL is only cut off on screen. The open handler still uses the full s.url.
            Text(s.url, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                 maxLines = 2, overflow = TextOverflow.Ellipsis)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                TonalButton(if (copied) tr("Kopyalandı") else tr("Kopyala"),
                            icon = if (copied) Icons.Default.Check else Icons.Default.ContentCopy, onClick = onCopy)
                // Keying the lambda on s keeps the same onClick instance across recompositions
                // until the share value changes.
                TonalButton(tr("Aç"), icon = Icons.Default.OpenInBrowser,
                            onClick = remember(s) { { Shell.openUrl(s.url) } })
            }
            // No expiry line is drawn when expiresAt is null.
            s.expiresAt?.let {
                Text(trf("%s tarihine kadar açık", shortDate(it)), color = cs.onSurfaceVariant, fontSize = 12.sp)
            }
        }
    }
}
