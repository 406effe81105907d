package com.dorviren.jointo.scene3d

/**
 * Scene lighting: a directional sun with its color, the color it shifts to where it is
 * blocked, an ambient base, up to [MAX_POINTS] point lights, an outline ink and a sky tint.
 */
class Light3D(
    /** Unit vector pointing TOWARD the sun. */
    val sunDir: Vec3,
    /** Main light color. */
    val sunColor: Vec3,
    /** Color the main light shifts to where it's blocked. */
    val shadowColor: Vec3,
    /** Base light present regardless of the sun. */
    val ambient: Vec3,
    /** Point lights (campfire); up to [MAX_POINTS]. */
    val points: List<PointLight3D> = emptyList(),
    /** Outline ink matching the palette (dark, but not black). */
    val ink: Vec3 = Vec3(0.17f, 0.12f, 0.11f),
    /** ARGB sky tint (0 = none). */
    val skyTint: Int = 0,
) {
    /** Copy with the given point lights, keeping at most [MAX_POINTS]. */
    fun withPoints(p: List<PointLight3D>) =
        Light3D(sunDir, sunColor, shadowColor, ambient, p.take(MAX_POINTS), ink, skyTint)

    companion object {
        // withPoints trims to this many, but the constructor does not, so a list passed in
        // directly can be longer.
        const val MAX_POINTS = 4

        /** Morning/day: bright warm-white sun from the upper front-right; purple-cast shadows. */
        val DAY = Light3D(
            sunDir = Vec3(0.45f, 0.82f, 0.35f).normalized(),
            sunColor = Vec3(1.00f, 0.97f, 0.90f),
            shadowColor = Vec3(0.62f, 0.56f, 0.74f),
            ambient = Vec3(0.04f, 0.04f, 0.05f),
        )

        /** Dusk: low warm side-sun, long shadows, soft cool fill on the shadow side. */
        val DUSK = Light3D(
            sunDir = Vec3(-0.75f, 0.32f, 0.45f).normalized(),
            sunColor = Vec3(1.05f, 0.72f, 0.48f),
            shadowColor = Vec3(0.42f, 0.32f, 0.55f),
            ambient = Vec3(0.05f, 0.03f, 0.06f),
            ink = Vec3(0.16f, 0.09f, 0.12f),
            skyTint = 0x55E07040,
        )

        /** Night/cool: a moon as the main light + a warm point light at [fireAt]. */
        fun night(fireAt: Vec3) = NIGHT.withPoints(
            listOf(PointLight3D(pos = fireAt, color = Vec3(1.15f, 0.62f, 0.25f), range = 3.2f))
        )

        // night() reads this only when called, so declaring it below is fine. 0xB0141A3A is past
        // Int range, so toInt() keeps just its ARGB bits.
        val NIGHT = Light3D(
            sunDir = Vec3(-0.35f, 0.75f, -0.55f).normalized(),
            sunColor = Vec3(0.42f, 0.50f, 0.82f),
            shadowColor = Vec3(0.16f, 0.17f, 0.34f),
            ambient = Vec3(0.02f, 0.02f, 0.05f),
            ink = Vec3(0.06f, 0.05f, 0.10f),
            skyTint = 0xB0141A3A.toInt(),
        )

        // A null or unrecognised name falls back to DAY, the same set of names LightModel.fromJson
        // accepts.
        fun preset(name: String?) = when (name) {
            "dusk" -> DUSK
            "night" -> NIGHT
            else -> DAY
        }
    }
}
