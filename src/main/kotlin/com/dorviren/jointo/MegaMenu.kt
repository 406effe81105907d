/*
 * Shows a popup below the measured bar with one column per HomeIntent entry, giving an overview of
 * what can be created. Each column has a header row, the same top-level actions the hub builds
 * through intentActions with their choices indented beneath, and then the intent's extra rows.
 * Every click calls onDismiss first. It then either runs a local action or passes a request string
 * to goHome, which clears the tab selection and stores the string in ShellBus.request. Requests
 * take the forms "nav:NAME", "hub:INTENT:id" and "hub:INTENT:id:k".
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.dorviren.jointo.icons.filled.ContentCut
import com.dorviren.jointo.icons.filled.GridView
import com.dorviren.jointo.icons.filled.MergeType
import com.dorviren.jointo.icons.filled.SpaceDashboard

/**
 * Bir sütunun ek satırı: `run` varsa çalışır, yoksa `request` goHome ile
 * ShellBus'a iletilir.
 */
private data class MegaExtra(
    val label: String,
    val icon: ImageVector,
    val request: String? = null,
    val run: (() -> Unit)? = null,
)

// NoopHub: yalnızca üst listeyi (intentActions ...id) okumak için — handler'lar
// doğrudan ShellBus'a request atar, hub verisi gerekmez.
private val NoopHub = HubActions(
    {}, {}, {}, {}, {}, {}, {}, {}, {},
    { _, _ -> },
    {},
    { _ -> },
    {}, {}, {}, {},
    { _ -> },
    { _ -> },
    {},
)

/**
 * The when covers each HomeIntent branch with no else, so adding an intent value requires a branch
 * here; EDU gets no extra rows.
 */
private fun extras(i: HomeIntent): List<MegaExtra> = when (i) {
    HomeIntent.ANIM -> listOf(
        MegaExtra(tr("Boş proje"), Icons.Filled.SpaceDashboard) { AppMenu.run(AppCmd.NEW) },
    )
    HomeIntent.VIDEO -> listOf(
        MegaExtra(tr("YouTube'a yükle"), Icons.Filled.SpaceDashboard, request = "fn:youtube"),
    )
    HomeIntent.DESIGN -> listOf(
        MegaExtra(tr("Tüm şablonlar"), Icons.Filled.SpaceDashboard, request = "nav:TEMPLATES"),
    )
    // The first two DOCS rows run their action directly without goHome, so the tab selection is
    // left as it is; only the third row goes through a request.
    HomeIntent.DOCS -> listOf(
        MegaExtra(td("Dosyaları birleştir"), Icons.Filled.MergeType) { PdfMerge.start() },
        MegaExtra(td("Sayfaları düzenle"), Icons.Filled.GridView) { DocQuick.organizePdf() },
        MegaExtra(td("PDF böl"), Icons.Filled.ContentCut, request = "nav:DOCS"),
    )
    HomeIntent.EDU -> emptyList()
}

/**
 * If AppMenu is not ready, the request is dropped silently and nothing is stored. Otherwise the
 * tab selection is cleared first and the request is posted after it.
 */
private fun goHome(request: String) {
    if (!AppMenu.ready) return
    Tabs.select(null)
    ShellBus.request = request
}

/**
 * The position is remembered with density and bar height as keys, so it is recomputed only when
 * one of them changes. All three values reach MegaPosition as whole pixels.
 */
@Composable
fun MegaMenu(onDismiss: () -> Unit) {
    val d = LocalDensity.current
    // Konum, LocalBar'dan gelen ölçülmüş çubuk yüksekliğine göre hesaplanır.
    val barH = LocalBar.current.bar
    val pos = remember(d, barH) {
        with(d) { MegaPosition(barH.roundToPx(), 6.dp.roundToPx(), 8.dp.roundToPx()) }
    }
    // focusable=true: dışarı tıklanınca onDismiss tetiklensin.
    Popup(pos, onDismiss, PopupProperties(focusable = true)) {
        // The shadow is applied before the clip so it is not cut off, and the border comes after
        // the background so it is drawn on top of the white. The 18dp padding is innermost and
        // only insets the content.
        Column(
            Modifier
                .width(1060.dp)
                .shadow(18.dp, RoundedCornerShape(16.dp))
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .border(1.dp, Color(0xFFE2E8F2), RoundedCornerShape(16.dp))
                .padding(18.dp),
        ) {
            Text(
                tr("Ne yaratmak istersin?"), color = HomeColors.ink,
                fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
            )
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Each column takes weight 1f, so every intent gets an equal share of the 1060dp
                // width, minus the 12dp gaps.
                HomeIntent.entries.forEach { i ->
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                            .background(i.bg.copy(alpha = 0.55f)).padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Row(
                            Modifier.clip(RoundedCornerShape(8.dp))
                                .clickable {
                                    // The header click navigates by the name of i.nav, not by the
                                    // intent's own name.
                                    onDismiss(); goHome("nav:${i.nav.name}")
                                }
                                .padding(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Image(
                                Res.image(i.img), null,
                                Modifier.size(34.dp), contentScale = ContentScale.Fit,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                i.title, color = i.accent, fontSize = 13.5.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                        }
                        Spacer(Modifier.height(4.dp))
                        // HUB ile aynı üst-seçenekler (intentActions) + altlarına
                        // girintili alt-seçenekler.
                        val actions = intentActions(i, NoopHub)
                        actions.forEach { a ->
                            MegaItem(a.label, a.icon, i.accent) {
                                onDismiss()
                                // The request uses the intent's enum name and the action id, for
                                // example "hub:DOCS:" followed by that id.
                                goHome("hub:${i.name}:${a.id}")
                            }
                            // k is the zero-based position in choices. The second choice of action
                            // id "x" under VIDEO therefore sends "hub:VIDEO:x:1".
                            a.choices.forEachIndexed { k, c ->
                                MegaItem(c.label, null, i.accent, sub = true) {
                                    onDismiss()
                                    goHome("hub:${i.name}:${a.id}:$k")
                                }
                            }
                        }
                        extras(i).forEach { e ->
                            MegaItem(e.label, e.icon, i.accent) {
                                onDismiss()
                                // run takes precedence over request. When both are null, the click
                                // only closes the popup.
                                when {
                                    // The smart cast on e.run works because it is a val of a
                                    // private class in this module.
                                    e.run != null -> e.run.invoke()
                                    e.request != null -> goHome(e.request)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Sub rows are shorter (26dp against 30dp), indented 30dp instead of 6dp, and use smaller, lighter
 * text. The caller passes a null icon for them.
 */
@Composable
private fun MegaItem(
    label: String,
    icon: ImageVector?,
    accent: Color,
    sub: Boolean = false,
    onClick: () -> Unit
) {
    // Hover'da satır beyaz zeminle öne çıkar.
    val src = remember { MutableInteractionSource() }
    // hoverable and clickable share src, so the hover flag read here reflects the same pointer
    // that clicks. Because indication is null there is no ripple, and the white hover background
    // is the only visual feedback.
    val hovered by src.collectIsHoveredAsState()
    Row(
        Modifier.fillMaxWidth().height(if (sub) 26.dp else 30.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (hovered) Color.White else Color.Transparent)
            .hoverable(src)
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .padding(start = if (sub) 30.dp else 6.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon, the label starts directly at the start padding, with no spacer.
        if (icon != null) {
            Icon(icon, null, Modifier.size(15.dp), tint = accent)
            Spacer(Modifier.width(8.dp))
        }
        // The weight gives the label the remaining row width, so long labels are cut to one line
        // with an ellipsis instead of pushing the row wider.
        Box(Modifier.weight(1f)) {
            Text(
                label,
                color = if (sub) HomeColors.muted else HomeColors.ink2,
                fontSize = if (sub) 11.5.sp else 12.5.sp,
                fontWeight = if (sub) FontWeight.Normal else FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
