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
        it.firstOrNull { ch -> (ch in 'a'..'z' || ch in 'A'..'Z') && used.add(ch.uppercaseChar()) }?.uppercaseChar()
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
    // tick okunur: durum değiştiğinde menü yeniden oluşturulur.
    s.tick
    // Proje adı boş değilse başlıkta gösterilir.
    val proposed = s.project.name.takeIf { it.isNotBlank() }?.let { "$it — Jointo" } ?: "Jointo"
    // Her kompozisyondan sonra pencere başlığını günceller.
    SideEffect { window.title = proposed }
    // Menü çubuğu kaldırılınca başlık varsayılana döner.
    DisposableEffect(Unit) { onDispose { window.title = "Jointo" } }

    MenuBar { StudioMenus(a) }
}
