package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import java.awt.AWTEvent
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.AWTEventListener
import java.awt.event.MouseEvent

/**
 * Özel (çerçevesiz) pencerenin başlık çubuğu: renkler, büyütme/geri alma
 * ve başlıktan sürükleme.
 */
object WindowChrome {
    /** Özel başlık çubuğu kullanılıyor mu: macOS dışında ve
     *  `ui.nativeTitleBar` tercihi "1" değilse. */
    val custom = !AppDirs.isMac &&
        Prefs.of("jointo").getString("ui.nativeTitleBar", null) != "1"

    /** Başlık çubuğu renkleri. */
    val BG = Color(0xFF1C1830)
    val TAB = Color(0xFF2E2848)
    val INK = Color(0xFFEDEBFA)
    val MUTED = Color(0xFFA9A3C9)

    val HEIGHT: Dp get() = BarMetrics.current.bar

    /** macOS'ta başlık çubuğuna çift tıklamanın sistem ayarı
     *  (`AppleActionOnDoubleClick`); diğer platformlarda ya da değer
     *  okunamazsa "Maximize". */
    val macDoubleClick: String by lazy {
        if (!AppDirs.isMac) return@lazy "Maximize"
        runCatching {
            val p = ProcessBuilder("defaults", "read", "-g", "AppleActionOnDoubleClick")
                .redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText().trim()
            // The output is read before waitFor so a full pipe cannot stall the process; a
            // non-zero exit or any other value falls back to "Maximize".
            if (p.waitFor() == 0 && out in setOf("Maximize", "Minimize", "None")) out
            else "Maximize"
        }.getOrDefault("Maximize")
    }

    /**
     * Compose state, so the title bar recomposes when the window is maximized or restored; only
     * this object changes it.
     */
    var maxed by mutableStateOf(false)
        private set
    private var restoreBounds: Rectangle? = null

    /** Bounds of a window maximized by the custom chrome, in screen pixels. */
    class MaxRect(val x: Int, val y: Int, val w: Int, val h: Int)

    /** The work area the window was maximized to; null while the window is not custom-maximized. */
    var maxRect: MaxRect? = null
        private set

    /** Sürmekte olan başlık sürüklemesinin penceresi, tutma noktası ve
     *  pencerenin başlangıç konumu. */
    private var dragWin: Frame? = null
    private var dragGrab: Point? = null
    private var dragOrigin: Point? = null
    /** Sürükleme sırasında fare sürükleme/bırakma olaylarını izleyen genel
     *  AWT dinleyicisi; ilk sürüklemede kurulur. */
    private val dragListener: AWTEventListener by lazy {
        AWTEventListener { raw ->
            if (raw is MouseEvent && dragWin != null) when (raw.id) {
                /* MOUSE_DRAGGED */ 506 -> moveDrag()
                /* MOUSE_RELEASED */ 502 -> endDrag()
            }
        }.also {
            Toolkit.getDefaultToolkit().addAWTEventListener(
                it, AWTEvent.MOUSE_EVENT_MASK or AWTEvent.MOUSE_MOTION_EVENT_MASK
            )
        }
    }

    /* Pencerenin merkezini içeren ekranın (yoksa pencereyle en çok kesişen
     * ekranın) sistem çubukları hariç kullanılabilir alanı. */
    fun workArea(window: Window): Rectangle {
        val b = window.bounds
        val cx = b.x + b.width / 2
        val cy = b.y + b.height / 2
        val devs = runCatching {
            GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.toList()
        }.getOrDefault(emptyList())
        val gc = devs.map { it.defaultConfiguration }.firstOrNull { it.bounds.contains(cx, cy) }
            ?: devs.map { it.defaultConfiguration }.maxByOrNull {
                // The overlap area is a Long so that width times height cannot overflow Int on
                // large or odd bounds.
                val r = it.bounds.intersection(b); if (r.isEmpty) 0L
                else r.width.toLong() * r.height
            } ?: window.graphicsConfiguration
        val screen = gc.bounds
        // With no readable insets, the whole screen counts as the work area.
        val ins = runCatching { Toolkit.getDefaultToolkit().getScreenInsets(gc) }.getOrNull()
            ?: Insets(0, 0, 0, 0)
        return Rectangle(
            screen.x + ins.left, screen.y + ins.top,
            screen.width - ins.left - ins.right,
            screen.height - ins.top - ins.bottom
        )
    }

    fun maximize(window: Frame) {
        // Returning early keeps restoreBounds from being overwritten with the maximized bounds.
        if (maxed) return
        restoreBounds = window.bounds
        val a = workArea(window)
        // Sistem büyütmesi yerine pencereyi çalışma alanına yerleştir.
        window.extendedState = Frame.NORMAL
        window.setBounds(a.x, a.y, a.width, a.height)
        maxRect = MaxRect(a.x, a.y, a.width, a.height)
        maxed = true
    }

    /** [at] verilirse pencere, o nokta üst kenarına yakın ve yatayda
     *  ortalanacak şekilde eski boyutuyla konumlanır. */
    fun restore(window: Frame, at: Point? = null) {
        if (!maxed) return
        maxed = false
        maxRect = null
        // Without saved bounds, for example if the window was maximized through the snap in
        // endDrag, a 1360×860 size is used.
        val r = restoreBounds ?: Rectangle(0, 0, 1360, 860)
        if (at != null) {
            // Centres the window on the cursor, 16 px above it, so the cursor stays on the title
            // bar. With the cursor at (800, 5) and a width of 1200, the window goes to (200, -11).
            window.setBounds(at.x - r.width / 2, at.y - 16, r.width, r.height)
            return
        }
        // Eski konum çalışma alanıyla kesişmiyorsa pencereyi ortala.
        val a = workArea(window)
        if (a.intersects(r)) window.setBounds(r)
        else window.setBounds(
            a.x + (a.width - r.width) / 2, a.y + (a.height - r.height) / 2,
            r.width, r.height
        )
    }

    fun toggleMax(window: Frame) = if (maxed) restore(window) else maximize(window)

    /** Başlıktan sürüklemeyi başlatır; pencere büyütülmüşse önce imleç
     *  altında geri alınır. */
    fun beginDrag(window: Frame, m: Point = MouseInfo.getPointerInfo().location) {
        // The first access installs the global listener, which stays installed and ignores events
        // while no drag is active.
        dragListener // dinleyiciyi kur
        // Restore runs before dragOrigin is read, so the drag starts from the restored position.
        if (maxed) restore(window, m) // imleç altında geri al
        dragWin = window; dragGrab = m; dragOrigin = window.location
    }

    fun moveDrag(m: Point = MouseInfo.getPointerInfo().location) {
        val w = dragWin ?: return
        val grab = dragGrab ?: return
        val o = dragOrigin ?: return
        // New position is origin plus cursor movement: origin (100, 50), grab (300, 10), cursor
        // (350, 40) gives (150, 80).
        w.setLocation(o.x + (m.x - grab.x), o.y + (m.y - grab.y))
    }

    fun endDrag(m: Point = MouseInfo.getPointerInfo().location) {
        val w = dragWin ?: return
        // State is cleared first, so later release events have no effect.
        dragWin = null; dragGrab = null; dragOrigin = null
        if (!custom || AppDirs.isMac) return
        val gc = runCatching {
            GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
                .map { it.defaultConfiguration }
                .firstOrNull { it.bounds.contains(m) }
        }.getOrNull() ?: return
        if (m.y <= gc.bounds.y + 1) {
            // Ekranın üst kenarında bırakıldı: pencereyi o ekrana taşıyıp büyüt.
            w.setLocation(m.x - w.width / 2, gc.bounds.y + 8)
            maximize(w)
        }
    }

    /** Yalnızca özel başlık çubuğunda: sistem büyütmesini ekranın kenar
     *  boşlukları dışındaki alanla sınırla. */
    fun fitMaximized(window: Frame) {
        if (!custom) return
        // Any failure leaves the system maximize bounds unchanged.
        runCatching {
            val gc = window.graphicsConfiguration
            val b = gc.bounds
            val ins = Toolkit.getDefaultToolkit().getScreenInsets(gc)
            window.setMaximizedBounds(Rectangle(
                ins.left, ins.top,
                b.width - ins.left - ins.right, b.height - ins.top - ins.bottom))
        }
    }
}
