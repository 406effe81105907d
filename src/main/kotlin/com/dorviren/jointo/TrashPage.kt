/*
 * Shows the trash screen, merging trashed projects and films into one list ordered by deletion
 * time, newest first. Each row shows a thumbnail, the name, how long ago it was deleted and how
 * many of the 30 waiting days remain. Restore acts at once through HomeActions, while permanent
 * delete and emptying the trash only set local state. That state shows a ConfirmSheet, and the
 * matching HomeActions call runs only when the user confirms. Both pending requests live in
 * remembered state, so they survive recomposition while the sheet is open.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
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
import com.dorviren.jointo.icons.filled.DeleteForever
import com.dorviren.jointo.icons.filled.Restore

/**
 * The first positional value is the start padding, so the page has 28 dp at the start, 26 top, 32
 * at the end and 28 at the bottom.
 */
private val PagePad = PaddingValues(28.dp, top = 26.dp, end = 32.dp, bottom = 28.dp)

/** Çöp: silinen projeler/filmler — “kalan gün” damgasıyla. Tek tıkla geri yükle,
 *  onaylı kalıcı sil veya hepsini boşalt. */
@Composable
fun TrashPage(
    trashP: List<ProjectStore.Trashed>,
    trashF: List<FilmStore.Trashed>,
    acts: HomeActions
) {
    // Holds the key of the row waiting for purge confirmation (id, name, whether it is a film);
    // null means no purge sheet is shown.
    var askPurge by remember { mutableStateOf<Triple<String, String, Boolean>?>(null) }
    // True while the "empty everything" confirmation sheet is open.
    var askEmpty by remember { mutableStateOf(false) }
    // Read once per composition, so every row measures elapsed time from the same instant; the day
    // counts only change when the page recomposes.
    val now = System.currentTimeMillis()
    // Satır: (kimlik, ad, film mi) → (silinme zamanı, proje)
    val rows = (trashP.map { Triple(it.project.id, it.project.name, false) to (it.deletedAt to it.project) } +
        trashF.map { Triple(it.film.id, it.film.name, true) to (it.deletedAt to null) })
        .sortedByDescending { it.second.first }
    // The whole page scrolls as one column, so long trash lists grow the page instead of scrolling
    // inside the card.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(PagePad)) {
        PageHead(
            tr("Çöp kutusu"),
            trf("Silinen projeler %d gün burada bekler, sonra kalıcı olarak silinir.", 30),
            actions = {
                if (rows.isNotEmpty()) {
                    // Only sets the flag that opens the confirmation sheet; nothing is deleted
                    // until the user confirms.
                    CreateButton(tr("Hepsini Boşalt"), tr("Çöp kutusundaki her şey kalıcı olarak silinir"), false, { askEmpty = true })
                }
            }
        )
        Spacer(Modifier.height(16.dp))

        // With nothing in either trash list, a single empty-state message replaces the card.
        if (rows.isEmpty()) {
            EmptyState(
                tr("Çöp kutusu boş"),
                tr("Sildiğin projeler ve filmler burada 30 gün bekler; istersen geri yüklersin."),
                icon = Icons.Outlined.Delete
            )
        } else {
            Column(
                Modifier
                    .widthIn(max = 920.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White)
                    .border(1.dp, HomeColors.cardLine, RoundedCornerShape(14.dp))
                    .padding(6.dp)
            ) {
                // Each entry splits into the identity triple, which also serves as the purge key,
                // and the (deletedAt, project) pair.
                rows.forEach { (key, v) ->
                    val (id, name, film) = key
                    // p is null for film rows. For the remaining days, an item deleted 2.5 days
                    // ago gives 2 whole days by integer division, so 28 remain. Anything older
                    // than 30 days is clamped to 0 rather than going negative.
                    val (at, p) = v
                    // Kalan gün: 30 günlük bekleme süresinden geçen tam günler düşülür
                    val left = (30 - ((now - at) / 86_400_000L).toInt()).coerceAtLeast(0)
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(66.dp)
                            .padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Film satırları için küçük resme yalnızca kimlik ve addan bir Film kaydı verilir
                        RecentThumb(
                            RecentEntry(p, if (film) Film(id, name, 16, 9) else null, at),
                            Modifier.size(50.dp).clip(RoundedCornerShape(8.dp))
                        )
                        Spacer(Modifier.width(13.dp))
                        // Weight 1 lets the name column take all leftover width, which keeps both
                        // buttons against the end of the row.
                        Column(Modifier.weight(1f)) {
                            HText(name, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, singleLine = false)
                            // Joins the relative deletion time and the remaining-days text with a
                            // middle dot; trn receives the count so it can choose between the
                            // singular and plural wording.
                            HText(trf("Silindi: %s", relativeTime(at, now)) + " · " + trn(left, "1 gün kaldı", "%d gün kaldı"), Modifier.padding(top = 3.dp), fontSize = 11.sp, color = HomeColors.muted, singleLine = false)
                        }
                        Spacer(Modifier.width(8.dp))
                        // Restore calls acts.restore directly with the row's id and film flag,
                        // with no confirmation step.
                        Row(
                            Modifier.clip(RoundedCornerShape(10.dp)).background(HomeColors.navSel)
                                .clickable { acts.restore(id, film) }
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.Restore, null, Modifier.size(16.dp), tint = JointoPurple)
                            Spacer(Modifier.width(6.dp))
                            HText(tr("Geri yükle"), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = JointoPurple)
                        }
                        Spacer(Modifier.width(8.dp))
                        // Stores this row's key in askPurge, which opens the confirmation sheet
                        // below for that item.
                        Row(
                            Modifier.clip(RoundedCornerShape(10.dp)).clickable { askPurge = key }.padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.DeleteForever, null, Modifier.size(16.dp), tint = JointoDanger)
                            Spacer(Modifier.width(6.dp))
                            HText(tr("Kalıcı sil"), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = JointoDangerText)
                        }
                    }
                }
            }
        }
    }
    // The sheet is composed after the scrolling column, outside it. Confirming purges the stored
    // id and then clears the state, and dismissing only clears it.
    askPurge?.let { (id, name, film) ->
        ConfirmSheet(
            trf("“%s” kalıcı olarak silinsin mi?", name),
            tr("Bu işlem geri alınamaz."),
            tr("Kalıcı sil"),
            onDismiss = { askPurge = null },
            onConfirm = {
                acts.purge(id, film)
                askPurge = null
            }
        )
    }
    // Confirming empties the trash through HomeActions and then closes the sheet.
    if (askEmpty) {
        ConfirmSheet(
            tr("Çöp kutusu boşaltılsın mı?"),
            tr("Çöp kutusundaki her şey kalıcı olarak silinir. Bu işlem geri alınamaz."),
            tr("Boşalt"),
            onDismiss = { askEmpty = false },
            onConfirm = { acts.emptyTrash(); askEmpty = false }
        )
    }
}
