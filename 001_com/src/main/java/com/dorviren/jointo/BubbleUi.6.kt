package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.AutoFixHigh
import com.dorviren.jointo.icons.filled.ChatBubble
import com.dorviren.jointo.icons.filled.TextFields

/** Balon + metin ayarları — standart Jointo stüdyo panelleriyle. */
@Composable
fun BubbleInspector(state: EditorState, ui: DeskUi, pickColor: (Int, (Int) -> Unit) -> Unit) {
    // Reading tick makes this panel recompose whenever the editor state changes.
    val tick = state.tick; val e = state.selectedText ?: return
    val cs = MaterialTheme.colorScheme
    val lay = Bubbles.layout(e, state.project)
    // This factor is the shorter canvas side over 1000. For example, 1080×1920 gives 1.08, and
    // 1000×1000 gives 1.
    val scale = state.project.width.coerceAtMost(state.project.height) / 1000f
    StudioSection(ui, tr("Hazır stiller"), Icons.Default.AutoFixHigh, JointoPink) {
        val packs = BubblePacks.forLang(LangManager.state.value.code.serial)
        Text(tr("Dile göre öneriler"), fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        StudioChipRow(scrollable = true) {
            packs.forEach { p ->
                StudioChip(null, p.name, { applyPackToSelectedText(state, p) })
            }
        }
        Text(tr("Favoriler"), fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Favorite ids are resolved against the current language's flat list. Ids not found there
        // are dropped, and the stored order is kept.
        val favs = state.project.favoriteBubblePresetIds.mapNotNull { id -> BubblePacks.flat(LangManager.state.value.code.serial).find { it.id == id } }
        if (favs.isEmpty()) Text(tr("Henüz yok — paketlerden işaretle."), fontSize = 9.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        else StudioChipRow(scrollable = true) {
            favs.forEach { p ->
                StudioChip(null, p.name, { applyPackToSelectedText(state, p) })
            }
        }
    }
    StudioSection(
        ui, tr("Balon"), Icons.Default.ChatBubble, JointoPurple, e.bubble.label,
    ) {
        val colors = MaterialTheme.colorScheme
        StudioSelect(
            e.bubble,
            BubbleStyle.entries,
            { bubbleItemLabel(it) },
            "Balon",
        ) { v ->
            state.updateBubble { it.bubble = v }
            // Changing the bubble style resets the tail to that style's default, then bumps the
            // preset id.
            state.selectedText?.bubbleTail = Bubbles.defaultTail(v)
            state.bumpBubblePresetId()
        }
        StudioChipRow {
            listOf("Köşeli", "Büyük").forEach { l ->
                StudioChip(null, l, {
                    // The chip label is passed as the preset name. Padding is read back from the
                    // layout and never goes below 4.
                    Bubbles.nudgePreset(lay, l); state.selectedText?.bubblePad =
                        lay.bubblePadDp.coerceAtLeast(4f)
                }, active = e.bubblePreset == l)
            }
        }
        // The scale is edited as a percent and stored as a fraction, so 50 is stored as 0.5.
        StudioNumberField(
            "Boyut (genişlik %$scale)",
            lay.bubbleScale * 100f,
            5f..160f,
            1,
        ) { state.selectedText?.bubbleScale = it / 100f }
        labeled("Renk") {
            StudioChipRow(scrollable = true) {
                listOf(
                    bubInk to "Siyah",
                    bubPaper to "Beyaz",
                    0xFFF8C8DC.toInt() to "Pembe",
                    0xFFB8E8FF.toInt() to "Mavi",
                    0xFF7DC4FF.toInt() to "Gök",
                ).forEach { (c, n) ->
                    val col = Color(c or (0xFF shl 24))
                    // Selection compares the raw int, so only an exact match with the stored color
                    // marks the chip.
                    val sel = lay.bubbleColor == c
                    Row(
                        Modifier.padding(end = 6.dp)
                            .clip(CircleShape)
                            .background(
                                if (sel) col.copy(alpha = .25f) else colors.surfaceVariant,
                            )
                            .border(
                                if (sel) 2.dp else 1.dp,
                                if (sel) col else colors.outline,
                                CircleShape,
                            )
                            .clickable { state.selectedText?.bubbleColor = c }
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Box(
                            Modifier.size(12.dp)
                                .clip(CircleShape)
                                .background(col)
                                .border(1.dp, colors.outlineVariant, CircleShape),
                        )
                        Text(
                            n,
                            fontSize = 9.sp,
                            color = if (sel) colors.primary else colors.onSurface,
                        )
                    }
                }
                Box(
                    Modifier.size(32.dp)
                        .background(lay.bubbleColor.let { c -> Color(c) })
                        .border(2.dp, colors.outline, RoundedCornerShape(6.dp))
                        .clickable {
                            // The picker opens on the current bubble color.
                            pickColor(lay.bubbleColor) {
                                state.selectedText?.bubbleColor = it
                                // A custom color also leaves aurora mode, the same as the gem
                                // swatches below.
                                state.selectedText?.bubbleUseAurora = false
                            }
                        }, contentAlignment = Alignment.Center,
                ) { Icon(Icons.Default.Palette, null, tint = colors.primary, modifier = Modifier.size(14.dp)) }
                listOf("Gün batımı", "Okyanus", "Orman", "Nebula", "Altın").forEach { n ->
                    StudioChip(null, n, {
                        state.selectedText?.bubbleUseAurora = true
                        // Aurora picks are stored as "aurora:" plus the chip label. This sets the
                        // flag, the key and a new preset id in that order.
                        state.selectedText?.bubblePreset = "aurora:$n"
                        state.bumpBubblePresetId()
                    }, active = lay.bubbleUseAurora)
                }
            }
        }
        labeled("Özel renk") {
            StudioChipRow(scrollable = true) {
                listOf(
                    "Yakut" to 0xFFC0392B.toInt(),
                    "Safir" to 0xFF2E74B5.toInt(),
                    "Zümrüt" to 0xFF2E7D52.toInt(),
                    "Altın" to 0xFFB8860B.toInt(),
                    "Mor" to 0xFF6A1B9A.toInt(),
                    "Gece mavisi" to 0xFF1A237E.toInt(),
                    "Kor" to 0xFFE65100.toInt(),
                    "Gül" to 0xFFAD1457.toInt(),
                    "Su" to 0xFF00695C.toInt(),
                    "Antrasit" to 0xFF37474F.toInt(),
                ).forEach { (n, c) ->
                    val active = !lay.bubbleUseAurora && lay.bubbleColor == c
                    Box(
                        Modifier.size(22.dp)
                            .clip(CircleShape)
                            .background(Color(c))
                            .border(
                                if (active) 2.5.dp else 1.5.dp,
                                if (active) Color.White else colors.outlineVariant,
                                CircleShape,
                            )
                            .clickable {
                                state.selectedText?.bubbleColor = c
                                // Clearing the aurora flag is required for the active ring here,
                                // because active also demands !bubbleUseAurora.
                                state.selectedText?.bubbleUseAurora = false
                                // Gem picks are stored as "gem:" plus the lowercased chip name, so
                                // renaming a chip changes the stored preset key.
                                state.selectedText?.bubblePreset = "gem:${n.lowercase()}"
                                state.bumpBubblePresetId()
                            },
                    )
                }
            }
        }
        StudioSelect(
            e.bubble,
            BubbleStyle.entries,
            { bubbleItemLabel(it) },
            "Şekil",
        ) { state.updateBubble { l -> l.bubble = it } }
        StudioSelect(
            e.tail,
            TailStyle.entries,
            { tailItemLabel(it) },
            "Kuyruk",
        ) { state.updateBubble { l -> l.tail = it } }
        StudioSelect(
            e.tailWidth,
            TailWidth.entries,
            { tailWidthItemLabel(it) },
            "Kuyruk genişliği",
        ) { state.updateBubble { l -> l.tailWidth = it } }
        StudioSelect(
            e.tailCurl,
            TailCurl.entries,
            { tailCurlItemLabel(it) },
            "Kuyruk eğri",
        ) { state.updateBubble { l -> l.tailCurl = it } }
        labeled("Bağlantı") {
            StudioIconToggle(
                gi("inward"),
                "İçeride",
                lay.bubbleAttachInside,
            ) { state.updateBubble { l -> l.bubbleAttachInside = true } }
            StudioIconToggle(
                gi("outward"),
                "Dışarıda",
                !lay.bubbleAttachInside,
            ) { state.updateBubble { l -> l.bubbleAttachInside = false } }
        }
        StudioNumberField(
            "Dolgu / Radius",
            lay.bubblePadDp,
            2f..48f,
            1,
        ) { state.updateBubble { l -> l.bubblePad = it } }
        StudioNumberField(
            "Konum X (%)",
            lay.bubbleOffX * 100f,
            -50f..150f,
            1,
        ) {
            // The offset is stored in pixels relative to DEF_X of the width, so entering DEF_X ×
            // 100 stores 0. With a width of 1000, each percent above that adds 10 px.
            val lx = (it / 100f - DEF_X) * state.project.width
            state.updateBubble { l -> l.bubbleOffX = lx }
        }
        StudioNumberField(
            "Konum Y (%)",
            lay.bubbleOffY * 100f,
            -50f..150f,
            1,
        ) {
            // The y offset is relative to DEF_Y of the height, in pixels, and mirrors the x field
            // above.
            val ly = (it / 100f - DEF_Y) * state.project.height
            state.updateBubble { l -> l.bubbleOffY = ly }
        }
        // The field shows pixels divided by the canvas factor, so 54 px at 1.08 shows 50. The
        // edited number is written to tailLen as-is, without that factor.
        StudioNumberField(
            "Kuyruk boyu",
            lay.tailLenPx / scale,
            -40f..80f,
            1,
        ) { state.updateBubble { l -> l.tailLen = it } }
        StudioNumberField(
            "Kuyruk açısı",
            lay.tailAngleDeg,
            -60f..60f,
            1,
        ) { state.updateBubble { l -> l.tailAngle = it } }
        StudioNumberField(
            "Yumuşaklık üst",
            lay.bubbleRadTlDp,
            0f..30f,
            1,
        ) {
            // One field drives all four corner radii, while the displayed value is only the
            // top-left one.
            state.updateBubble { l ->
                l.bubbleRadTl = it
                l.bubbleRadTr = it
                l.bubbleRadBl = it
                l.bubbleRadBr = it
            }
        }
        labeled("Dekor balonlar") {
            StudioChipRow {
                listOf(
                    "Patlama",
                    "Kalp",
                    "Kar tanesi",
                    "Yıldız yağmuru",
                    "Gölge",
                    "Yok",
                ).forEach { n ->
                    StudioChip(null, n, {
                        state.updateBubble { l ->
                            if (n == "Yok") {
                                // "Yok" turns decoration off, zeroes the count and sets the style
                                // to "none".
                                l.bubbleDecoStyle = "none"; l.bubbleDecoCount=0; l.bubbleDeco=false
                            } else {
                                // "Patlama" uses 14 decoration bubbles, and every other choice
                                // uses 8.
                                l.bubbleDeco=true; l.bubbleDecoCount=if(n=="Patlama")14 else 8
                            }
                        }
                    })
                }
            }
            // The outline counts as on whenever the width is above 0. Toggling writes either 2 or
            // 0.
            StudioToggle("Kenarlık", lay.bubbleTextOutline>0f) {
                state.updateBubble { l -> l.bubbleTextOutline = if (it) 2f else 0f }
            }
        }
        labeled("Gölge") {
            StudioNumberField(
                "XY",
                lay.bubbleShadowDx,
                -40f..40f,
                1,
            ) {
                // One value sets both offsets, so the shadow always moves diagonally; for example,
                // 6 gives (6, 6).
                state.updateBubble { l ->
                    l.bubbleShadowDx = it; l.bubbleShadowDy = it
                }
            }
            StudioNumberField(
                "Blur",
                lay.bubbleShadowBlur,
                0f..40f,
                1,
            ) {
                state.updateBubble { l ->
                    l.bubbleShadowColor = if (lay.bubbleShadowColor == 0) bubShadow else lay.bubbleShadowColor
                    l.bubbleShadowBlur = it
                }
            }
        }
    }
    StudioSection(
        ui, tr("Metin"), Icons.Default.TextFields, JointoTeal, e.font.label,
    ) {
        StudioSelect(e.font, FontId.entries, { it.label }, "Yazı tipi") {
            state.updateText { t -> t.font = it }
        }
        StudioChipRow(scrollable = true) { LANGS.forEach { c -> StudioChip(null, LangManager.flags[c] +" "+ LangManager.names[c], {
            state.updateText { t -> t.font = Fonts.findByLang(c) }
        }, active=LangManager.flags[c]?.let { e.font.label.contains(it) } == true) }
        }
        labeled("Renk") {
            StudioChipRow(scrollable = true) {
                listOf(
                    bubInk to "Siyah",
                    bubPaper to "Beyaz",
                    0xFFFFD700.toInt() to "Altın",
                    0xFFC0392B.toInt() to "Yakut",
                ).forEach { (c, n) ->
                    StudioChip(null, n, { state.updateText { x -> x.color = c } }, active = e.color == c)
                }
                Box(
                    Modifier.size(32.dp).background(Color(e.color)).border(2.dp, cs.outline, RoundedCornerShape(8.dp))
                        .clickable { pickColor(e.color) { state.updateText { t -> t.color = it } } },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Default.Palette, null, tint = cs.primary, modifier = Modifier.size(14.dp)) }
            }
        }
        // As with the bubble size, the text scale is shown in percent and stored as a fraction.
        StudioNumberField(
            "Boyut (%)",
            lay.textScale * 100f,
            25f..240f,
            1,
        ) { state.updateText { t -> t.scale = it / 100f } }
        // The new value is the negation of e.bold from this composition, not of the value inside
        // the lambda.
        labeled("Kalın") { StudioIconToggle(gi("bold"), "Kalın", e.bold) { state.updateText { t -> t.bold = !e.bold } } }
        labeled("İtalik") { StudioIconToggle(gi("italic"), "İtalik", e.italic) { state.updateText { t -> t.italic = !e.italic } } }
        StudioSelect(e.anim, TextAnim.entries, { it.label }, "Animasyon") {
            // Each animation pick draws a fresh length from 10 to 24 inclusive, even when the same
            // animation is chosen again.
            state.updateText { t -> t.anim = it; t.animLen = (10..24).random() }
        }
        StudioSelect(e.vAlign, VAlign.entries, { it.label }, "Dikey") {
            state.updateText { t -> t.vAlign = it }
        }
        StudioSelect(e.hAlign, HAlign.entries, { it.label }, "Yatay") {
            state.updateText { t -> t.hAlign = it }
        }
        StudioSelect(e.rot, RotMode.entries, { it.label }, "Döndürme") {
            state.updateText { t -> t.rot = it }
        }
        StudioNumberField(
            "Konum (%)",
            lay.fontCenterX * 100f,
            -50f..150f,
            1,
        ) {
            // The text x is a pixel offset from the canvas centre. For example, 75% on a 1080-wide
            // project gives (0.75 − 0.5) × 1080 = 270.
            val lx = (it / 100f - 0.5f) * state.project.width
            state.updateText {t ->t.x = lx }
        }
        StudioNumberField(
            "Konum Y (%)",
            lay.fontCenterY * 100f,
            -50f..150f,
            1,
        ) {
            // This works like x, but on the height. For example, 25% on a 1920-high project gives
            // (0.25 − 0.5) × 1920 = −480.
            val ly = (it / 100f - 0.5f) * state.project.height
            state.updateText { t -> t.y = ly }
        }
        if (e.rot != RotMode.NONE) StudioNumberField(
            "Döndürme açısı",
            Math.toDegrees(e.angle.toDouble()).toFloat(),
            -90f..90f,
            1,
        ) { deg -> state.updateText { t -> t.angle = Math.toRadians(deg.toDouble()).toFloat() } }
    }
}
