package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar

/** macOS'ta ⌘ (meta), Windows/Linux'ta Ctrl. */
fun sc(key: Key, shift: Boolean = false, alt: Boolean = false): KeyShortcut =
    if (AppDirs.isMac) KeyShortcut(key, meta = true, shift = shift, alt = alt)
    else KeyShortcut(key, ctrl = true, shift = shift, alt = alt)

/**
 * Etiketlere **benzersiz mnemonic** üretir: her etiketin henüz kullanılmamış ilk ASCII harfi
 * (büyük harf olarak); uygun harf yoksa null.
 */
fun mnemonics(labels: List<String>): List<Char?> {
    val used = HashSet<Char>()
    return labels.map {
        // used.add runs only for ASCII letters and returns false for one already taken, so earlier
        // labels claim letters first, case-insensitively. For example, "Dosya" then "Düzenle"
        // gives D, then Z, because ü is not ASCII.
        val c = it.firstOrNull { ch -> (ch in 'a'..'z' || ch in 'A'..'Z') && used.add(ch.uppercaseChar()) }?.uppercaseChar()
        c
    }
}

/** Platforma göre kısayol metni — `  (‹tuş›)`. */
fun hint(win: String, mac: String): String =
    "  (" + (if (AppDirs.isMac) mac else win) + ")"

/**
 * Klasik masaüstü uygulaması menü çubuğu; pencere başlığını da proje adına göre günceller.
 */
@Composable
fun FrameWindowScope.StudioMenuBar(a: StudioActions) {
    val s = a.state
    val l = a.layout
    // tick okunur: durum değiştiğinde menü yeniden oluşturulur.
    s.tick
    // Proje adı boş değilse başlıkta gösterilir.
    val proposed = s.project.name.takeIf { it.isNotBlank() }?.let { "$it — Jointo" } ?: "Jointo"
    // Her kompozisyondan sonra pencere başlığını günceller.
    SideEffect { window.title = proposed }
    // Menü çubuğu kaldırılınca başlık varsayılana döner.
    DisposableEffect(Unit) { onDispose { window.title = "Jointo" } }

    // Üst-seviye menülere özgün mnemonik (Alt+harf).
    val topLabels = listOf("Dosya", "Düzenle", "Görünüm", "Animasyon", "Efekt", "Pencere", "Yardım")
        .map { tr(it) }
    // Mnemonics come from the translated labels, so each letter appears in the shown title.
    // Indexes follow the topLabels order, so the Menu calls below must keep that order.
    val mn = mnemonics(topLabels)
    MenuBar {
        Menu(tr("Dosya"), mnemonic = mn[0]) {
            studioMenuBarItems(a, s, this)
        }
        Menu(tr("Düzenle"), mnemonic = mn[1]) { EditMenuContent(s) }
        Menu(tr("Görünüm"), mnemonic = mn[2]) { viewMenuContent(a, s, l, this) }
        Menu(tr("Animasyon"), mnemonic = mn[3]) { FrameMenu(s, l, a) }
        Menu(tr("Efekt"), mnemonic = mn[4]) { studioMenuItems(s, l) }
        Menu(tr("Pencere"), mnemonic = mn[5]) { studioMenuBarItems(l, a) }
        Menu(tr("Yardım"), mnemonic = mn[6]) { HelpMenuItems(a) }
    }
}
