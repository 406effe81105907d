/*
 * These composables put the company features in front of the user: an avatar for each company, the
 * company switcher dropdown, the move-file-to-company entries, and the sheets that add companies
 * and manage existing ones. Each of them reads its data from the `Companies` object when it
 * composes and writes changes back only through calls like `switch`, `add`, `update`, `remove` and
 * `moveFile`. `CompanyAvatar` draws the logo when one loads and otherwise falls back to a colored
 * block with an initial. Menu actions close the dropdown before running their callback or posting
 * a request to `ShellBus`.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.Description
import com.dorviren.jointo.icons.filled.GridView
import com.dorviren.jointo.icons.filled.Palette

/**
 * Şirketlerle ilgili ortak arayüz parçaları.
 *
 *   · [CompanyAvatar]        — renk bloğu + baş harf
 *   · [CompanyMenu]          — şirket anahtarı açılır listesi
 *   · [CompanyAddSheet]      — yeni şirket ekleme sayfası
 *   · [CompaniesManageSheet] — ad / renk düzenleme ve kaldırma
 */

/** Şirketin logosu varsa o, yoksa renk bloğu + baş harf. */
@Composable
fun CompanyAvatar(c: Company, size: Dp = 22.dp) {
    // Logo yolu ID'ye ve `rev`e bağlı olarak yeniden okunur.
    val rev = Companies.rev.intValue
    // The path lookup is keyed on the company id and `Companies.rev`. Reading `rev.intValue` above
    // makes this composable recompose when that counter changes. The lookup then runs again and
    // picks up a logo that was added or replaced.
    val logo = remember(c.id, rev) { Companies.logo(c.id) }
    // The file is decoded once for each distinct path. A null path, a missing file or a decode
    // error gives a null bitmap, and the avatar then falls back to the colored block with an
    // initial.
    val logoBmp = remember(logo) {
        logo?.let { p ->
            runCatching {
                // `use` closes the stream after `loadImageBitmap` returns, including when it
                // throws inside `runCatching`.
                java.io.FileInputStream(java.io.File(p)).use { loadImageBitmap(it) }
            }.getOrNull()
        }
    }
    // The corner radius scales with the avatar. For example, 22.dp gives about 6.16.dp and 26.dp
    // gives about 7.28.dp.
    val corner = RoundedCornerShape(size * 0.28f)
    if (logoBmp != null) {
        Image(
            bitmap = logoBmp,
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .size(size)
                .clip(corner)
                // Logo beyaz zemin üzerinde gösterilir.
                .background(Color.White),
        )
        // Returning here keeps the initial block from also being drawn on top of the logo.
        return
    }
    Box(
        modifier = Modifier.size(size).clip(corner).background(Color(c.color)),
        contentAlignment = Alignment.Center,
    ) {
        // The initial is the first character of the trimmed name, uppercased with `I18n.locale`,
        // so the result depends on that locale. A name that is empty or only whitespace gives "J".
        val letter = c.name.trim().take(1).uppercase(I18n.locale).ifBlank { "J" }
        // Baş harf, glifin gerçek kapsayan kutusuna ([getPathForRange].bounds)
        // göre tam merkeze oturtulur.
        val measurer = rememberTextMeasurer()
        // The font size is half the avatar edge, so 26.dp gives 13.sp and 18.dp gives 9.sp.
        val style = androidx.compose.ui.text.TextStyle(
            color = Color.White,
            fontSize = (size.value * 0.5f).sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold,
        )
        // The text is measured inside the draw block, and the canvas has the same size as the box,
        // so centering uses the avatar's pixel size.
        androidx.compose.foundation.Canvas(Modifier.size(size)) {
            val result = measurer.measure(letter, style)
            // These are the ink bounds of the glyph outline, not the line box. Line-height padding
            // above and below the letter therefore does not move it off center.
            val glyph = result.getPathForRange(0, letter.length).getBounds()
            // The offset moves the glyph's center onto the canvas center. For example, on a 40px
            // canvas with glyph bounds left 6 and right 18, the center is 12, so x = 20 − 12 = 8.
            drawText(
                result,
                topLeft = androidx.compose.ui.geometry.Offset(
                    this.size.width / 2f - (glyph.left + glyph.right) / 2f,
                    this.size.height / 2f - (glyph.top + glyph.bottom) / 2f,
                ),
            )
        }
    }
}

/**
 * Şirket menüsü — şirket listesi, ekleme, firma bilgileri, marka kiti,
 * şirket yönetimi ve hesap.
 */
@Composable
fun CompanyMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    onFirm: () -> Unit,
    onAdd: () -> Unit,
    onManage: () -> Unit,
) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        modifier = Modifier.width(300.dp).background(Color.White),
    ) {

        // The list, the active id and the all-companies flag are read once for each composition of
        // the menu content.
        val all = Companies.list()
        val cur = Companies.activeId
        val allMode = Companies.all
        Text(
            tr("Şirketlerin"),
            color = Color(0xFF6E6B85),
            fontSize = 11.sp,
            modifier = Modifier.padding(start = 14.dp, end = 0.dp, top = 6.dp, bottom = 4.dp),
        )

        for (c in all) {
            // A row is highlighted only in single-company mode and only when it is the active
            // company. In all-companies mode no row gets the check mark.
            val on = !allMode && c.id == cur
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (on) JointoPurple.copy(alpha = 0.08f) else Color.Transparent)
                    .clickable {
                        // Switching happens before the menu closes, so the new active company is
                        // already set when the dropdown disappears.
                        Companies.switch(c.id)
                        onDismiss()
                    }
                    .padding(horizontal = 8.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                CompanyAvatar(c, 26.dp)
                Column(Modifier.weight(1f)) {
                    Text(
                        c.name,
                        color = if (on) JointoPurple else Color(0xFF1F1B2E),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The legal name appears as a second line only when it is non-blank and
                    // differs from the display name. This avoids showing the same text twice.
                    val legal = Companies.legalName(c.id)
                    if (legal.isNotBlank() && legal != c.name) {
                        Text(
                            legal,
                            color = Color(0xFF6E6B85),
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                if (on) Icon(Icons.Default.Check, null, Modifier.size(16.dp), tint = JointoPurple)
            }
        }
        // The all-companies toggle appears only when there are at least two companies. Tapping it
        // inverts the current flag.
        if (all.size > 1) {
            MenuRow(
                Icons.Filled.GridView, tr("Tüm şirketler"),
                check = allMode,
            ) {
                Companies.all = !allMode
                onDismiss()
            }
        }
        // Each entry closes the menu first and then calls the caller's handler.
        MenuRow(Icons.Default.Add, tr("Şirket ekle"), tint = JointoPurple) {
            onDismiss(); onAdd()
        }
        MenuDivider()
        MenuRow(Icons.Filled.Description, tr("Firma bilgileri")) {
            onDismiss(); onFirm()
        }
        MenuRow(
            Icons.Filled.Palette,
            tr("Marka kiti"),
        ) {
            // The tab selection is cleared and the string "brand" is set on `ShellBus.request`, so
            // the brand kit is reached through the shell rather than through a callback.
            onDismiss(); Tabs.select(null); ShellBus.request = "brand"
        }
        // Managing companies is offered only when there is more than one company.
        if (all.size > 1) {
            MenuRow(Icons.Default.Edit, tr("Şirketleri yönet…")) {
                onDismiss(); onManage()
            }
        }
        MenuDivider()
        // Hesap satırı: giriş yapılmışsa kullanıcının adı gösterilir.
        val u = Cloud.user
        // When signed in, the label is the user's name if it is non-blank, otherwise "Giriş yap",
        // and the subtitle is "Hesap ve ayarlar". When signed out, there is no subtitle.
        MenuRow(
            Icons.Default.Person,
            u?.name?.takeIf { it.isNotBlank() } ?: tr("Giriş yap"),
            if (u != null) tr("Hesap ve ayarlar") else null,
        ) {
            // This uses the same route as the brand kit, but the request string is "account".
            onDismiss(); Tabs.select(null); ShellBus.request = "account"
        }
    }
}

/** Menü içindeki bölüm ayracı. */
@Composable
fun MenuDivider() {
    // The divider is a 1.dp line with 4.dp of space above and below it.
    Box(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(Color(0xFFE6E3F0)),
    )
}

/**
 * `MenuRow` is the shared layout for action rows in the menu. `tint` colors both the icon and the
 * label, `sub` adds a gray second line when it is non-null, and `check` adds a trailing check
 * mark.
 */
@Composable
private fun MenuRow(
    icon: ImageVector,
    label: String,
    sub: String? = null,
    tint: Color = Color(0xFF1F1B2E),
    check: Boolean = false,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // İkon sabit genişlikte bir kutuya ortalanır.
        Box(Modifier.width(26.dp), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(18.dp), tint = tint)
        }
        Column(Modifier.weight(1f)) {
            Text(
                label,
                color = tint,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle has no line limit, unlike the label, which is clipped to one line with
            // an ellipsis.
            if (sub != null) Text(sub, color = Color(0xFF6E6B85), fontSize = 11.sp)
        }
        if (check) Icon(Icons.Default.Check, null, Modifier.size(16.dp), tint = JointoPurple)
    }
}

/**
 * Dosyayı başka bir şirkete taşıma seçenekleri. Dosyanın bulunduğu şirket
 * ([current]) listede gösterilmez; ikiden az şirket varsa hiçbir şey çizilmez.
 */
@Composable
fun MoveToCompanyItems(
    fileId: String,
    current: String?,
    close: () -> Unit,
) {
    val all = Companies.list()
    // With fewer than two companies there is nowhere to move a file, so not even the divider or
    // the header is drawn.
    if (all.size < 2) return
    // The file's company is resolved through `Companies.of`. The filter below excludes that
    // resolved id, not the raw `current` value.
    val here = Companies.of(current)
    MenuDivider()
    Text(
        tr("Şirkete taşı"),
        color = Color(0xFF6E6B85),
        fontSize = 11.sp,
        modifier = Modifier.padding(start = 14.dp, top = 4.dp, end = 0.dp, bottom = 2.dp),
    )
    // Each remaining company becomes one entry with its avatar at 18.dp.
    for (c in all.filter { it.id != here }) {
        DropdownMenuItem(
            text = {
                Text(c.name, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            },
            leadingIcon = { CompanyAvatar(c, 18.dp) },
            onClick = {
                close()
                // Taşıma arka planda, daemon bir iş parçacığında yapılır.
                Thread({
                    // Any exception from the move is caught inside the thread and discarded.
                    // Because the thread is a daemon, it does not keep the process alive.
                    runCatching { Companies.moveFile(fileId, c.id) }
                }, "jointo-move-company").apply { isDaemon = true }.start()
            },
        )
    }
}

/** Yeni şirket ekleme sayfası. Ad verildiğinde şirket oluşur. */
@Composable
fun CompanyAddSheet(onDone: (changed: Boolean) -> Unit) {
    // The draft name lives only in this sheet. Input is cut to 60 characters on every change.
    var name by remember { mutableStateOf("") }
    JSheet(
        tr("Şirket ekle"),
        tr("Baktığın her şirket için ayrı dosyalar, firma bilgileri, logo ve renkler. Şirketler arasında sol üstten geçersin."),
        onDismiss = { onDone(false) },
    ) {
        // Pressing done on the keyboard adds the company only when the name is non-blank. This
        // matches the button below, which is disabled while the name is blank.
        MiniField(
            name, { name = it.take(60) }, Modifier.fillMaxWidth(),
            label = tr("Şirket adı"),
            singleLine = true,
            onDone = {
                if (name.isNotBlank()) {
                    // `onDone(true)` tells the caller a company was added. Dismissing the sheet
                    // reports false instead.
                    Companies.add(name)
                    onDone(true)
                }
            },
        )
        GradientButton(
            tr("Ekle ve geç"),
            Modifier.fillMaxWidth(),
            enabled = name.isNotBlank(),
            onClick = {
                Companies.add(name)
                onDone(true)
            },
        )
    }
}

/** Şirket adı / rengi düzenleme ve kaldırma sayfası. */
@Composable
fun CompaniesManageSheet(onDone: () -> Unit) {
    // `confirmDel` holds the company waiting for removal confirmation. Null hides the confirmation
    // prompt.
    var confirmDel by remember { mutableStateOf<Company?>(null) }
    // Companies.list() gözlenmediği için bu sayaç artırılıp okunarak
    // liste yeniden çizdirilir.
    var rev by remember { mutableStateOf(0) }
    JSheet(
        tr("Şirketleri yönet"),
        subtitle = tr("Adı ve rengi değiştir. Kaldırılan şirketin dosyaları silinmez, ilk şirkette görünür."),
        onDismiss = onDone,
    ) {
        rev // okuma, sayaç değişince içeriğin yeniden çizilmesini sağlar
        // The list is read again on every recomposition that the `rev` counter triggers, so
        // renames, color changes and removals show at once.
        for (c in Companies.list()) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, Color(0xFFE6E3F0), RoundedCornerShape(12.dp))
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    CompanyAvatar(c, 28.dp)
                    // Ad yazarken kaydedilir.
                    var n by remember(c.id) { mutableStateOf(c.name) }
                    // The field text is keyed by company id, so it survives recomposition. A blank
                    // value only updates the field and is never stored, so a company cannot be
                    // saved with an empty name. Stored names are also cut to 60 characters.
                    MiniField(
                        n,
                        {
                            n = it.take(60)
                            if (it.isNotBlank()) {
                                Companies.update(c.id, name = it.take(60))
                                rev++
                            }
                        },
                        Modifier.weight(1f),
                    )
                    // The company with id "main" has no remove button, so it can never be removed
                    // from this sheet.
                    if (c.id != "main") {
                        SmallAction(tr("Kaldır")) { confirmDel = c }
                    }
                }
                // Renk seçici
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each palette color is a 20.dp circle. The swatch matching the company's
                    // current color gets a dark 2.dp ring.
                    for (col in Companies.COLORS) {
                        Box(
                            modifier = Modifier
                                .size(20.dp)
                                .clip(CircleShape)
                                .background(Color(col))
                                .border(
                                    2.dp,
                                    if (col == c.color) Color(0xFF1F1B2E) else Color.Transparent,
                                    CircleShape,
                                )
                                .clickable(onClick = {
                                    Companies.update(c.id, color = col)
                                    rev++
                                }),
                        )
                    }
                }
            }
        }
        // The confirmation appears below the list. Only one company can be pending at a time, so
        // choosing another "Kaldır" replaces the pending one.
        confirmDel?.let { c ->
            Text(
                trf("“%s” kaldırılsın mı? Dosyaları silinmez.", c.name),
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TonalButton(tr("Vazgeç"), Modifier.weight(1f)) { confirmDel = null }
                GradientButton(tr("Kaldır"), Modifier.weight(1f)) {
                    // The company is removed first, then the prompt is cleared, and then `rev` is
                    // bumped so the list is read again without that company.
                    Companies.remove(c.id)
                    confirmDel = null
                    rev++
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        // "Tamam" calls `onDone`, the same callback as dismissing the sheet. Edits are already
        // stored as they happen, so there is nothing left to save here.
        GradientButton(tr("Tamam"), Modifier.fillMaxWidth(), onClick = onDone)
    }
}
