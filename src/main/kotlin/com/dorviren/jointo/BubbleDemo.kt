/*
 * Builds a fixed 1280×720 sample project that places every bubble shape in the first frame's first
 * layer. A local helper creates each bubble through Bubbles.create, sets its text and box size,
 * applies that bubble's own overrides, then calls Bubbles.resolve before adding it. Where a preset
 * is applied, fields set earlier are assigned again afterwards, so the final values come from this
 * code rather than the preset.
 */
package com.dorviren.jointo

/**
 * Balon çeşitlerini gösteren örnek proje: balon şekilleri, çerçeve ön ayarları,
 * yatay/dikey hiza, metin sığdırma, fısıltı ve anlatım kutusu bir arada.
 */
object BubbleDemo {
    const val ID = "bubble-demo"

    fun create(): Project {
        // The id is the constant ID, so every call returns a project with the same id.
        val p = Project(ID, "Balonlar", 1280, 720, 8, "MP4", 0xFFF4F1FF.toInt(), null)
        p.layers[0].name = "Balonlar"
        val els = p.frames[0].layers[0]

        // setup runs after the text and box size are set and before resolve, so the overrides are
        // already in place when resolve processes the bubble.
        fun add(shape: Bubble, text: String, x: Float, y: Float, w: Float, h: Float, setup: TextEl.() -> Unit = {}) {
            val e = Bubbles.create(x, y, 1f, -0xE0E4D2, TextFont.ROUND, shape)
            e.text = text; e.bw = w; e.bh = h
            e.setup()
            Bubbles.resolve(e, p)
            els.add(e)
        }

        // ── Üst sıra: klasikler + fısıltı ──
        add(Bubble.SPEECH, "Merhaba! Bugün İstanbul'a gidiyoruz.", 200f, 150f, 300f, 140f) {
            size = 30f; tailX = -70f; tailY = 175f
        }
        add(Bubble.THOUGHT, "Acaba şemsiyemi alsam mı?", 560f, 150f, 300f, 170f) {
            size = 30f; tailX = 70f; tailY = 150f; tailCurve = 0.4f
        }
        add(Bubble.SHOUT, "DİKKAT!", 930f, 140f, 300f, 190f) {
            size = 46f; fit = TextFit.SHRINK; fitMax = 70f; tailX = -40f; tailY = 160f
            strokeColor = 0xFFE23B3B.toInt(); bubbleColor = 0xFFFFF2A8.toInt()
        }
        add(Bubble.WHISPER, "psst… kimseye söyleme", 200f, 400f, 290f, 120f) {
            size = 26f; italic = true; tailX = 150f; tailY = 70f; tailCurve = -0.5f
        }

        // ── Alt sıralar: anlatım kutuları + yaslama örnekleri ──
        add(Bubble.BOX, "Ertesi sabah, köyün meydanında…", 560f, 380f, 320f, 110f) {
            // size is assigned again after applyPreset so the NARRATOR preset does not decide the
            // final size.
            size = 26f; Bubbles.applyPreset(this, Bubbles.Preset.NARRATOR, 1f); size = 26f; valign = VAlign.TOP
        }
        add(Bubble.SPEECH, "Sağa yaslı\nüstte", 930f, 400f, 280f, 150f) {
            size = 26f; fit = TextFit.FIXED; align = HAlign.RIGHT; valign = VAlign.TOP; corner = 0.2f
            tailX = -210f; tailY = 40f
        }
        add(Bubble.SPEECH, "Sola yaslı, altta: uzun bir cümle kutuya sığdırılıyor 😀", 200f, 610f, 300f, 130f) {
            fit = TextFit.SHRINK; align = HAlign.LEFT; valign = VAlign.BOTTOM; corner = 1f; tail = false
            Bubbles.applyPreset(this, Bubbles.Preset.FELT, 1f)   // ön ayardan sonra hiza yeniden ayarlanır
            align = HAlign.LEFT; valign = VAlign.BOTTOM
        }
        add(Bubble.BOX, "Altyazı: İĞÜŞÖÇ ığüşöç", 640f, 650f, 520f, 60f) {
            size = 28f; Bubbles.applyPreset(this, Bubbles.Preset.SUBTITLE, 1f); size = 28f
        }
        add(Bubble.SPEECH, "İki yana yaslı metin satırları kutunun iki kenarına da dayanır, son satır sola.",
            1060f, 600f, 330f, 200f) {
            size = 22f; fit = TextFit.FIXED; align = HAlign.JUSTIFY
            // Size, alignment and fit are restated after the COMIC preset, and the tail is turned
            // off last.
            Bubbles.applyPreset(this, Bubbles.Preset.COMIC, 1f); size = 22f; align = HAlign.JUSTIFY; fit = TextFit.FIXED
            tail = false
        }

        return p
    }
}
