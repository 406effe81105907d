/*
 * Renders the brand kit screen as one scrolling column built from the current BrandKit.kit
 * snapshot. The logo path is turned into an image asynchronously. The colour, logo and font
 * sections each get the parts of the kit they need, and palettes and templates sections follow. A
 * remembered picking flag is shared between the colour section and a ColorSheet overlay drawn
 * after the column, so the sheet appears whenever the flag is true and clears it on close.
 */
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
    // Remembered so the sheet's open state survives recomposition; the colour section receives
    // this same holder rather than a copy of its value.
    val picking = remember { mutableStateOf(false) }
    // The logo file is decoded off the main thread and refreshed whenever the path changes.
    val logo = produceState<ImageBitmap?>(null, kit.logo) {
        // A null logo path yields a null image without switching to the IO dispatcher; a new path
        // restarts this producer because kit.logo is its key.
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
        // The tree's brand kit parts: colour swatches, logo, font chips.
        Section(tr("Marka renkleri"), trf("%d / %d", kit.colors.size, BrandKit.MAX_COLORS)) { BrandKitColors(kit, picking) }
        Section(tr("Logo"), null) { brandKitLogo(logo, kit, acts) }
        Section(tr("Yazı tipi"), null) { BrandKitFont(kit) }
        // The palettes section receives only the toast callback, while the templates section below
        // gets the full action set.
        BrandPalettesSection(acts.toast)
        BrandTemplatesSection(acts)

        HText(
            if (Cloud.user != null) tr("Renkler ve yazı tipi hesabınla eşitlenir; diğer bilgisayarlarında da görünür.")
            else tr("Giriş yaparsan renkler ve yazı tipi diğer bilgisayarlarına da gelir."),
            fontSize = 12.sp, color = HomeColors.muted, maxLines = 2,
        )
    }

    if (picking.value) {
        // Every opening starts from the same fixed colour, and each picked value is handed to
        // BrandKit.addColor; the counter above shows kit.colors.size out of MAX_COLORS.
        ColorSheet(
            initialColor = 0xFF6C4DF5.toInt(),
            onPick = { BrandKit.addColor(it) },
            onClose = { picking.value = false },
        )
    }
}
