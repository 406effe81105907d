package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/**
 * Bileşenler arası paylaşımlı durum bayrakları ve küçük yardımcılar.
 */
object CollabUi {
    /** "Yeni oturum" diyaloğu açık mı. */
    var startOpen by mutableStateOf(false)

    /** Davet (katıl) diyaloğu açık mı. */
    var inviteOpen by mutableStateOf(false)

    /** Toplantı paneli açık mı. */
    var panelOpen by mutableStateOf(false)

    /** Yorum paneli açık mı. */
    var commentsOpen by mutableStateOf(false)

    /** "Konuma yorum ekle" yerleşim kipi etkin mi. */
    var placing by mutableStateOf(false)

    /** Bir "Konuma yorum ekle" tıklamasının seçtiği konum. */
    var draft by mutableStateOf<Offset?>(null)

    /** O an açık tartışmanın (yorumun) id'si. */
    var thread by mutableStateOf<String?>(null)

    /** Çözülenler listede gösterilsin mi. */
    var showResolved by mutableStateOf(false)

    /** Bir tıklamanın altındaki yorum iğnesinin id'sini döndürür (en üstteki önce). */
    internal fun pinAt(state: EditorState, l: Offset, xf: CanvasXf, density: Float): String? {
        // When pins are not shown, clicks never hit a pin, so playback or hidden pins give null.
        if (!showPins(state)) return null
        // The hit radius is 16 scaled by density, so 32 px at density 2, and the pin centre sits
        // 38.4 px above its comment point. With several pins in range, lastOrNull picks the last
        // in the list.
        val hit = 16f * density
        // İğne, yorum noktasının hit * 1.2 yukarısında çizilir
        return Comments.onFrame(state.project, state.frameIndex, showResolved)
            .lastOrNull { c -> (l - (xf.so(c.x, c.y) - Offset(0f, hit * 1.2f))).getDistance() <= hit }
            ?.id
    }

    /** Yorum iğneleri tuvale basılır mı — yorumlar açıksa ya da açık yorum varsa. */
    fun showPins(state: EditorState): Boolean =
        !state.playing && (commentsOpen || state.project.comments.any { !it.resolved })

    /** Metni sistem panosuna kopyalar. */
    fun copy(text: String): Result<Unit> = runCatching {
        // Failures such as a missing clipboard are caught by runCatching and returned as a failed
        // Result, not thrown.
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }

    /** RGB değeri → opak renk. */
    fun color(c: Int): Color = Color(0xFF000000.toInt() or c)

    /** Görünen adın ilk iki sözcüğünden 1–2 harflik baş harfler. */
    fun initials(nick: String): String {
        // Trimming and dropping empty pieces make "  red   fox den" give "red", "fox", which
        // becomes "RF".
        val words = nick.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        // A blank name yields "?". Uppercasing follows I18n.locale, so a Turkish locale turns "i"
        // into "İ".
        return words.joinToString("") { it.take(1).uppercase(I18n.locale) }.ifEmpty { "?" }
    }

    /** Rol → kısa etiket (çeviri [tr] üzerinden). */
    fun roleLabel(r: String): String = when (r) {
        "host" -> tr("Ev sahibi")
        "teacher" -> tr("Öğretmen")
        "student" -> tr("Öğrenci")
        "viewer" -> tr("İzleyici")
        else -> tr("Düzenleyici")
    }
}
