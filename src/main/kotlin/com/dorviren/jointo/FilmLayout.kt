package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.min

class FilmLayout(private val prefs: Prefs) {
    /** Kütüphane paneli genişliği, [LibMin]..[LibMax]. */
    var libW by mutableFloatStateOf(prefs.getInt("film.libW", 284).toFloat().coerceIn(LibMin, LibMax))

    /** Denetçi paneli genişliği, [InspMin]..[InspMax]. */
    var inspW by mutableFloatStateOf(prefs.getInt("film.inspW", 320).toFloat().coerceIn(InspMin, InspMax))

    /** Zaman çizelgesi yüksekliği. */
    var tlH by mutableFloatStateOf(prefs.getInt("film.tlH", 280).toFloat().coerceIn(TlMin, 900f))
    var libOpen by mutableStateOf(prefs.getBoolean("film.libOpen", true))
    var inspOpen by mutableStateOf(prefs.getBoolean("film.inspOpen", true))

    /** Kayıtlı ray adı tanınmazsa medya rayı seçilir. */
    var rail by mutableStateOf(
        prefs.getString("film.rail", null)?.let { n -> FilmRail.entries.firstOrNull { it.name == n } }
            ?: FilmRail.MEDIA,
    )

    var inspTab by mutableIntStateOf(0)

    var focus by mutableStateOf(false)

    /** Panel boyutlarını ve açık/kapalı durumlarını kaydeder. */
    fun save() {
        // Sizes are saved as whole pixels, so fractional drags are truncated.
        prefs
            .put("film.libW", libW.toInt())
            .put("film.inspW", inspW.toInt())
            .put("film.tlH", tlH.toInt())
            .put("film.libOpen", libOpen)
            .put("film.inspOpen", inspOpen)
            .put("film.rail", rail.name)
    }

    /** Açık olan rayı yeniden seçmek kütüphaneyi kapatır, başka ray açar. */
    fun pick(r: FilmRail) {
        // Picking the open rail again toggles the library closed; any other pick opens it on that
        // rail.
        if (r == rail && libOpen) libOpen = false else {
            rail = r
            libOpen = true
        }
        save()
    }

    /** Boyutları varsayılana döndürür ve iki paneli açar. */
    fun reset() {
        libW = DefLibW
        inspW = DefInspW
        tlH = DefTlH
        libOpen = true
        inspOpen = true
        save()
    }

    companion object {
        const val LibMin = 232f
        const val LibMax = 460f
        const val InspMin = 264f
        const val InspMax = 460f
        const val TlMin = 176f
        const val DefLibW = 284f
        const val DefInspW = 320f
        const val DefTlH = 280f
        const val RailW = 76f
        const val TopH = 60f
        const val PreviewMinW = 330f
        const val PreviewMinH = 240f
        const val Gap = 8f

        /**
         * Pencereye göre kütüphane ve denetçi genişliklerini ve zaman çizelgesi
         * yüksekliğini sığdırır; önizleme en az [PreviewMinW]×[PreviewMinH] kalır.
         * Kapalı panelin genişliği 0 döner.
         */
        fun fit(
            w: Float,
            h: Float,
            libW: Float,
            inspW: Float,
            tlH: Float,
            libOpen: Boolean,
            inspOpen: Boolean,
        ): Triple<Float, Float, Float> {
            var l = if (libOpen) libW.coerceIn(LibMin, LibMax) else 0f
            var r = if (inspOpen) inspW.coerceIn(InspMin, InspMax) else 0f
            // Width left for both side panels. For example, with w=1200 this is
            // 1200-76-330-48=746.
            val room = w - RailW - PreviewMinW - Gap * 6
            if (l + r > room) {
                // Taşmayı önce orantılı, sonra alt sınırlara kadar daralt.
                var over = (l + r) - room
                if (l > 0f) {
                    // The library gives up its proportional share, but never below LibMin. With
                    // l=r=400 and room=700, over is 100, the library drops 50 and the inspector
                    // absorbs the other 50.
                    val d = min(over * l / (l + r), l - LibMin); l -= d; over -= d
                }
                if (r > 0f) {
                    val d = min(over, r - InspMin); r -= d; over -= d
                }
                // If the inspector hit InspMin, the library absorbs the rest.
                if (l > 0f && over > 0f) {
                    val d = min(over, l - LibMin); l -= d; over -= d
                }
                // Yine sığmazsa önce kütüphaneyi, sonra denetçiyi kapat.
                if (over > 0.5f && l > 0f) {
                    over -= l; l = 0f
                }
                if (over > 0.5f && r > 0f) {
                    r = 0f
                }
            }
            // The cap is floored at TlMin, so coerceIn always gets a valid range. For example,
            // with h=800 the cap is 800-60-240-24=476.
            val maxTl = (h - TopH - PreviewMinH - Gap * 3).coerceAtLeast(TlMin)
            return Triple(l, r, tlH.coerceIn(TlMin, maxTl))
        }
    }
}
