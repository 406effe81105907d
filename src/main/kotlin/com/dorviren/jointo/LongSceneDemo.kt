/*
 * Builds a ready-made demo project: a world eight screens wide with a tiled background, two
 * parallax layers filled with repeating mountains and trees, and a cat puppet on top. The world
 * must be set first, because both fill loops run from its left edge to its right edge. The cat's
 * walk is then generated along a straight path and written into frame 0, a camera follow spans the
 * whole running time, and idle breathing and blinking are switched on.
 */
package com.dorviren.jointo

/**
 * Uzun yürüyüş demosu: dünya boyunca döşenmiş paralaks katmanlar üzerinde
 * yatay yürüyen bir kedi kuklası; kamera onu takip eder.
 */
object LongSceneDemo {

    const val ID = "long-scene-demo"

    fun create(frames: Int = 240): Project {
        val p = Project(
            id = ID,
            name = tr("Uzun yürüyüş"),
            width = 1280, height = 720, fps = 12,
            format = "MP4", bgColor = 0xFFBFE8FF.toInt(),
            bgImage = Scene.MEADOW_LONG.res
        )
        p.bgMode = "tile"
        p.world = SceneWorld.preset(p.width, p.height, wm = 8f, hm = 1f)
        val wr = p.world!!

        // Paralaks katmanları: uzak dağlar, ağaçlar ve en üstte kukla.
        p.layers[0].name = tr("Uzak dağlar")
        val lFar = p.layers[0].id
        p.layers.add(Layer(tr("Ağaçlar")))
        val lMid = p.layers[1].id
        p.layers.add(Layer(tr("Kukla")))   // en üstte

        // Kare 0'a yeni katmanlar için boş element listeleri.
        p.frames[0].layers.add(mutableListOf())
        // These two empty lists match the two added layers, so frame 0 has lists at indices 1 and
        // 2 before they are read below.
        p.frames[0].layers.add(mutableListOf())
        p.depth += "bg" to 0.15f
        p.depth += lFar to 0.3f
        p.depth += lMid to 0.6f

        val far = p.frames[0].layers[0]
        var x = wr.l; var i = 0
        while (x < wr.r) {
            // i * 37 % 5 gives 0 to 4, so peaks are 150 to 262 tall; for example i = 1 gives 2, so
            // the height is 206.
            val hgt = 150f + (i * 37 % 5) * 28f
            far.add(
                Part(
                    PartKind.POLY,
                    floatArrayOf(x - 260f, 470f, x, 470f - hgt, x + 260f, 470f),
                    fill = if (i % 2 == 0) 0xC89C8AD8.toInt() else 0xC88774C9.toInt(),
                )
            )
            x += 330f; i++
        }
        val trees = p.frames[0].layers[1]
        x = wr.l + 200f; i = 0
        while (x < wr.r) {
            // i * 53 % 4 gives 0 to 3, so the scale is 0.8 to 1.16; for example i = 1 gives 0.92.
            val s = 0.8f + (i * 53 % 4) * 0.12f
            trees.add(Part(PartKind.CAPSULE, floatArrayOf(x, 560f, x, 560f - 150f * s, 14f * s), fill = 0xFF7A4E2D.toInt()))
            trees.add(
                Part(
                    PartKind.ELLIPSE, floatArrayOf(x, 560f - 180f * s, 70f * s, 85f * s, 0f),
                    fill = if (i % 2 == 0) 0xFF3FA055.toInt() else 0xFF2E8B57.toInt()
                )
            )
            // The gap is 520, 610 or 700; for example i = 1 gives 71 % 3 = 2, so the gap is 700.
            x += 520f + (i * 71 % 3) * 90f; i++
        }

        // Kukla: yürüme döngüsüyle.
        p.frames[0].layers[2].addAll(Puppets.build(PuppetKind.CAT, p))
        // The cat is group 0, the same index passed to applyPoses and CamFollow below.
        val g = p.rig.puppets[0]
        val (scaleW, scaleH) = Templates.motionScale(p, g)
        val root = p.rig.bones[g.root]
        // The path is a level line running 6000 units right from the root bone's head.
        val path = floatArrayOf(root.hx, root.hy, root.hx + 6000f, root.hy)
        val poses = PathMotion.generate(
            path, PathSpec(PathGait.WALK, PathPace.FAST, frames, loop = true),
            frames, scaleW, scaleH
        )
        Templates.applyPoses(p, 0, poses, replace = true, group = 0)

        // Kamera kuklayı izler.
        p.camFollow.add(
            CamFollow(
                g = 0, st = 0f, en = p.totalSeconds,
                dzx = 0.4f,
                sm = 0.25f
            )
        )

        // Boşta solunum ve göz kırpma.
        p.idleBreath = true
        p.idleBlink = true

        p.updatedAt = 0L
        return p
    }
}
