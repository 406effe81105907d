package com.dorviren.jointo

// Düzen araçlarının (Hizalama/Dağıtma + Grup/Çöz) demosu:
// üç farklı hizalanmış dikdörtgen + rozet grubu + konuşma balonu + KİLİTLİ bir logo.
//   JOINTO_ALIGN=select         → ilk üç öğe (üç dikdörtgen) seçili
//   JOINTO_ALIGN=group          → rozetin konumunda akıllı seçim çağrılır
//   JOINTO_ALIGN=drag (env yok)  → üçüncü dikdörtgeni sürükler
object AlignDemo {
    const val ID = "align-demo"
    const val GROUP = "gdemo0001"

    private fun rect(l: Float, t: Float, r: Float, b: Float, c: Int) = Part(
        PartKind.RRECT, floatArrayOf(l, t, r, b, 18f), c, 0xFF1F1B2E.toInt(), 4f)

    fun create(): Project {
        val p = Project("align-demo", "Düzen araçları", 1280, 720, 8, "MP4", 0xFFF4F1FF.toInt(), null)
        p.layers[0].name = "Öğeler"
        val els = p.frames[0].layers[0]

        // Farklı hizalanmış üç dikdörtgen.
        els.add(rect(120f, 300f, 260f, 420f, 0xFFFFB547.toInt()))   // T1
        els.add(rect(380f, 300f, 520f, 420f, 0xFF4FC3A1.toInt()))   // T2
        els.add(rect(700f, 330f, 840f, 450f, 0xFF7C6CF2.toInt()))   // T3
        // Rozet + KENDİ yazısı = bir grup.
        val badge = Part(PartKind.ELLIPSE, floatArrayOf(1040f, 170f, 90f, 90f, 0f),
            0xFFFF5CAA.toInt(), 0xFF1F1B2E.toInt(), 4f)
        val bub = Bubbles.create(1040f, 170f, 1f, 0xFFFFFFFF.toInt(), TextFont.ROUND, Bubble.NONE)
        bub.text = "Yeni!"; bub.size = 40f; bub.bw = 150f; bub.bh = 60f
        Bubbles.resolve(bub, p)
        // Sharing the GROUP id is what ties the badge and its text into one group.
        badge.group = GROUP; bub.group = GROUP
        els.add(badge); els.add(bub)
        // Konuşma balonu.
        val talk = Bubbles.create(300f, 140f, 1f, 0xFF1F1B2E.toInt(), TextFont.ROUND, Bubble.SPEECH)
        talk.text = "Hizala, grupla, kilitle!"; talk.size = 30f; talk.bw = 320f; talk.bh = 110f
        talk.tailX = -60f; talk.tailY = 120f
        Bubbles.resolve(talk, p)
        els.add(talk)
        // Kilitli logo.
        val logo = Bubbles.create(1060f, 640f, 1f, 0xFF6C4DF5.toInt(), TextFont.ROUND, Bubble.BOX)
        logo.text = "Logo (kilitli)"; logo.size = 26f; logo.bw = 260f; logo.bh = 60f
        Bubbles.resolve(logo, p); logo.locked = true
        els.add(logo)
        return p
    }

    fun apply(state: EditorState) {
        state.tool = Tool.SELECT
        val frame = state.project.frames[0]
        val els = frame.layers[0]
        // If JOINTO_ALIGN is unset or has any other value, the drag branch runs.
        when (System.getenv("JOINTO_ALIGN") ?: "drag") {
            "select" -> { state.selection = els.take(3); state.layerIndex = 0; state.bump() }
            "group" -> state.smartSelectAt(1040f, 170f, 13f)
            else -> {   // üçüncü dikdörtgeni yukarı-sola sürükle
                // The drag starts inside T3 (700..840, 330..450) and moves it by a total of (-54,
                // -26) over two steps.
                state.begin(770f, 390f, 13f); state.move(720f, 370f); state.move(716f, 364f)
            }
        }
    }
}
