package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerType

/** Masaüstü / tablet girdi profili. Otomatik modda karar son kullanılan işaretçi
 *  türünden verilir; yeni karar ancak tüm işaretçiler bırakıldığında uygulanır ve
 *  kaydedilir. */
internal object InputMode {
    var pref by mutableStateOf(InputPref.AUTO)
        private set
    /** Otomatik modun kararı — yalnızca tercih = AUTO iken anlamlı. */
    private var detected by mutableStateOf(false)
    /** Henüz uygulanmamış otomatik karar — işaretçiler bırakılınca uygulanır. */
    private var pending: Boolean? = null

    /** Etkin profil tablet mi. */
    val tablet: Boolean get() = when (pref) {
        InputPref.TABLET -> true
        InputPref.DESKTOP -> false
        InputPref.AUTO -> detected
    }

    /** Tercihi ve son otomatik kararı prefs'ten yükler. */
    fun init() {
        val p = Prefs.of("jointo")
        // A missing or unrecognised stored name falls back to AUTO.
        pref = InputPref.entries.firstOrNull { it.name == p.getString("input_mode", null) }
            ?: InputPref.AUTO
        detected = p.getBoolean("input_detected_tablet", false)
    }

    fun set(p: InputPref) {
        pref = p
        // Elle bir seçim geldiğinde bekleyen otomatik karar artık geçersiz — temizle.
        pending = null
        Prefs.of("jointo").put("input_mode", p.name)
    }

    /** Yalnızca AUTO modunda çalışır. Karar yalnızca son bilinenden farklıysa VE tüm
     *  işaretçilerin bırakıldığı gözlemlenmişse uygulanır. */
    fun observe(e: PointerEvent) {
        if (pref != InputPref.AUTO) return
        // Değişiklik listesi boşsa olay geçilir.
        val type = e.changes.firstOrNull()?.type ?: return
        val want = when (type) {
            PointerType.Touch, PointerType.Stylus -> true
            PointerType.Mouse -> false
            // Diğer işaretçi türleri kararı değiştirmez.
            else -> return
        }
        // Recomputed on every event, so a switch is dropped if a later event matches the current
        // decision again.
        pending = if (want == detected) null else want
        pending?.let { p ->
            if (e.changes.none { it.pressed }) {
                detected = p
                pending = null

                Prefs.of("jointo").put("input_detected_tablet", p)
            }
        }
    }
}
