package com.dorviren.jointo

import com.dorviren.jointo.gfx.RectF

import org.json.JSONObject

/** Sahne calisma dunyasinin cozumu. */
object SceneWorld {

    const val CAM_ZMIN = 0.1f
    const val CAM_ZMAX = 8f
    const val DEPTH_MIN = 0f
    const val BG_KEY = "bg"
    const val MAX_MULT = 16f

    /** Dunyanin cikti boyutuna gore (genislik, yukseklik) carpanlari. */
    fun mult(p: Project): Pair<Float, Float> {
        val r = rect(p)
        return Pair(r.w / p.width, r.h / p.height)
    }

    /** Ciktinin dunyadaki yerlesim dikdortgeni; world yoksa kare (0, 0, genislik, yukseklik). */
    fun rect(p: Project) = p.world ?: WorldRect(0f, 0f, p.width.toFloat(), p.height.toFloat())

    /** Carpanlardan dunya dikdortgeni; iki carpan da 1 ise null (kare). */
    fun preset(w: Int, h: Int, wm: Float, hm: Float): WorldRect? {
        // carpanlar 1..MAX_MULT araligina sikistirilir
        val a = wm.coerceIn(1f, MAX_MULT); val b = hm.coerceIn(1f, MAX_MULT)
        if (a == 1f && b == 1f) return null                 // kare → null
        // Up to ×2 the extra width is centred; beyond that the left side stops at half a width.
        // w=100, a=3 gives l=−50, r=250.
        val l = if (a <= 2f) -w * (a - 1f) / 2f else -w / 2f
        // Vertical growth is always centred: h=100, b=3 gives t=−100, bottom 200.
        val t = -h * (b - 1f) / 2f
        return WorldRect(l, t, l + a * w, t + b * h)
    }

    /** world'un denk geldigi hazir preset; world yoksa FRAME, denk gelen yoksa null. */
    fun presetOf(p: Project): WorldPreset? {
        val w = p.world ?: return WorldPreset.FRAME
        return WorldPreset.entries.firstOrNull {
            // A preset matches only when its rectangle is exactly equal.
            preset(p.width, p.height, it.wm, it.hm) == w
        }
    }

    /** Katmanin derinligi (0..1); kayit yoksa 1 (paralaks yok). */
    fun depthOf(p: Project, key: String) = p.depth[key]?.coerceIn(DEPTH_MIN, 1f) ?: 1f

    /** Katmanin kendi konumuna ekleyecegi katki. Kamera yoksa, derinlik kaydi yoksa veya derinlik 1 ise null. */
    fun parallax(p: Project, key: String, cam: FloatArray?): FloatArray? {
        if (cam == null || p.depth.isEmpty()) return null
        val f = depthOf(p, key)
        // Depth 1 means no parallax; depth 0.25 moves the layer by 0.75 of the camera.
        if (f >= 1f) return null
        val k = 1f - f
        // The second camera component is optional and defaults to 0.
        return floatArrayOf(cam[0] * k, cam.getOrElse(1) { 0f } * k)
    }

    /** En kucuk gorunum yakinlastirmasi: dunya genisledikce daha cok uzaklasilabilir. */
    fun viewZoomMin(p: Project): Float {
        val (gx, gy) = mult(p)
        // With a multiplier of 4 this gives 0.2; it is never above 0.4.
        return minOf(0.4f, 0.8f / maxOf(gx, gy))
    }

    /**
     * Example: 12.34 becomes 12.3.
     */
    private fun roundToTenth(v: Float) = Math.round(v * 10f) / 10.0

    /** Dunya dikdortgenini bir ondaliga yuvarlanmis JSON olarak yazar. */
    fun worldJson(r: WorldRect): JSONObject = JSONObject()
        .put("l", roundToTenth(r.l)).put("t", roundToTenth(r.t))
        .put("r", roundToTenth(r.r)).put("b", roundToTenth(r.b))

    /** JSON'dan okur; alan gecersizse null (kare dunya). */
    fun worldFrom(o: JSONObject?): WorldRect? {
        if (o == null) return null
        val r = WorldRect(o.optDouble("l", 0.0).toFloat(), o.optDouble("t", 0.0).toFloat(),
            o.optDouble("r", 0.0).toFloat(), o.optDouble("b", 0.0).toFloat())
        // Missing fields default to 0, giving zero size, so a partial object yields null.
        return if (r.w < 1f || r.h < 1f || r.l.isNaN() || r.r.isNaN()
            || r.t.isNaN() || r.b.isNaN()) null else r
    }

    /** Katman sinirlari: ciktinin iki kati pay, dunya varsa bir cikti payiyla birlesik. */
    fun layerBounds(p: Project): RectF {
        val w = p.width.toFloat()
        val h = p.height.toFloat()
        val r = RectF(-w * 2f, -h * 2f, w * 3f, h * 3f)
        // The union only enlarges the bounds, never shrinks them.
        p.world?.let { r.union(RectF(it.l - w, it.t - h, it.r + w, it.b + h)) }
        return r
    }
}
