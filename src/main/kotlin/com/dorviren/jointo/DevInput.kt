package com.dorviren.jointo

import androidx.compose.ui.awt.ComposeWindow
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.SwingUtilities
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Geliştirme yardımcısı: pencereye sentetik fare ve klavye olayları gönderir.
 *
 * Tıklamalar `x1,y1;x2,y2;...` biçiminde, tuş adımları `adım1;adım2;...` biçiminde,
 * sırasıyla yürütülür.
 *
 * Adımlar:
 *   key:enter            Tek tuş
 *   key:ctrl+s           Kombinasyon (cmd/meta → macOS'ta meta, başka yerde ctrl)
 *   key:escape | tab | backspace | space | f1..f12 ...
 *   type:metin           Karakter başına basış
 *   click:x,y            | dclick:x,y  | drag:x1,y1,x2,y2
 *   wait:ms
 */
object DevInput {

    /** Sahte buluttan geçen istek sayacı. */
    val cloudRequests = AtomicInteger(0)

    /**
     * JOINTO_FAKE_CLOUD verilmişse buluta giden istekleri sahte bir taşıyıcıya
     * yönlendirir. Her isteğin yöntemini ve yolunu konsola basar ve şu yanıtları verir:
     *   /auth/login   → 401 invalid_credentials
     *   /auth/forgot  → 200
     *   geri kalanı   → 503
     * Değer "signed" ise sahte bir oturum da açılır.
     */
    fun installFakeCloud() {
        // Any value installs the transport, but only "signed" also opens a session.
        val signed = System.getenv("JOINTO_FAKE_CLOUD") ?: return
        if (signed == "signed") {
            Cloud.testSession(
                "sahte-belirtec",
                JSONObject().put("id", 1).put("name", "Deneme Öğretmen")
                    .put("email", "ornek@okul.example"),
            )
        }
        Cloud.testTransport = { method, path ->
            val n = cloudRequests.incrementAndGet()
            println("JOINTO_CLOUD $n $method $path")
            when {
                // A prefix match, so longer paths or query strings under /auth/login get the same
                // reply.
                path.startsWith("/auth/login") ->
                    401 to """{"code":"invalid_credentials"}"""
                path.startsWith("/auth/forgot") -> 200 to "{}"
                else -> 503 to "{}"
            }
        }
    }

    /**
     * Tuşların iletileceği bileşen: şu anki odak (bu penceredeyse); yoksa klavye
     * dinleyicisi olan ilk bileşen, o da yoksa pencerenin kendisi.
     */
    private fun target(w: Window): Component {
        val f = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
        // The focus owner is used only if it belongs to this window, so keys never go to another
        // window.
        if (f != null && (f == w || SwingUtilities.getWindowAncestor(f) == w)) return f
        return findKeyTarget(w) ?: w
    }

    /**
     * Olayı bileşene gönder: dinleyicisi yoksa `dispatchEvent` ile, varsa
     * dinleyici yöntemlerini olay kimliğine göre doğrudan çağırarak.
     */
    private fun send(c: Component, e: KeyEvent) {
        val ls = c.keyListeners
        // Listeners are called directly, bypassing the event queue. Only a component with no
        // listeners gets normal dispatch.
        if (ls.isEmpty()) { c.dispatchEvent(e); return }
        for (l in ls) when (e.id) {
            KeyEvent.KEY_TYPED -> l.keyTyped(e)
            KeyEvent.KEY_PRESSED -> l.keyPressed(e)
            KeyEvent.KEY_RELEASED -> l.keyReleased(e)
        }
    }

    /** Bir tuşu ya da `ctrl+shift+s` gibi bir kombinasyonu bas ve bırak. */
    private fun stroke(w: Window, spec: String) {
        val parts = spec.split('+')
        val name = parts.last()
        var mods = 0
        // An unknown modifier adds 0 and is ignored.
        for (m in parts.dropLast(1)) mods = mods or when (m.lowercase()) {
            "ctrl" -> InputEvent.CTRL_DOWN_MASK
            "meta", "cmd" -> if (AppDirs.isMac) InputEvent.META_DOWN_MASK else InputEvent.CTRL_DOWN_MASK
            "shift" -> InputEvent.SHIFT_DOWN_MASK
            "alt" -> InputEvent.ALT_DOWN_MASK
            else -> 0
        }
        val low = name.lowercase()
        val code = named[low] ?: run {
            // Only a single letter or digit falls through. Anything else throws, and runKeys
            // reports the error and continues.
            check(name.length == 1 && name[0].isLetterOrDigit()) { "bilinmeyen tuş: $name" }
            KeyEvent.getExtendedKeyCodeForChar(name[0].code)
        }
        // Numpad enter has the same key code as enter and differs only by location.
        val loc = if (low == "numpadenter") KeyEvent.KEY_LOCATION_NUMPAD else KeyEvent.KEY_LOCATION_STANDARD
        // Tuşun taşıdığı karakter; karakteri olmayan tuşlarda CHAR_UNDEFINED.
        val ch = when {
            code == KeyEvent.VK_ENTER -> '\n'
            code == KeyEvent.VK_TAB -> '\t'
            code == KeyEvent.VK_ESCAPE -> '\u001b'
            code == KeyEvent.VK_BACK_SPACE -> '\b'
            code == KeyEvent.VK_SPACE -> ' '
            name.length == 1 ->
                if (mods and InputEvent.SHIFT_DOWN_MASK != 0) name[0].uppercaseChar()
                else name[0].lowercaseChar()
            else -> KeyEvent.CHAR_UNDEFINED
        }
        val c = target(w); val t = System.currentTimeMillis()
        // Basış → TYPED (yalnız karakterli ve ctrl/meta/alt'sız tuşlarda) → bırakış.
        send(c, KeyEvent(c, KeyEvent.KEY_PRESSED, t, mods, code, ch, loc))
        if (ch != KeyEvent.CHAR_UNDEFINED && mods and 0x380 == 0)
            send(c, KeyEvent(c, KeyEvent.KEY_TYPED, t, mods, KeyEvent.VK_UNDEFINED, ch))
        send(c, KeyEvent(c, KeyEvent.KEY_RELEASED, t + 30, mods, code, ch, loc))
    }

    /** Metni karakter karakter yaz; büyük harf ve simgelerde shift değiştiricisini ekler. */
    private fun typeText(w: Window, text: String) {
        for (chr in text) {
            val c = target(w); val t = System.currentTimeMillis()
            val code = KeyEvent.getExtendedKeyCodeForChar(chr.code)
            // Lowercase letters and unlisted symbols are sent without shift.
            val mods = if (chr.isUpperCase() || chr in "@!?:_\"#\$%&*()+{}|<>~^") InputEvent.SHIFT_DOWN_MASK else 0
            send(c, KeyEvent(c, KeyEvent.KEY_PRESSED, t, mods, code, chr, KeyEvent.KEY_LOCATION_STANDARD))
            send(c, KeyEvent(c, KeyEvent.KEY_TYPED, t, mods, KeyEvent.VK_UNDEFINED, chr))
            send(c, KeyEvent(c, KeyEvent.KEY_RELEASED, t + 10, mods, code, chr, KeyEvent.KEY_LOCATION_STANDARD))
        }
    }

    /** Sol tık: imleci taşı → bas → kısa bekle → bırak → tıklandı; `count` kez. */
    suspend fun click(w: ComposeWindow, x: Int, y: Int, count: Int = 1) {
        val root = w.contentPane
        val comp = SwingUtilities.getDeepestComponentAt(root, x, y) ?: root
        val p = SwingUtilities.convertPoint(root, x, y, comp)
        val q = Toolkit.getDefaultToolkit().systemEventQueue
        fun ev(id: Int, mods: Int, n: Int) =
            MouseEvent(comp, id, System.currentTimeMillis(), mods, p.x, p.y, n, false, MouseEvent.BUTTON1)
        // Önce imleci hedefin üstüne taşı.
        q.postEvent(MouseEvent(comp, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, p.x, p.y, 0, false, MouseEvent.NOBUTTON))
        // Gives the move time to be handled before the press.
        delay(150)
        for (n in 1..count) {
            // The click count n rises on each pass, so with count 2 the second press reports 2 and
            // reads as a double click.
            q.postEvent(ev(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1_DOWN_MASK, n)); delay(40)
            q.postEvent(ev(MouseEvent.MOUSE_RELEASED, 0, n))
            q.postEvent(ev(MouseEvent.MOUSE_CLICKED, 0, n))
            if (n < count) delay(60)
        }
    }

    /**
     * Sürükleme: bas → `steps` adımda hareket → bırak. Koordinatlar pencerenin
     * içerik paneline göredir.
     */
    suspend fun drag(w: ComposeWindow, x1: Int, y1: Int, x2: Int, y2: Int, steps: Int = 14) {
        val root = w.contentPane
        val comp = SwingUtilities.getDeepestComponentAt(root, x1, y1) ?: root
        val q = Toolkit.getDefaultToolkit().systemEventQueue
        fun ev(id: Int, x: Int, y: Int, buttons: Int): MouseEvent {
            // Each point is converted into the space of the component under the press, so every
            // drag event goes to that component even after the pointer leaves it.
            val p = SwingUtilities.convertPoint(root, x, y, comp)
            return MouseEvent(comp, id, System.currentTimeMillis(), buttons, p.x, p.y,
                if (id == MouseEvent.MOUSE_DRAGGED) 0 else 1, false, MouseEvent.BUTTON1)
        }
        q.postEvent(ev(MouseEvent.MOUSE_MOVED, x1, y1, 0)); delay(120)
        q.postEvent(ev(MouseEvent.MOUSE_PRESSED, x1, y1, MouseEvent.BUTTON1_DOWN_MASK)); delay(60)
        for (i in 1..steps) {
            // Integer division truncates each point, and the last step lands exactly on the end.
            // For example, 0→100 in 14 steps gives 7, 14, … 100. If steps is 0, no drag events are
            // sent.
            q.postEvent(ev(MouseEvent.MOUSE_DRAGGED, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps, MouseEvent.BUTTON1_DOWN_MASK))
            delay(25)
        }
        delay(60)
        q.postEvent(ev(MouseEvent.MOUSE_RELEASED, x2, y2, 0))
    }

    /** Önce bekle, sonra tıklamaları sırayla yap ve her birinin koordinatını raporla. */
    suspend fun runClicks(w: ComposeWindow, spec: String) {
        // A missing or non-numeric value falls back to 9000 ms.
        delay(System.getenv("JOINTO_CLICKS_DELAY")?.toLongOrNull() ?: 9000)
        for ((i, c) in spec.split(';').filter { it.isNotBlank() }.withIndex()) {
            // A malformed pair throws here, and runClicks does not catch it, so the remaining
            // clicks are skipped. Values after the first two are ignored.
            val (x, y) = c.split(',').map { it.trim().toInt() }
            click(w, x, y)
            delay(1500)
            println("JOINTO_CLICK ${i + 1} $x,$y")
        }
    }

    /** Adımları sırayla yürüt, her birini raporla. */
    suspend fun runKeys(w: ComposeWindow, spec: String) {
        delay(System.getenv("JOINTO_KEYS_DELAY")?.toLongOrNull() ?: 9000)
        for ((i, step) in spec.split(';').filter { it.isNotBlank() }.withIndex()) {
            try {
                // A step without a colon becomes both kind and argument, so it ends as an unknown
                // step. Only the first colon splits, so "type:a:b" types "a:b".
                val kind = step.substringBefore(':')
                val arg = step.substringAfter(':')
                when (kind) {
                    "key" -> stroke(w, arg)
                    "type" -> typeText(w, arg)
                    "wait" -> delay(arg.toLong())
                    "click", "dclick" -> {
                        val (x, y) = arg.split(',').map { it.trim().toInt() }
                        click(w, x, y, if (kind == "dclick") 2 else 1)
                    }
                    "drag" -> {
                        val (x1, y1, x2, y2) = arg.split(',').map { it.trim().toInt() }
                        drag(w, x1, y1, x2, y2)
                    }
                    else -> error("bilinmeyen adım")
                }
            } catch (e: Throwable) {
                System.err.println("JOINTO_KEY hata: $step: ${e.message}")
            }
            // The step is reported even when it failed.
            delay(400)
            println("JOINTO_KEY ${i + 1} $step")
        }
        delay(800)
        // Reports how many requests went through the fake transport during the run.
        println("JOINTO_KEYS_DONE cloud=${cloudRequests.get()}")
    }

    private val named = mapOf(
        "enter" to KeyEvent.VK_ENTER, "numpadenter" to KeyEvent.VK_ENTER,
        "tab" to KeyEvent.VK_TAB, "escape" to KeyEvent.VK_ESCAPE,
        "esc" to KeyEvent.VK_ESCAPE, "backspace" to KeyEvent.VK_BACK_SPACE,
        "space" to KeyEvent.VK_SPACE, "up" to KeyEvent.VK_UP,
        "down" to KeyEvent.VK_DOWN, "left" to KeyEvent.VK_LEFT,
        "right" to KeyEvent.VK_RIGHT, "home" to KeyEvent.VK_HOME,
        "end" to KeyEvent.VK_END, "delete" to KeyEvent.VK_DELETE,
    ) + (1..12).associate { "f$it" to KeyEvent.VK_F1 + it - 1 }

    /** Klavye dinleyicisi olan ilk bileşeni bul. */
    private fun findKeyTarget(c: Component): Component? {
        if (c.keyListeners.isNotEmpty()) return c
        if (c is java.awt.Container) {
            // Depth-first in child order, so the first match wins.
            for (ch in c.components) findKeyTarget(ch)?.let { return it }
        }
        return null
    }
}
