/*
 * Renders one shared link as a card, plus two private desktop pages: a keyboard-shortcut list and
 * a list of desktop-only features. ShareCard keeps a local mutable copy of the share. Its delete
 * button and its two switches pass that state holder, rather than a snapshot, to suspend helpers
 * launched in the card's coroutine scope, so the helpers can read and replace the current copy.
 * Separate local flags choose thumbnail or QR code, arm the two-tap delete and expand the comment
 * list. ShortcutsPage and DesktopFeatures build fixed lists of entries and lay out one card per
 * entry.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.CloudUpload
import com.dorviren.jointo.icons.filled.ContentCopy
import com.dorviren.jointo.icons.filled.Keyboard
import com.dorviren.jointo.icons.filled.OpenInBrowser
import com.dorviren.jointo.icons.filled.PictureInPictureAlt
import com.dorviren.jointo.icons.filled.QrCode2
import com.dorviren.jointo.icons.filled.Translate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Draws a 300 dp card with a 16:9 media box, title, stats, actions, switches and an optional
 * comment list. toast is called by the copy button and handed to the helpers, while onChanged is
 * only handed to the delete helper. The review badge shows "approved" as approved and any other
 * non-null status as changes requested, so an unknown status still gets the orange badge.
 */
@Composable
fun ShareCard(s0: ApiShare, onChanged: () -> Unit, toast: (String) -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Yerel kopya; s0'ın kimliği, yorum sayısı ya da inceleme durumu
    // değişince yeniden s0'dan başlar.
    val s = remember(s0.id, s0.commentCount, s0.reviewStatus) { mutableStateOf(s0) }
    // These flags are remembered without keys, so they keep their values when `s` is reset from a
    // new s0.
    var qr by remember { mutableStateOf(false) }
    var showComments by remember { mutableStateOf(false) }
    var askDelete by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed only on the thumbnail URL, so the image reloads only when that URL changes. The bitmap
    // from the previous URL stays on screen until the new load finishes, because produceState
    // keeps its value across restarts.
    val thumb by produceState<ImageBitmap?>(initialValue = null, s.value.thumbnailUrl) {
        value = withContext(Dispatchers.IO) {
            // Reads `s.value` when the producer runs, not when the card composed. A null result
            // leaves the box with only its background and the badge.
            loadShareThumbnail(s.value)
        }
    }
    Column(
        Modifier
            .width(300.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White)
            .border(1.dp, HomeColors.cardLine, RoundedCornerShape(18.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // --- Küçük resim: QR'a döner / geri döner ---
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFFEDE8FF)),
            contentAlignment = Alignment.Center,
        ) {
            if (qr) {
                // Not remembered, so the code image is built again on every recomposition while
                // `qr` is true. A null result leaves the box empty. FilterQuality.None keeps the
                // module edges hard when the small bitmap is scaled up to fill the box.
                val q = QrCode.image(s.value.url, 6)
                if (q != null) Image(
                    q, contentDescription = null,
                    modifier = Modifier.fillMaxSize().padding(8.dp),
                    filterQuality = FilterQuality.None,
                )
            } else if (thumb != null) {
                Image(
                    thumb!!, contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // İnceleme durumu rozeti.
            s.value.reviewStatus?.let { st ->
                Text(
                    if (st == "approved") tr("Onaylandı") else tr("Değişiklik istendi"),
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(8.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            if (st == "approved") JointoTealDeep else Color(0xFFE08A00),
                        )
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold,
                )
            }
        }
        Text(
            s.value.title, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Uses the share's `commentCount` field, not the size of `comments`, so the two can
        // differ.
        Text(
            trf("%d izlenme · %d yorum · %s", s.value.views, s.value.commentCount, shareSize(s.value.videoSize)),
            color = cs.onSurfaceVariant, fontSize = 12.sp,
        )
        // Without an expiry date the line is left out entirely.
        s.value.expiresAt?.let { exp ->
            Text(trf("%s tarihine kadar açık", shortDate(exp)), color = cs.onSurfaceVariant, fontSize = 11.sp)
        }

        // --- Çekirdek eylemler ---
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            DeskSmallButton(
                tr("Kopyala"), Icons.Default.ContentCopy, Modifier.weight(1f),
            ) {
                // The toast message is the URL itself, which confirms what went to the clipboard.
                CollabUi.copy(s.value.url)
                toast(s.value.url)
            }
            DeskSmallButton(
                tr("Aç"), Icons.Default.OpenInBrowser, Modifier.weight(1f),
            ) { Shell.openUrl(s.value.url) }
            // Tapping flips the same media box between the thumbnail and the QR code. The flag is
            // local and is not sent anywhere.
            Box(
                Modifier.size(36.dp).clip(RoundedCornerShape(10.dp))
                    .background(JointoPurple.copy(alpha = 0.08f))
                    .clickable { qr = !qr },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.QrCode2, "QR", Modifier.size(17.dp), tint = JointoPurple)
            }
            // Sil: iki adımlı onay — ilk dokunuş niyeti yakalar, ikincisi uygular.
            Box(
                Modifier.size(36.dp).clip(RoundedCornerShape(10.dp))
                    .background(JointoDanger.copy(alpha = if (askDelete) 0.25f else 0.08f))
                    .clickable {
                        // The first tap only sets `askDelete`, which changes the tint, the content
                        // description and the hint below. Only a tap made while `askDelete` is
                        // already true deletes the link on the server, then calls `onChanged`.
                        if (askDelete) {
                            // The job runs in the composition-bound scope, so it is cancelled if
                            // the card leaves the composition before the helper finishes.
                            scope.launch { deleteShareAndNotify(s, toast, onChanged) }
                        } else askDelete = true
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.Delete,
                    contentDescription = if (askDelete) tr("Silmek için yeniden bas") else tr("Sil"),
                    modifier = Modifier.size(17.dp),
                    tint = JointoDanger,
                )
            }
        }
        // Mirrors the icon's content description so the armed state is visible as text too.
        // Nothing in this card sets `askDelete` back to false.
        if (askDelete) {
            Text(
                tr("Silmek için yeniden bas"),
                color = JointoDanger, fontSize = 11.sp,
            )
        }

        // --- Yönetim anahtarları ---
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The two equal weights split the row in half between the comments switch and the
            // review switch, whatever their label lengths.
            Box(Modifier.weight(1f)) {
                // Sent to the server; the local copy `s` takes the server's answer.
                DeskToggle(tr("Yorumlar"), s.value.commentsEnabled) { enabled ->
                    scope.launch { setShareCommentsEnabled(s, enabled, toast) }
                }
            }
            Box(Modifier.weight(1f)) {
                // Sent like the comments switch.
                DeskToggle(tr("Onay"), s.value.reviewEnabled) { enabled ->
                    scope.launch { setShareReviewEnabled(s, enabled, toast) }
                }
            }
        }

        // --- Yorumlar: daraltılabilir döküm ---
        if (s.value.commentCount > 0) {
            // The header appears only when `commentCount` is above zero. It reads "show (n)" while
            // collapsed and "hide" while expanded.
            Text(
                if (showComments)
                    tr("Yorumları gizle")
                else
                    trf("Yorumları göster (%d)", s.value.commentCount),
                modifier = Modifier.clickable { showComments = !showComments },
                color = JointoPurple, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
        }
        // Driven only by `showComments`, not by the count. If the count drops to zero while the
        // list is expanded, it still renders whatever `comments` holds.
        if (showComments) {
            s.value.comments.forEach { c ->
                Column(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFFF7F5FF))
                        .padding(8.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(c.nickname, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        // Converts a millisecond offset to minutes and seconds. For example,
                        // 125000 ms gives 125000 / 60000 = 2 and 125000 / 1000 % 60 = 5, shown as
                        // "2:05". Minutes are not capped, so 3725000 ms shows "62:05".
                        c.timeMs?.let { ms ->
                            Text(fmt("%d:%02d", ms / 60000, ms / 1000 % 60), color = cs.onSurfaceVariant, fontSize = 11.sp)
                        }
                    }
                    // Only these two kinds add a verdict line; any other kind shows just the
                    // nickname, time and body.
                    when (c.kind) {
                        "approved" -> Text(tr("Onayladı"), color = JointoTealDeep, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        "changes_requested" -> Text(tr("Değişiklik istedi"), color = Color(0xFFE08A00), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    // A verdict comment with a blank body shows only its header and verdict line.
                    if (c.body.isNotBlank()) Text(c.body, fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * Shows a fixed list of three key combinations, each in a 330 by 76 dp card. Below the list is a
 * static hint about enabling the phone service. onBack is only forwarded to DeskPage.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ShortcutsPage(onBack: () -> Unit) {
    DeskPage("Kısayollar", onBack = onBack) {
        Column(Modifier.fillMaxSize().padding(24.dp)) {
            Text(tr("Forks, ofis kullanımı için tek görselde:"), color = JointoTextSecondary, modifier = Modifier.padding(bottom = 8.dp))
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each pair is key text and translated label. FlowRow wraps the fixed-width cards
                // onto new lines when the window is narrower than the row.
                listOf(
                    "Ctrl+L" to tr("link kısaltıcıyı aç"),
                    "Ctrl+Shift+Q" to tr("Hızlı Bakış (seçili metin)"),
                    "Esc" to tr("geri"),
                ).forEach { (key, label) ->
                    DeskCard(Modifier.width(330.dp).height(76.dp)) {
                        Row(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.Keyboard, null, tint = JointoPurple, modifier = Modifier.size(22.dp))
                            Spacer(Modifier.width(12.dp))
                            Text(key, color = JointoPurple, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.width(12.dp))
                            // The label is held to one line and cut with an ellipsis, because the
                            // card height is fixed at 76 dp.
                            Text(label, color = JointoTextPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            Text(tr("Telefonda Forks, ilk çalıştırmada onayınla: Ayarlar → Erişilebilirlik → İndirilmiş hizmetler."), color = JointoTextHint, fontSize = 13.sp)
        }
    }
}

/**
 * Yalnızca masaüstünde yapılabilen şeyler: sürükle-bırak (yükleme girişi),
 * yüzen pencere (Hızlı Bakış), küresel kısayollar, karşı-okuma penceresi.
 */
private data class DFeature(
    val title: String, val desc: String,
    val icon: androidx.compose.ui.graphics.vector.ImageVector,
)

/**
 * Lists four desktop-only features as full-width cards, each with an icon, a bold title and a
 * muted description, under a heading and a subtitle.
 */
@Composable
private fun DesktopFeatures(modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(tr("Web'de olmayanlar"), fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
        Text(
            tr("Bunlar masaüstü Forks'ta başlar — ya da burada daha iyidir."),
            color = cs.onSurfaceVariant, fontSize = 12.sp,
        )

        // Rebuilt on each recomposition, so the `tr` lookups run again and follow the current
        // language.
        val items = listOf(
            DFeature(
                tr("Dosyayı bırak, paylaşsın."),
                tr("Dosyayı pencereye bırakmak direkt yükleme başlatır; yükleme bitince bağlantı panoya gider."),
                Icons.Default.CloudUpload,
            ),
            DFeature(
                tr("Pencere üstü Hızlı Bakış"),
                tr("Her uygulamanın üzerinde, seçtiğin metnin ve kopyaladığın kelimenin anlamı. Bağlamdan koptuğunu görmek için Forks'a dönmezsin."),
                Icons.Default.PictureInPictureAlt,
            ),
            DFeature(
                tr("Küresel kısayollar"),
                tr("Forks açık değilken bile: link kısalt ve Hızlı Bakış'ı tetikleyebilirsin."),
                Icons.Default.Keyboard,
            ),
            DFeature(
                tr("Karşı-okuma penceresi"),
                tr("Çevirdiğin metni istediğin dilde bir pencerede gösterir — çevir butonu yetkiliye döndürdüğü için tam profil de gerekir."),
                Icons.Default.Translate,
            ),
        )
        items.forEach { f ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = cs.surfaceVariant),
            ) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                    // The 2 dp top padding moves the icon down slightly within the top-aligned
                    // row, bringing it level with the first line of the title.
                    Icon(
                        f.icon, null, tint = JointoPurple,
                        modifier = Modifier.padding(top = 2.dp).size(20.dp),
                    )
                    Spacer(Modifier.width(10.dp))
                    // The weight lets the text column take the rest of the row after the icon and
                    // spacer, so long descriptions wrap instead of pushing the icon out.
                    Column(Modifier.weight(1f)) {
                        Text(f.title, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                        Text(f.desc, color = cs.onSurfaceVariant, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
