/*
 * Builds two Compose pieces for brand colors: a settings section that manages the brand kit's
 * named palettes, and a compact picker that offers document and brand-palette colors to a caller.
 * In the section, palettes come from three sources: colors extracted from the logo or a chosen
 * image, a harmony generated from a base color, and presets, and each one goes to BrandKitB
 * through one local helper that also shows a toast. Extracted colors, the base color, the chosen
 * harmony and the sheet's visibility live in remembered state, so they last across recompositions
 * but not once the section leaves composition. The picker only reads data and reports taps through
 * its callback.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.icons.filled.Colorize
import com.dorviren.jointo.icons.filled.Image
import com.dorviren.jointo.icons.filled.Palette
import java.io.File

/** Yan yana renk kareleri; onPick verilirse her kare tıklanabilir. */
@Composable
private fun SwatchStrip(colors: List<Int>, height: Int = 28, onPick: ((Int) -> Unit)? = null) {
    // Clipping the Row rounds only the outer corners of the whole strip; the squares inside stay
    // square and sit edge to edge.
    Row(Modifier.clip(RoundedCornerShape(8.dp))) {
        colors.forEach { c ->
            val m = Modifier.size(height.dp).background(Color(c))
            // When onPick is null the square gets no click modifier, so it takes no taps and has
            // no ripple.
            Box(if (onPick != null) m.clickable { onPick(c) } else m)
        }
    }
}

@Composable
fun BrandPalettesSection(toast: (String) -> Unit) {
    val kit = BrandKitB.kit
    var extracted by remember { mutableStateOf(emptyList<Int>()) }
    // The hex literal is too large for Int and so is a Long, which is why it is converted with
    // toInt to get the ARGB Int that Color and the palette helpers use.
    var base by remember { mutableStateOf(0xFF6C4DF5.toInt()) }
    var harmony by remember { mutableStateOf(Harmony.COMPLEMENTARY) }
    var pickBase by remember { mutableStateOf(false) }

    // Every add path goes through this helper, so each one writes to BrandKitB and then shows the
    // same toast with the palette name.
    fun addPalette(name: String, colors: List<Int>) {
        BrandKitB.addPalette(name, colors)
        toast(trf("\u201c%s\u201d marka kitine eklendi", name))
    }

    // The header count puts the current number of palettes over a fixed 12.
    Section(tr("Renk paletleri"), fmt("%d / %d", kit.palettes.size, 12)) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            if (kit.palettes.isEmpty()) {
                HText(
                    tr("Hen\u00fcz marka paletin yok: g\u00f6rselden \u00e7\u0131kar, uyumlu palet \u00fcret ya da haz\u0131r bir palet ekle."),
                    fontSize = 12.sp,
                    color = HomeColors.muted,
                    maxLines = 2,
                )
            }
            // The remove button passes only the palette's name to BrandKitB.removePalette.
            kit.palettes.forEach { p ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    HText(p.name, Modifier.width(150.dp), 13.sp, FontWeight.SemiBold)
                    SwatchStrip(p.colors)
                    Spacer(Modifier.weight(1f))
                    Box(
                        Modifier
                            .size(26.dp)
                            .clip(RoundedCornerShape(13.dp))
                            .clickable { BrandKitB.removePalette(p.name) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Default.Close, tr("Kald\u0131r"), Modifier.size(14.dp), tint = HomeColors.ink2)
                    }
                }
            }

            HText(tr("G\u00f6rselden palet \u00e7\u0131kar"), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The logo button appears only when BrandKit has a logo; that value is used as a
                // file path.
                BrandKit.kit.logo?.let { logo ->
                    TonalButton(tr("Logodan \u00e7\u0131kar"), icon = Icons.Default.Colorize) {
                        // runCatching turns read or decode exceptions into null, so a missing
                        // file, a failed decode and an extraction that finds nothing all end in an
                        // empty list and the same error toast.
                        extracted = runCatching {
                            Bitmap.decode(File(logo).readBytes())?.let { Palettes.extract(it, 6) }
                        }.getOrNull() ?: emptyList()
                        if (extracted.isEmpty()) toast(tr("G\u00f6rsel a\u00e7\u0131lamad\u0131"))
                    }
                }
                TonalButton(tr("G\u00f6rsel se\u00e7\u2026"), icon = Icons.Default.Image) {
                    // A cancelled dialog returns null, so extracted keeps its previous colors and
                    // no toast appears.
                    FileDialogs.open(tr("G\u00f6rsel se\u00e7"), FileDialogs.IMAGES)?.let { f ->
                        extracted = runCatching {
                            Bitmap.decode(f.readBytes())?.let { Palettes.extract(it, 6) }
                        }.getOrNull() ?: emptyList()
                        if (extracted.isEmpty()) toast(tr("G\u00f6rsel a\u00e7\u0131lamad\u0131"))
                    }
                }
            }
            // The preview row and its two add buttons are only composed after a successful
            // extraction.
            if (extracted.isNotEmpty()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SwatchStrip(extracted, 34)
                    TonalButton(tr("Marka kitine ekle"), icon = Icons.Default.Add) {
                        addPalette(tr("G\u00f6rselden"), extracted)
                    }
                    // Existing brand colors come first, so extracted ones fill only the remaining
                    // slots: 5 existing plus 6 extracted with one shared color gives 10 distinct,
                    // and the last two extracted are cut.
                    TonalButton(tr("Marka renklerine ekle")) {
                        // Marka renklerine ekler; tekrarlar atılır, en fazla 8 renk kalır.
                        BrandKit.update(BrandKit.kit.copy((BrandKit.kit.colors + extracted).distinct().take(8)))
                    }
                }
            }

            HText(tr("Uyumlu palet \u00fcret"), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping the base square sets pickBase, which composes the ColorSheet at the end
                // of this function.
                Box(
                    Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(base))
                        .border(1.dp, HomeColors.cardLine, RoundedCornerShape(10.dp))
                        .clickable { pickBase = true },
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Only the chip equal to the current harmony is shown as selected; tapping
                    // another one replaces it.
                    Harmony.entries.forEach { h ->
                        JChip(h.label, harmony == h) { harmony = h }
                    }
                }
            }
            // gen is recomputed on every recomposition from base and harmony, so picking a new
            // base or chip updates the preview right away.
            val gen = Palettes.harmony(base, harmony)
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SwatchStrip(gen, 34)
                TonalButton(tr("Marka kitine ekle"), icon = Icons.Default.Add) {
                    // The saved palette is named after the harmony's label.
                    addPalette(harmony.label, gen)
                }
            }

            HText(tr("Haz\u0131r paletler"), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A tap on a preset card adds that preset at once, with no confirmation step.
                Palettes.presets.forEach { p ->
                    Column(
                        Modifier
                            .width(170.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .border(1.dp, HomeColors.cardLine, RoundedCornerShape(12.dp))
                            .clickable { addPalette(p.name, p.colors) }
                            .padding(8.dp),
                    ) {
                        SwatchStrip(p.colors, 30)
                        HText(p.name, Modifier.padding(top = 4.dp), 12.sp, FontWeight.SemiBold)
                    }
                }
            }
            HText(
                tr("Bir haz\u0131r palete t\u0131klay\u0131nca marka kitine eklenir; renk penceresinde ilk s\u0131rada g\u00f6r\u00fcn\u00fcr."),
                fontSize = 12.sp,
                color = HomeColors.muted,
                maxLines = 2,
            )
        }
    }

    // The second callback writes the picked color into base and the third clears pickBase, which
    // removes the sheet from composition.
    if (pickBase) {
        ColorSheet(base, { base = it }, { pickBase = false })
    }
}

/** Belge ve marka renk şeridi. */
@Composable
fun DocColorRows(onPick: (Int) -> Unit) {
    val cs = MaterialTheme.colorScheme
    // remember has no keys, so the document colors are gathered once when this enters composition
    // and are not refreshed if the project changes; a null editor passes a null project.
    val doc = remember { Palettes.documentColors(OpsHub.editor?.project, 16) }
    val pals = BrandKitB.kit.palettes
    // With no document colors and no brand palettes it returns before composing anything, so it
    // takes no space.
    if (doc.isEmpty() && pals.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        if (doc.isNotEmpty()) {
            Text(tr("Belgedeki renkler"), color = cs.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // Colors are split into rows of 8; with 11 colors the second row has 3 squares.
            doc.chunked(8).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { c ->
                        Box(
                            Modifier
                                .weight(1f)
                                .aspectRatio(1f)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color(c))
                                .border(1.dp, cs.outline, RoundedCornerShape(10.dp))
                                .clickable { onPick(c) },
                        )
                    }
                    // Spacers with the same weight fill the empty slots, so with 3 colors 5
                    // spacers are added and each square keeps one eighth of the width.
                    repeat(8 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        pals.forEach { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Palette, null, Modifier.size(14.dp), tint = cs.onSurfaceVariant)
                Text(
                    p.name,
                    Modifier.padding(start = 6.dp).width(110.dp),
                    color = cs.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                // Each brand palette is a single row of 26 dp squares with no wrapping, so a long
                // palette grows sideways.
                Row(Modifier.height(26.dp).clip(RoundedCornerShape(8.dp))) {
                    p.colors.forEach { c ->
                        Box(
                            Modifier.size(26.dp).background(Color(c)).clickable { onPick(c) },
                        )
                    }
                }
            }
        }
    }
}
