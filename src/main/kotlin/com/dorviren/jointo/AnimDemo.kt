package com.dorviren.jointo

import androidx.compose.runtime.withFrameNanos
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Animasyon özelliklerini denemek için örnek proje kurar. Sahne 48 kareye
 * tamamlanır ve tüm öğeler ayrı bir "Öğeler" katmanına konur.
 *
 * Öğe geometrisi 1000 genişlikli tuval varsayımıyla, proje genişliğine göre
 * ölçeklenir.
 */
object AnimDemo {

    /** Sahneyi kurar; [apply] = true ise animasyonları da basar. */
    fun create(apply: Boolean = false): Project {
        val p = Templates.create(
            TemplateKind.PITIR, "Canlandır örneği", Aspect.SQUARE, 12, 0xFFFFFFFF.toInt(),
            Scene.MEADOW.res,
        )
        // Geometry is authored for a 1000-wide canvas. A project width of 1080 gives s = 1.08, so
        // x = 820 lands at 885.6.
        val s = p.width / 1000f
        val items = ArrayList<Element>()

        // Elips.
        items += Part(
            PartKind.ELLIPSE,
            floatArrayOf(820f * s, 170f * s, 85f * s, 85f * s, 0f),
            0xFFFFC93C.toInt(), 0xFFE89B00.toInt(), 4f * s,
        )

        // Yuvarlak köşeli dikdörtgen.
        items += Part(
            PartKind.RRECT,
            floatArrayOf(90f * s, 120f * s, 330f * s, 210f * s, 45f * s),
            0xFFFFFFFF.toInt(), 0xFFB9A3E3.toInt(), 4f * s,
        )

        // Yıldız.
        items += Part(
            PartKind.POLY, star(560f * s, 140f * s, 55f * s),
            0xFFFF5CAA.toInt(), 0xFFC2186B.toInt(), 3f * s,
        )

        // Dalgalı marker çizgisi.
        items += Stroke(
            FloatArray(40) { i ->
                if (i % 2 == 0) (80 + i * 11f) * s
                else (930f + 28f * sin(i * 0.45f)) * s
            },
            0xFF00C2A8.toInt(), 14f * s, brush = Brush.MARKER, seed = 0x1092,
        )

        // Başlık: gölgeli ve çizgili.
        items += TextEl(
            "Merhaba güşıöç!", 500f * s, 330f * s, 86f * s, 0xFFFFFFFF.toInt(),
        ).also { el ->
            Bubbles.migrate(el, p.width)
            el.tfx = TextFx(TextFx.defShadow(86f * s), FxLine(0xFF5B3F8C.toInt(), 5f * s))
        }

        // Konuşma balonu.
        items += Bubbles.create(
            260f * s, 560f * s, s, 0xFF1F1B2E.toInt(), TextFont.ROUND,
            Bubble.SPEECH,
        ).apply {
            text = "Dans edelim!"
            tailX = 120f * s
            tailY = 140f * s
            // Called after text and tail are set, so it works with their final values.
            Bubbles.resolve(this, p)
        }

        // Dikişli ve bantlı metin.
        items += TextEl(
            "Keçe dünyası", 760f * s, 470f * s, 58f * s, 0xFF6C4DF5.toInt(),
        ).also { el ->
            Bubbles.migrate(el, p.width)
            el.tfx = TextFx(
                stitch = TextFx.defStitch(58f * s),
                band = TextFx.defBand(58f * s, 0xFFFFF1E6.toInt()),
                arc = 330f * s,
            )
        }

        // Neon yazı.
        items += TextEl(
            "Neon", 820f * s, 640f * s, 70f * s, 0xFFFFFFFF.toInt(),
        ).also { el ->
            Bubbles.migrate(el, p.width)
            el.tfx = TextFx(neon = TextFx.defNeon(70f * s, 0xFFFF5CAA.toInt()))
        }

        // Kareleri döngüsel kopyalayarak 48'e tamamla.
        val cycle = p.frames.size
        while (p.frames.size < 48) {
            // Copies repeat the starting frames in order. With 12 frames, frame 12 copies frame 0
            // and frame 13 copies frame 1. Each is a deep copy, so editing one frame leaves its
            // source unchanged.
            p.frames.add(p.frames[p.frames.size % cycle].deepCopy())
        }

        // The project layer is added before any frame gets its list, so the new per-frame list
        // matches this layer.
        p.layers.add(Layer("Öğeler"))
        // Every frame gets its own copies of the items, so no element instance is shared across
        // frames.
        for (f in p.frames) f.layers.add(items.map { it.copyElement() }.toMutableList())

        // Runs after all 48 frames hold the items, so the animation covers every frame.
        if (apply) AutoAnimate.apply(p, AnimStyle.HAPPY)
        return p
    }

    /**
     * Hata ayıklama girişi: [mode]'a göre menüyü açar, oynatmayı başlatır ya da
     * son katmandaki ilk balonlu metni seçer; "preview" ise onu sürekli önizler.
     */
    suspend fun debug(st: EditorState, mode: String?) {
        if (mode == null) return
        if (mode == "menu") {
            AnimLive.openMenu = true
            return
        }
        if (mode == "play") {
            st.seek(0)
            st.playing = true
            return
        }
        val li = st.project.layers.lastIndex
        // Set before reading st.frame, so the search always looks at frame 0.
        st.frameIndex = 0
        val bubble = st.frame.layers[li].filterIsInstance<TextEl>()
            .firstOrNull { it.bubble != Bubble.NONE } ?: return
        st.selectOnly(bubble)
        if (mode != "preview") return
        val a = ElemAnim("dbg", AnimSpec(AnimPreset.BOUNCE), null, AnimSpec(AnimPreset.PULSE))
        // Start time for the looping clock. With a span of 1.7 s and 2.0 s elapsed, the clock is
        // 0.3.
        val t0 = withFrameNanos { it }
        // This loop has no exit. It stops only when the calling coroutine is cancelled while
        // waiting for a frame.
        while (true) {
            val now = withFrameNanos { it }
            val span = ElementAnim.previewSpan(a)
            // Set on every pass, so previewFor matches this preview to the project being edited.
            AnimLive.project = st.project
            AnimLive.preview = AnimPreview(listOf(bubble), a, (now - t0) / 1e9f % span)
            st.bump()
        }
    }

    /** Beş köşeli yıldızın 10 noktası (x, y sırasıyla). */
    private fun star(cx: Float, cy: Float, r: Float): FloatArray = FloatArray(20) { i ->
        val k = i / 2
        // Points alternate between the outer radius and an inner radius of 0.45 r.
        val rr = if (k % 2 == 0) r else r * 0.45f
        // Each point is 36° from the last. Subtracting PI/2 puts point 0 straight above the
        // centre, at (cx, cy - r).
        val a = 2 * PI * k / 10 - PI / 2
        // Even indices hold x and odd indices hold y.
        if (i % 2 == 0) (cx + rr * cos(a)).toFloat() else (cy + rr * sin(a)).toFloat()
    }
}
