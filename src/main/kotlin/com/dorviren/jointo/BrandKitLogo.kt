/*
 * Shows a brand kit's logo in a framed square, with buttons that choose or clear it and a note
 * underneath. The drawn bitmap comes from logoState, but whether a logo exists is judged from
 * kit.logo, a file path. The two can disagree while the bitmap is still null. Choosing passes the
 * picked file to BrandKit.importLogo and saves the returned path with BrandKit.update. Removing
 * deletes the file and saves a null path.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.Image
import java.io.File

/** Logo preview of the brand kit with buttons to pick, replace or remove the logo. */
@Composable
internal fun brandKitLogo(logoState: State<ImageBitmap?>, kit: BrandKitData, acts: HomeActions) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(120.dp).clip(RoundedCornerShape(18.dp))
                .background(Brush.linearGradient(listOf(Color(0xFFF4F1FF), Color(0xFFFFF0F7))))
                .border(1.dp, HomeColors.cardLine, RoundedCornerShape(18.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Reading logoState.value here makes this Box recompose when a bitmap arrives; until
            // then a placeholder icon is drawn.
            val logo = logoState.value
            if (logo != null) Image(logo, tr("Logo"), Modifier.fillMaxSize().padding(10.dp), contentScale = ContentScale.Fit)
            else Icon(Icons.Default.Image, null, Modifier.size(40.dp), tint = HomeColors.muted2)
        }
        Spacer(Modifier.width(18.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The label follows kit.logo, not the bitmap, so a kit whose path is set but whose
            // image is not loaded still offers replacing.
            TonalButton(if (kit.logo == null) tr("Logo seç") else tr("Logoyu değiştir"), icon = Icons.Default.Image) {
                // A cancelled dialog yields null and leaves the kit untouched.
                val path = FileDialogs.open(tr("Logo seç"), FileDialogs.IMAGES) ?: return@TonalButton
                val logo = BrandKit.importLogo(path)
                // A null import result keeps the old kit and only shows a toast.
                if (logo != null) BrandKit.update(kit.copy(logo = logo))
                else acts.toast(tr("Görsel açılamadı"))
            }
            if (kit.logo != null) {
                TonalButton(tr("Kaldır"), icon = Icons.Default.Close) {
                    // runCatching swallows any error from the delete, so the kit is still updated
                    // below even when the file is missing or locked.
                    runCatching { File(kit.logo).delete() }
                    BrandKit.update(kit.copy(logo = null))
                }
            }
        }
    }
    // This note is emitted after the Row into the caller's layout, not inside it, and is cut off
    // after two lines.
    HText(tr("Logo yalnızca bu bilgisayarda saklanır; editörde Görsel ekle ile sahnene koyabilirsin."),
        Modifier.padding(top = 10.dp), 12.sp, color = HomeColors.muted, maxLines = 2)
}
