package com.dorviren.jointo

import org.json.JSONObject

/**
 * Depth background layers: static layers at the back of the scene, each holding one picture tiled
 * across the scene world. A layer's depth ([Project.depth], see [SceneWorld.parallax]) makes it
 * slide slower than the camera; depth 1 has no entry and moves with the scene.
 */
object Parallax {
    /** Marks a layer as a depth layer in [Layer.extra], which the project JSON keeps. */
    private const val KEY = "parallax"

    fun isParallax(l: Layer): Boolean = l.extra?.optBoolean(KEY, false) == true

    /** The depth layers of [p], back to front. */
    fun layers(p: Project): List<Layer> = p.layers.filter(::isParallax)

    /**
     * Adds the picture [path] ([w] × [h] px) as a new static layer [name] in front of the depth
     * layers already there and behind everything else. A [height] band sits on the ground (the
     * bottom of the world), otherwise the picture fills the world's height. Copies are laid side
     * by side as far as the camera can show the layer at this [depth]. Returns the layer index.
     */
    fun addLayer(p: Project, path: String, w: Int, h: Int, depth: Float, name: String, height: Float? = null): Int {
        val at = p.layers.takeWhile(::isParallax).size
        val layer = Layer(name).apply {
            isStatic = true
            extra = (extra ?: JSONObject()).put(KEY, true)
        }
        p.layers.add(at, layer)
        // Every frame keeps one part list per layer, in layer order.
        for (f in p.frames) f.layers.add(at, ArrayList())
        val d = depth.coerceIn(0f, 1f)
        if (d < 0.999f) p.depth[layer.id] = Math.round(d * 100f) / 100f
        val world = SceneWorld.rect(p)
        val tileH = height ?: (world.b - world.t)
        val tileW = if (h > 0) w * tileH / h else w.toFloat()
        // With the camera at world x, a layer of depth d shows [x·d, x·d + view width], so the
        // copies must reach view width + (world width − view width) · d.
        val reach = p.width + (world.r - world.l - p.width).coerceAtLeast(0f) * d
        val cy = world.b - tileH / 2f
        val els = p.frames[0].layers[at]
        var x = world.l
        if (tileW > 0f) while (x < world.l + reach) {
            els.add(ImageEl(path, x + tileW / 2f, cy, tileW, tileH))
            x += tileW
        }
        p.relinkStatic()
        return at
    }
}
