package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ═════════════════════════════════════════ Marka kiti sayfası ═══

private val PagePad = PaddingValues(horizontal = 28.dp, vertical = 24.dp)

@Composable
fun BrandKitPage(acts: HomeActions) {
    val kit = BrandKit.kit
    var picking by remember { mutableStateOf(false) }
    // The logo file is decoded off the main thread and refreshed whenever the path changes.
    val logo by produceState<ImageBitmap?>(null, kit.logo) {
        value = kit.logo?.let { p -> withContext(Dispatchers.IO) { loadLogo(p) } }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(PagePad),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        PageHead(
            tr("Marka kiti"),
            tr("Renklerin, logon ve yazı tipin: yeni projelerde ve yazı aracında paletin başında durur."),
        )

        Section(tr("Marka renkleri"), fmt("%d / %d", kit.colors.size, 8)) {
            // With colours present, each swatch takes an equal share of rowSize, so MAX_COLORS
            // swatches span the row. With none, the add button falls back to cSize.
            val sw = if (kit.colors.isEmpty()) cSize else rowSize / BrandKit.MAX_COLORS
            Row(
                Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, HomeColors.stroke, RoundedCornerShape(10.dp)),
            ) {
                // Removal is by position, so the index must match the order in kit.colors at the
                // moment of the click.
                kit.colors.forEachIndexed { i, argb ->
                    Box(Modifier.size(sw).background(Color(argb))
                        .border(1.dp, Color.Black.copy(0.07f))
                        .onRightClick { BrandKit.removeColor(i) })
                }
                // The add button reuses the swatch size so it lines up with the colour tiles in
                // the same bordered row.
                IconBtn(Icons.Default.Add, R.string.brand_add_color, { picking = true }, size = sw)
            }
            HText(tr("Sağ tık renge çıkardır."), fontSize = 12.sp, color = HomeColors.muted)
        }

        Section(tr("Logo"), null) {
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(HomeColors.card, RoundedCornerShape(10.dp))
                    .border(1.dp, HomeColors.stroke, RoundedCornerShape(10.dp))
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Box(
                    Modifier.size(68.dp).clip(RoundedCornerShape(10.dp)).background(HomeColors.cardLine),
                    contentAlignment = Alignment.Center,
                ) {
                    // The delegated state property cannot be smart-cast, so it is copied to a
                    // local before the null check.
                    val l = logo
                    if (l != null) Image(l, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                    else Icon(Icons.Default.BrokenImage, null, tint = HomeColors.muted, modifier = Modifier.size(24.dp))
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    HText(
                        if (kit.logo != null) tr("Başlıklarla birlikte çizilir") else tr("Logo yüklenmedi"),
                        fontSize = 13.5.sp, fontWeight = FontWeight.Medium,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CapsuleBtn(if (kit.logo != null) R.string.brand_replace_logo else R.string.brand_upload_logo) {
                            // A null from pickLogo, for example a cancelled dialog, leaves the
                            // current logo untouched.
                            acts.pickLogo()?.let { BrandKit.setLogo(it) }
                        }
                        if (kit.logo != null) CapsuleBtn(R.string.brand_logo_remove, outlined = true) { BrandKit.setLogo(null) }
                    }
                }
            }
        }

        Section(tr("Yazı tipi"), null) {
            var family by remember { mutableStateOf<String?>(null) }
            // Runs once while this section stays in composition. Until it finishes, family is null
            // and the sample falls back to the default font.
            LaunchedEffect(Unit) { family = bundledFontFamily() }
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(HomeColors.card, RoundedCornerShape(10.dp))
                    .border(1.dp, HomeColors.stroke, RoundedCornerShape(10.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    HText("Inter Variable", fontSize = 14.5.sp, fontWeight = FontWeight.Medium)
                    HText(tr("Varsayılan · OFL — uygulamaya göm\u00fcl\u00fc"),
                        fontSize = 12.sp, color = HomeColors.muted)
                }
                // Live sample rendered in the actual bundled face.
                Text(
                    "The quick brown fox",
                    fontFamily = family?.let { FontFamily(it) }, fontSize = 15.sp,
                    color = HomeColors.ink1, maxLines = 1,
                )
            }
            HText(
                tr("Başka font yüklenirken de sonuçlar bu yazı tipine döner; metin katmanı sistemdeki fontları kullanır."),
                fontSize = 12.sp, color = HomeColors.muted,
            )
        }

        BrandFontsSection()
        BrandPalettesSection(acts.toast)
        BrandTemplatesSection(acts)

        // The wording switches on whether Cloud.user is set, so it follows sign-in without further
        // wiring.
        HText(
            if (Cloud.user != null) tr("Renkler ve yazı tipi hesabınla eşitlenir; diğer bilgisayarlarında da görünür.")
            else tr("Giriş yaparsan renkler ve yazı tipi diğer bilgisayarlarına da gelir."),
            fontSize = 12.sp, color = HomeColors.muted, maxLines = 2,
        )
    }

    // The sheet is placed outside the scrolling Column so it is not laid out inside the page. It
    // stays open across picks until onClose clears the flag.
    if (picking) {
        ColorSheet(
            initialColor = 0xFF6C4DF5.toInt(),
            onPick = { BrandKit.addColor(it) },
            onClose = { picking = false },
        )
    }
}
