/*
 * Shows the signature sheet, a bottom sheet with four tabs that each build a signature element and
 * hand it to DocSign.add: freehand drawing, a typed name in a chosen hand font, an imported image,
 * or a saved signature. The ink colour picked in the header row is shared state that all three
 * creation tabs read when they build their element. Every successful insert sets st.sheet to null
 * before calling DocSign.add, while failures leave the sheet open. The saved tab re-reads
 * DocSign.saved() on each recomposition and bumps a counter after a delete so the list refreshes.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun SignatureSheet(st: DocEditorState) {
    // The tab index follows the chip order below (0 draw, 1 type, 2 image, 3 saved), so the sheet
    // opens on the saved list when any saved signature exists and on the drawing pad otherwise.
    var tab by remember { mutableIntStateOf(if (DocSign.saved().isNotEmpty()) 3 else 0) }
    // Holds a raw value from DocSign.INKS that is wrapped with Color(...) wherever it is drawn, so
    // changing it also recolours strokes and previews already on screen.
    var color by remember { mutableStateOf(DocSign.INKS[0]) }
    // Its value is never used; reading it at the saved tab and incrementing it after a delete
    // makes that branch recompose and call DocSign.saved() again.
    var rev by remember { mutableIntStateOf(0) }
    JSheet(
        td("İmza"),
        td("Çizin, yazın ya da görselini yükleyin; kayıtlı imzalarınızı tek tıkla ekleyin"),
        {
            // Dismissing the sheet clears both st.sheet and st.signAt.
            st.sheet = null
            st.signAt = null
        },
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            listOf(
                td("Çiz"),
                td("Yaz"),
                td("Görsel yükle"),
                td("Kayıtlı"),
            ).forEachIndexed { i, s ->
                Chip(s, tab == i) {
                    tab = i
                }
            }
            Spacer(Modifier.weight(1f))
            Text(
                td("Mürekkep"),
                color = DocUi.muted,
                fontSize = 12.sp,
            )
            // Each ink swatch compares its own value with the current colour to draw a thicker,
            // highlighted border on the selected one.
            DocSign.INKS.forEach { c ->
                Box(
                    Modifier.size(24.dp).clip(CircleShape).background(Color(c))
                        .border(
                            if (color == c) 3.dp else 1.dp,
                            if (color == c) DocUi.sel else DocUi.line,
                            CircleShape,
                        )
                        .clickable { color = c },
                )
            }
        }
        // Any index outside 0 to 2 falls through to the saved list.
        when (tab) {
            0 -> {
                // Completed strokes and the in-progress stroke are remembered inside this branch,
                // so they are forgotten when the user switches to another tab and the branch
                // leaves composition.
                val strokes = remember { mutableStateListOf<List<Offset>>() }
                var cur by remember { mutableStateOf<List<Offset>>(emptyList()) }
                Box(
                    Modifier.fillMaxWidth().height(210.dp).clip(RoundedCornerShape(12.dp))
                        .background(Color.White).border(1.dp, DocUi.line, RoundedCornerShape(12.dp))
                        .pointerInput(Unit) {
                            // Each drag gesture becomes one stroke.
                            detectDragGestures(
                                onDragStart = { cur = listOf(it) },
                                onDragEnd = {
                                    strokes.add(cur)
                                    cur = emptyList()
                                },
                            ) { change, _ ->
                                change.consume()
                                // A new list is built for each drag event rather than mutating the
                                // old one, so the state change triggers a redraw while the finger
                                // moves.
                                cur = cur + change.position
                            }
                        },
                    contentAlignment = Alignment.TopStart,
                ) {
                    Canvas(Modifier.fillMaxSize()) {
                        // Draws a guide baseline 44 px above the bottom edge and inset 24 px from
                        // each side, in canvas pixels.
                        drawLine(
                            DocUi.line,
                            Offset(24f, size.height - 44f),
                            Offset(size.width - 24f, size.height - 44f),
                            strokeWidth = 1.2f,
                        )
                        (strokes + listOf(cur)).forEach { pts ->
                            if (pts.size > 1) {
                                // Only strokes with at least two points reach this code, so a
                                // stroke holding just its start point is kept in strokes but never
                                // painted.
                                val path = Path().apply {
                                    moveTo(pts[0].x, pts[0].y)
                                    pts.drop(1).forEach { lineTo(it.x, it.y) }
                                }
                                // The live colour is read on every draw, so all strokes, finished
                                // or not, use the currently selected ink.
                                drawPath(
                                    path,
                                    Color(color),
                                    style = Stroke(
                                        3.4f,
                                        cap = StrokeCap.Round,
                                        join = StrokeJoin.Round,
                                    ),
                                )
                            }
                        }
                    }
                    // The hint is hidden as soon as a drag starts, because cur is non-empty before
                    // the first stroke is completed.
                    if (strokes.isEmpty() && cur.isEmpty()) {
                        Text(
                            td("Buraya imzanızı çizin"),
                            modifier = Modifier.align(Alignment.Center),
                            color = DocUi.muted,
                            fontSize = 13.sp,
                        )
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only completed strokes are cleared; a stroke still being dragged stays in
                    // cur.
                    Chip(td("Temizle"), false) {
                        strokes.clear()
                    }
                    Spacer(Modifier.weight(1f))
                    // Stays disabled until at least one drag has ended, because a stroke is added
                    // to strokes only in onDragEnd.
                    GradientButton(
                        td("Belgeye ekle"),
                        enabled = strokes.isNotEmpty(),
                        height = 38.dp,
                    ) {
                        // When DocSign.drawn returns null, nothing is inserted and the sheet stays
                        // open with the strokes intact.
                        DocSign.drawn(strokes, color)?.let {
                            st.sheet = null
                            DocSign.add(st, it)
                        }
                    }
                }
            }
            1 -> {
                // The name is prefilled from the business profile contact; a blank contact such as
                // "  " becomes an empty string so the placeholder shows.
                var name by remember {
                    mutableStateOf(
                        BusinessProfile.company().contact.ifBlank { "" },
                    )
                }
                // Defaults to the first hand font, which requires DocSign.hands() to be non-empty
                // because first() throws otherwise.
                var fam by remember { mutableStateOf(DocSign.hands().first()) }
                MiniField(
                    name,
                    { name = it },
                    Modifier.fillMaxWidth(),
                    td("Adınız"),
                    singleLine = true,
                )
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    DocSign.hands().forEach { f ->
                        val sel = fam == f
                        Row(
                            Modifier.fillMaxWidth().height(58.dp).clip(RoundedCornerShape(10.dp))
                                .background(if (sel) DocUi.sel.copy(alpha = 0.08f) else Color.White)
                                .border(
                                    if (sel) 2.dp else 1.dp,
                                    if (sel) DocUi.sel else DocUi.line,
                                    RoundedCornerShape(10.dp),
                                )
                                .clickable { fam = f }
                                .padding(horizontal = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Each row previews the current name (or a placeholder when blank) in
                            // that family's font and the selected ink, with the family label on
                            // the right.
                            Text(
                                name.ifBlank { td("Adınız Soyadınız") },
                                modifier = Modifier.weight(1f),
                                color = Color(color),
                                fontSize = 28.sp,
                                fontFamily = DocFontChoices.preview(f),
                                maxLines = 1,
                            )
                            Text(
                                DocFonts.label(f),
                                color = DocUi.muted,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
                // Enabled only for a non-blank name, so whitespace alone cannot be inserted.
                GradientButton(
                    td("Belgeye ekle"),
                    Modifier.fillMaxWidth(),
                    enabled = name.isNotBlank(),
                    height = 38.dp,
                ) {
                    st.sheet = null
                    // The typed element takes the name, the selected family and the ink value at
                    // the moment of the click.
                    DocSign.add(st, DocSign.typed(name, fam, color))
                }
            }
            2 -> {
                Text(
                    td(
                        "İmzanızın fotoğrafını ya da taramasını seçin: beyaz zemin otomatik " +
                            "saydamlaşır, mürekkep seçtiğiniz renge boyanır.",
                    ),
                    color = DocUi.muted,
                    fontSize = 12.sp,
                )
                GradientButton(
                    td("Görsel seç…"),
                    Modifier.fillMaxWidth(),
                    height = 38.dp,
                ) {
                    // A null result from the dialog skips the whole block, so nothing changes.
                    FileDialogs.open(td("İmza görseli"), FileDialogs.IMAGES)
                        ?.let { f ->
                            val el = DocSign.image(st.doc, f, color)
                            if (el == null) {
                                // On failure the sheet stays open and the error goes to
                                // st.message.
                                st.message = td("Görsel okunamadı")
                            } else {
                                st.sheet = null
                                DocSign.add(st, el)
                            }
                        }
                }
            }
            else -> {
                // rev.let ignores rev but reads it, which subscribes this branch to delete-driven
                // refreshes.
                val items = rev.let { DocSign.saved() }
                if (items.isEmpty()) {
                    Text(
                        td(
                            "Henüz kayıtlı imza yok: çizdiğiniz, yazdığınız ya da yüklediğiniz " +
                                "imzalar burada saklanır.",
                        ),
                        color = DocUi.muted,
                        fontSize = 12.sp,
                    )
                }
                items.forEachIndexed { i, o ->
                    val thumb = remember(o.toString()) {
                        runCatching {
                            val el = DocSign.element(o)
                            // The element is placed 2 units in from the corner of a page sized 4
                            // units larger; for example, a 40 by 15 element sits at (2, 2) on a 44
                            // by 19 page, leaving 2 units of space on every side.
                            el.at(2f, 2f, el.w, el.h)
                            val px = DocProject.blank(
                                "s",
                                DocPageSize.CUSTOM,
                                wMm = el.w + 4f,
                                hMm = el.h + 4f,
                            )
                            // The page margins are zeroed on this throwaway project, so the 2-unit
                            // inset above is the only spacing around the element.
                            px.margins = DocMargins(0f, 0f, 0f, 0f)
                            px.pages[0].elements += el
                            // Only the first laid-out page is rendered, at scale 3, and converted
                            // to a Compose bitmap.
                            DocRaster.render(px, DocLayout.layout(px)[0], 3f)
                                .toComposeImageBitmap()
                        }.getOrNull()
                    }
                    Row(
                        Modifier.fillMaxWidth().height(70.dp).clip(RoundedCornerShape(10.dp))
                            .background(Color.White)
                            .border(1.dp, DocUi.line, RoundedCornerShape(10.dp))
                            .clickable {
                                st.sheet = null
                                // A fresh element is built from the saved entry on every click, so
                                // repeated inserts do not share one element instance.
                                DocSign.add(st, DocSign.element(o), false)
                            }.padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier.weight(1f).height(56.dp),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            thumb?.let {
                                Image(
                                    it,
                                    null,
                                    modifier = Modifier.height(56.dp),
                                )
                            }
                        }
                        Text(
                            td("Ekle"),
                            modifier = Modifier.padding(horizontal = 10.dp),
                            color = DocUi.sel,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Box(
                            Modifier.size(30.dp).clip(CircleShape).clickable {
                                // Deletes by the position from forEachIndexed, then bumps rev so
                                // the list is re-read and the indexes match the remaining entries.
                                DocSign.delete(i)
                                rev += 1
                            },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Default.Delete,
                                td("Sil"),
                                modifier = Modifier.size(18.dp),
                                tint = DocUi.muted,
                            )
                        }
                    }
                }
            }
        }
    }
}
