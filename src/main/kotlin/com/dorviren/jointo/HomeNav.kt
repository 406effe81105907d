/*
 * Defines the Home screen's navigation destinations, each pairing a translated label with an icon.
 * The companion splits them into a main list and a quick-access list, and maps free-form names
 * back to entries. Labels are looked up through tr on every read, so nothing translated is stored
 * in the enum.
 */
package com.dorviren.jointo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import com.dorviren.jointo.icons.filled.AccessibilityNew
import com.dorviren.jointo.icons.filled.CoPresent
import com.dorviren.jointo.icons.filled.Description
import com.dorviren.jointo.icons.filled.Groups
import com.dorviren.jointo.icons.filled.MonitorHeart
import com.dorviren.jointo.icons.filled.OndemandVideo
import com.dorviren.jointo.icons.filled.SpaceDashboard
import com.dorviren.jointo.icons.outlined.Folder
import com.dorviren.jointo.icons.outlined.School
import com.dorviren.jointo.icons.outlined.StarOutline

/** Ana Sayfanın geçiş hedefleri. */
enum class HomeNav(private val tl: String, val icon: ImageVector) {
    HOME("Ana sayfa", Icons.Filled.Home),
    PROJECTS("Projelerim", Icons.Outlined.Folder),
    TEMPLATES("Şablonlar", Icons.Filled.SpaceDashboard),
    ANIMATION("Animasyon", Icons.Filled.AccessibilityNew),
    VIDEO("Video", Icons.Filled.OndemandVideo),
    SLIDES("Sunumlar", Icons.Filled.CoPresent),
    DOCS("Belgeler & PDF", Icons.Filled.Description),
    EDU("Eğitim", Icons.Outlined.School),
    BRAND("Marka kiti", Icons.Filled.MonitorHeart),
    SHARED("Paylaşılanlar", Icons.Filled.Groups),
    SETTINGS("Ayarlar", Icons.Outlined.Settings),
    FAVORITES("Favoriler", Icons.Outlined.StarOutline),
    /**
     * RECENT reuses the outlined Folder icon also used by PROJECTS, so code must not tell these
     * two apart by icon alone.
     */
    RECENT("Son dosyalar", Icons.Outlined.Folder),
    TRASH("Çöp kutusu", Icons.Outlined.Delete);

    /**
     * Recomputed via tr(tl) on each access rather than cached, so a label read twice may differ if
     * tr's result changes.
     */
    val label get() = tr(tl)

    /**
     * main (11) and quick (3) together hold all 14 entries exactly once, so a new entry must be
     * added to one list to be shown. parse checks the aliases first, then names ignoring case:
     * "Lessons" gives EDU, "docs" gives DOCS, an unknown name gives null.
     */
    companion object {
        /** Ana gezinme öğeleri (yukarıdan aşağıya). */
        val main = listOf(HOME, PROJECTS, TEMPLATES, ANIMATION, VIDEO, SLIDES, DOCS, EDU, BRAND, SHARED, SETTINGS)
        /** Hızlı erişim öğeleri. */
        val quick = listOf(FAVORITES, RECENT, TRASH)
        /** Adı büyük/küçük harf duyarsız çözer; "classes" ve "lessons" EDU'ya gider. */
        fun parse(n: String): HomeNav? =
            if (n.equals("classes", true) || n.equals("lessons", true)) EDU
            else entries.firstOrNull { it.name.equals(n, true) }
    }
}
