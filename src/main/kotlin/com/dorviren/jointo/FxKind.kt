/*
 * Defines the effect kinds, each holding texture names, tuning numbers, an icon name and a private
 * label key passed to tr. The first twelve have textures and particle settings, and the last seven
 * have none. The derived flags split them: particles holds only for the first twelve, filter for
 * five overlays, and fullFrame for those five plus SPEED and SHAKE.
 */
package com.dorviren.jointo

enum class FxKind(
    val key: String,
    private val tl: String,
    val textures: List<String>,
    val rate: Float,
    val life: Float,
    val angle: Float,
    val spread: Float,
    val speedPx: Float,
    val gravity: Float,
    val sizePx: Float,
    val w: Float,
    val h: Float,
    val y: Float = 0.5f,
    val glow: Float = 0f,
    val rotSpeed: Float = 0f,
    val sway: Float = 0f,
    val swayHz: Float = 0f,
    /** icon name; defaults to the first texture, or "star" when there is none */
    val icon: String = textures.firstOrNull() ?: "star",
) {
    /**
     * Positional arguments follow the constructor order from key through h, and named arguments
     * replace the defaults for y, glow, rotSpeed, sway, swayHz and icon.
     */
    SPARKLE ("sparkle", "Kıvılcım", listOf("star", "glint"), 14f, 1.2f, -90f, 360f, 60f, 0f, 26f, .50f, .50f, glow = .6f, rotSpeed = 90f),
    MAGIC   ("magic", "Sihir tozu", listOf("magic", "glint"), 18f, 1.6f, -90f, 60f, 50f, -20f, 22f, .30f, .10f, glow = .8f, sway = 18f, swayHz = 1.3f),
    SMOKE   ("smoke", "Duman", listOf("smoke", "dust"), 6f, 2.6f, -90f, 30f, 45f, -10f, 60f, .12f, .04f),
    FIRE    ("fire", "Ateş", listOf("flame"), 16f, .9f, -90f, 25f, 120f, -60f, 46f, .12f, .03f, glow = .7f),
    /**
     * RAIN, SNOW, CONFETTI and LEAVES are the members of WEATHER, and they are the only entries
     * with y = -.05 in place of the 0.5 default.
     */
    RAIN    ("rain", "Yağmur", listOf("rain"), 60f, 1.2f, 100f, 6f, 700f, 0f, 20f, 1.2f, .00f, y = -.05f),
    SNOW    ("snow", "Kar", listOf("snow"), 18f, 6f, 90f, 20f, 70f, 0f, 22f, 1.2f, .00f, y = -.05f, rotSpeed = 40f, sway = 30f, swayHz = .4f),
    CONFETTI("confetti", "Konfeti", listOf("confetti_sq", "confetti_strip"), 30f, 3f, 90f, 30f, 160f, 60f, 22f, 1.0f, .00f, y = -.05f),
    HEARTS  ("hearts", "Kalpler", listOf("heart"), 6f, 2.4f, -90f, 40f, 70f, -10f, 30f, .30f, .05f, sway = 10f, swayHz = 1.5f),
    BUBBLES ("bubbles", "Baloncuklar", listOf("bubble"), 6f, 3f, -90f, 30f, 60f, -15f, 34f, .40f, .05f, sway = 12f, swayHz = .8f),
    LEAVES  ("leaves", "Yapraklar", listOf("leaf"), 8f, 5f, 100f, 40f, 60f, 10f, 30f, 1.2f, .00f, y = -.05f, rotSpeed = 120f, sway = 40f, swayHz = .5f),
    DUST    ("dust", "Toz", listOf("dust"), 10f, 1.0f, -90f, 140f, 80f, 40f, 34f, .15f, .02f),
    /**
     * BURST is the only particle kind with rate 0 and with both w and h at 0.
     */
    BURST   ("burst", "Patlama", listOf("star"), 0f, 0.8f, 0f, 360f, 380f, 300f, 30f, .0f, .0f),
    // overlay effect categories (not particles)
    SPEED("speed", "Hız çizgileri", emptyList(), 0f,0f,0f,0f,0f,0f,0f,1f,1f, icon = "speed"),
    /**
     * SHAKE is the only overlay with w and h at 0. Each overlay names its icon, since an empty
     * texture list would otherwise default it to star.
     */
    SHAKE("shake", "Sarsıntı", emptyList(), 0f,0f,0f,0f,0f,0f,0f,0f,0f, icon = "bolt"),
    BLUR ("blur", "Bulanıklık", emptyList(), 0f,0f,0f,0f,0f,0f,0f,1f,1f, icon = "fblur"),
    GRAY ("gray", "Siyah beyaz", emptyList(), 0f,0f,0f,0f,0f,0f,0f,1f,1f, icon = "fgray"),
    SEPIA("sepia", "Eskitme", emptyList(), 0f,0f,0f,0f,0f,0f,0f,1f,1f, icon = "fsepia"),
    VIGNETTE("vignette", "Kenar karartma", emptyList(), 0f,0f,0f,0f,0f,0f,0f,1f,1f, icon = "fvignette"),
    FLASH("flash", "Flaş", emptyList(), 0f,0f,0f,0f,0f,0f,0f,1f,1f, icon = "fflash");

    val label get() = tr(tl)
    /** kinds whose particles get a random rotation */
    val randomRot get() = this in setOf(SPARKLE, SMOKE, SNOW, CONFETTI, LEAVES, DUST, BURST)
    val particles get() = this != SPEED && this != SHAKE && !filter
    val filter get() = this == BLUR || this == GRAY || this == SEPIA || this == VIGNETTE || this == FLASH
    val fullFrame get() = this == SPEED || this == SHAKE || filter

    companion object {
        /**
         * Returns null for an unknown key. Keys are distinct, so at most one entry can match.
         */
        fun of(key: String) = entries.firstOrNull { it.key == key }
        val WEATHER: Set<FxKind> get() = setOf(RAIN, SNOW, CONFETTI, LEAVES)
        /**
         * Five opaque ARGB colors. The literals are Longs above Int range, so toInt wraps them to
         * negative Ints.
         */
        val CONFETTI_PALETTE = intArrayOf(0xFFFF5CAA.toInt(), 0xFF6C4DF5.toInt(), 0xFF00C2A8.toInt(), 0xFFFFC83D.toInt(), 0xFF4DA3FF.toInt())
    }
}
