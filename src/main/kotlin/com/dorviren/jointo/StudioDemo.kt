package com.dorviren.jointo

/**
 * The sample project for the studio.
 */
object StudioDemo {

    const val ID = "studio-demo"

    /**
     * Each call builds a fresh Project, and every one carries the same ID.
     */
    fun create(): Project {
        val p = Project(ID, tr("Stüdyo örneği"), 1280, 720, 12, "MP4", -1, Scene.MEADOW.res)
        p.layers[0].name = tr("Kukla")
        p.frames[0].layers[0].addAll(Puppets.build(PuppetKind.PITIR, p))

        // Walk cycle for the first puppet, scaled to the scene.
        // This needs at least one puppet in p.rig.puppets once the build above has run; an empty
        // list makes puppets[0] throw.
        val (footT, depthT) = Templates.motionScale(p, p.rig.puppets[0])
        Templates.applyPoses(p, 0, Motions.walk(WalkParams(), footT, depthT), true, 0)

        p.fx.add(Effect.create(FxKind.SPARKLE, 0f, 3f, "demo_sparkle").apply {
            x = 0.62f; y = 0.35f; w = 0.35f; h = 0.45f; size = 2f; rate = 26f
        })
        p.fx.add(Effect.create(FxKind.MAGIC, 0.5f, 3f, "demo_magic").apply {
            x = 0.5f; y = 0.82f; size = 1.6f; rate = 24f
        })
        p.fx.add(Effect.create(FxKind.LEAVES, 0f, 3f, "demo_leaves").apply {
            rate = 7f; size = 1.5f
        })
        p.fx.add(Effect.create(FxKind.BURST, 1.2f, 2f, "demo_burst").apply {
            x = 0.78f; y = 0.3f
        })
        p.scene.mood = Mood.SUNSET.key
        p.scene.strength = 1f
        p.scene.vignette = 0.45f
        p.scene.shadows = true
        // 0xFFFFF1C9 is above Int.MAX_VALUE, so Kotlin reads it as a Long; toInt() keeps the same
        // 32 bits as a negative Int.
        p.scene.lights.add(Light("demo_spot", "spot", 0.82f, 0.02f, 0.75f,
            0xFFFFF1C9.toInt(), 0.8f, 115f, 38f, 0f, 999f))
        p.scene.lights.add(Light("demo_point", "point", 0.2f, 0.25f, 0.28f,
            0xFFFFD27A.toInt(), 0.7f))
        p.idleBreath = true
        return p
    }
}
