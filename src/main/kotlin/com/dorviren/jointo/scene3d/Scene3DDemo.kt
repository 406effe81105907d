/*
 * Builds a small campfire meadow scene and turns it into a finished picture. load reads glTF props
 * and three characters from resources and generates a ground disc. For a time t, instances poses
 * everything as a list of DrawInstance, updateCamera positions the camera, and render3D hands both
 * to a Renderer3D that is created once and reused. composite then layers the cover-fitted
 * background, an optional night tint, the rendered 3D layer and a tiled noise grain onto a canvas.
 * load must run before instances or render3D, because the assets are lateinit; follow mode keeps a
 * smoothed yaw between calls.
 */
package com.dorviren.jointo.scene3d

import kotlin.math.IEEErem
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import org.jetbrains.skia.BlendMode
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.ISize
import org.jetbrains.skia.Image
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Shader
import org.jetbrains.skia.Surface

/**
 * Sahne 3B: Kenney varlıklarıyla kamp ateşi başında bir çayır köşesi.
 * Arka plan dokusu, 3B katman ve film tanesi üst üste birleştirilir.
 */
class Scene3DDemo {

    /**
     * ORBIT circles a fixed point with a time-driven yaw; FOLLOW trails the walking character with
     * a smoothed yaw.
     */
    enum class CamMode { ORBIT, FOLLOW }

    /**
     * Switches light() to the fire-lit night light and makes composite draw a dark tint.
     */
    var night: Boolean = false
    var camMode: CamMode = CamMode.ORBIT

    /**
     * Reading this or the character assets before load() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var props: List<Prop>
    private lateinit var walker: GltfAsset
    private lateinit var waver: GltfAsset
    private lateinit var sitter: GltfAsset
    private lateinit var ground: GltfAsset

    /**
     * Null until the first render3D call, which creates it and keeps it for later frames.
     */
    private var renderer: Renderer3D? = null
    val camera = Camera3D()
    /**
     * NaN means no follow yaw is set yet; ORBIT resets it so that entering FOLLOW snaps to the
     * wanted angle instead of easing from an old one.
     */
    private var followYaw = Float.NaN

    private val fire = Vec3(0.75f, 0.12f, 0.45f)   // kamp ateşi konumu
    // Kütük: oturan karakter burada oturur ve ateşe bakar.
    private val stump = Vec3(0.15f, 0f, 1.05f)
    /**
     * Total triangles over every loaded asset, filled at the end of load; stays 0 before that.
     */
    var triangles = 0
        private set
    /**
     * Read on every instances call, so a change shows up in the next frame.
     */
    var sitHeight = 0.12f   // oturan karakterin kütük üstündeki yüksekliği

    // Yürüyen karakterin dairesel yolu (merkez, yarıçap, hız)
    private val walkCenter = Vec3(0.75f, 0f, 0.45f)
    /**
     * The centre matches the fire's x and z, so the walker circles the fire at this radius.
     */
    private val walkR = 1.55f
    /**
     * Radians per unit of t, so one lap takes 2π/0.42 ≈ 15 units of t.
     */
    private val walkSpeed = 0.42f

    /**
     * Null when the resource is missing, and composite then skips the background.
     */
    private val background: Image? by lazy {
        javaClass.getResourceAsStream("/drawable/scene_meadow.jpg")?.use {
            Image.makeFromEncoded(it.readBytes())
        }
    }

    /** fractalNoise tabanlı film tanesi — asset gerektirmez */
    private val grain: Image? by lazy {
        // Any failure becomes null, and composite then skips the grain pass.
        runCatching {
            val s = Surface.makeRasterN32Premul(256, 256)
            val c = s.canvas
            c.drawRect(Rect.makeWH(256f, 256f), Paint().apply {
                shader = Shader.makeFractalNoise(0.9f, 0.9f, 3, 11f, ISize.make(256, 256))
            })
            s.makeImageSnapshot()
        }.getOrNull()
    }

    // ── Asset yükleme ───────────────────────────────────────────────────
    fun load() {
        val nk = "kenney-nature-kit"
        // Each entry parses its own file, so a repeated name such as tree_oak is loaded twice as
        // separate assets; every prop sits at y = 0 with felt 1.0.
        props = listOf(
            loadProp(nk, "tree_oak", -2.3f, -1.7f, 20f, 1.9f),
            loadProp(nk, "tree_pineRoundB", 2.5f, -1.9f, scale = 2.0f),
            loadProp(nk, "tree_default", -3.1f, 0.6f, 60f, 1.6f),
            loadProp(nk, "tree_fat", 0.6f, -3.2f, 10f, 1.8f),
            loadProp(nk, "tree_oak", 3.3f, 0.2f, 140f, 1.4f),
            loadProp(nk, "rock_largeA", 3.1f, 1.9f, 30f, 1.1f),
            loadProp(nk, "rock_smallC", -1.5f, 2.7f, scale = 1.4f),
            loadProp(nk, "stump_round", stump.x, stump.z, scale = 1.25f),
            loadProp(nk, "campfire_stones", fire.x, fire.z, scale = 1.2f),
            loadProp(nk, "campfire_logs", fire.x, fire.z, 45f, 1.2f), // ateşin içinde, yanan kütükler
            loadProp(nk, "log", 1.9f, 2.3f, 50f, 1.3f),
            loadProp(nk, "mushroom_redGroup", -2.6f, 2.1f, scale = 1.6f),
            loadProp(nk, "flower_yellowA", 0.1f, 3.2f),
            loadProp(nk, "flower_purpleB", -0.5f, 3.3f),
            loadProp(nk, "flower_yellowA", 3.4f, -0.9f),
            loadProp(nk, "tent_detailedOpen", -1.9f, -0.5f, 35f, 1.5f),
            loadProp(nk, "grass_large", -0.6f, 1.6f, scale = 1.3f),
            loadProp(nk, "grass_large", 2.6f, 2.9f, 70f, 1.3f),
            loadProp(nk, "plant_bushDetailed", 3.5f, 1.0f, scale = 1.5f),
            loadProp(nk, "plant_bushDetailed", -3.4f, -1.0f, 90f, 1.5f),
        )
        walker = loadRes("kenney-mini-characters/character-female-b.glb")
        waver = loadRes("kenney-mini-characters/character-male-a.glb")
        sitter = loadRes("kenney-mini-characters/character-female-d.glb")
        // Keçe zemin: ince kenarlı disk
        ground = feltDisc(4.3f, 0.22f, floatArrayOf(0.47f, 0.73f, 0.36f, 1f))
        // Summed only after every asset has loaded.
        triangles = props.sumOf { it.asset.triangles } +
            walker.triangles + waver.triangles + sitter.triangles + ground.triangles
    }

    // Yürüyen karakterin t anındaki konumu ve yönü
    private fun walkerAt(t: Float): Pair<Vec3, Float> {
        // The angle grows linearly with t; at t = 0 the walker is at (2.30, 0, 0.45) with yaw 0.
        val ang = t * walkSpeed
        val p = Vec3(
            walkCenter.x + walkR * cos(ang), 0f,
            walkCenter.z + walkR * sin(ang),
        )
        return p to -ang
    }

    // ── Kare için çizim örnekleri ───────────────────────────────────────
    // Döndürülen liste saf veridir.
    fun instances(t: Float): List<DrawInstance> {
        // Capacity 24 matches one ground, twenty props and three characters.
        val out = ArrayList<DrawInstance>(24)

        // keçe kilim zemini
        out += DrawInstance(ground, Pose(ground).globals(Mat4()), feltScale = 0.6f, castShadow = false)

        for (p in props) {
            // Translate after the rotate-and-scale; degrees become radians, so 90° gives π/2.
            val root = Mat4.translation(p.pos.x, p.pos.y, p.pos.z) *
                Mat4.fromTRS(Vec3(), Quat.axisAngle(0f, 1f, 0f, (p.yawDeg * PI / 180).toFloat()),
                    Vec3(p.scale, p.scale, p.scale))
            out += DrawInstance(p.asset, Pose(p.asset).globals(root), feltScale = p.felt, root = root)
        }

        val s = 0.9f // karakter ölçeği

        // Yürüyen karakter: "walk" döngüsü kare saatine göre örneklenir
        val (wp, wyaw) = walkerAt(t)
        val pw = Pose(walker)
        // With no "walk" clip, the walker keeps its rest pose.
        walker.anim("walk")?.let { pw.sample(it, t) }
        out += DrawInstance(
            walker, pw.globals(Mat4.fromTRS(wp, Quat.axisAngle(0f, 1f, 0f, wyaw), Vec3(s, s, s))),
            feltScale = 2.5f, blobRadius = 0.22f, blobAt = wp,
        )

        // El sallayan karakter ateşin yanında durur: "idle" pozu, başı yana
        // döner, sağ kolu sallanır; yüzü ateşe dönüktür.
        val vpos = Vec3(1.5f, 0f, -0.05f)
        // atan2(dx, dz) gives the yaw that points local +Z toward the fire; here atan2(-0.75, 0.5)
        // ≈ -0.98 rad.
        val toFire = atan2(fire.x - vpos.x, fire.z - vpos.z)
        val pv = Pose(waver)
        waver.anim("idle")?.let { pv.sample(it, t) }
        // The head turns around Y by up to ±0.7 rad at 1.4 rad per unit of t.
        pv.rotateLocal(
            waver.node("head"),
            Quat.axisAngle(0f, 1f, 0f, 0.7f * sin(t * 1.4f)),
        )
        // sağ kol başın üstünde sallanır
        pv.rotateLocal(
            waver.node("arm-right"),
            Quat.axisAngle(0f, 0f, 1f, -(1.9f + 0.45f * sin(t * 7f))),
        )
        out += DrawInstance(
            waver, pv.globals(Mat4.fromTRS(vpos, Quat.axisAngle(0f, 1f, 0f, toFire), Vec3(s, s, s))),
            feltScale = 2.5f, blobRadius = 0.22f, blobAt = vpos,
        )

        // Oturan karakter: "sit" pozunun ilk karesi, başı hafifçe sallanır
        val ps = Pose(sitter)
        // Sampling at time 0 without looping holds the clip's first frame.
        sitter.anim("sit")?.let { ps.sample(it, 0f, loop = false) }
        // The nod around X ranges from 0.02 to 0.22 rad.
        ps.rotateLocal(sitter.node("head"), Quat.axisAngle(1f, 0f, 0f, 0.12f + 0.1f * sin(t * 2.1f)))
        // kütüğün üstüne sitHeight yüksekliğinde oturur, yüzü ateşe dönük
        val sitYaw = atan2(fire.x - stump.x, fire.z - stump.z)
        out += DrawInstance(
            sitter, ps.globals(Mat4.fromTRS(Vec3(stump.x, sitHeight, stump.z), Quat.axisAngle(0f, 1f, 0f, sitYaw), Vec3(s, s, s))),
            feltScale = 2.5f,
        )

        return out
    }

    // ── Kamera ──────────────────────────────────────────────────────────
    fun updateCamera(t: Float) {
        when (camMode) {
            CamMode.ORBIT -> {
                camera.target = Vec3(0.5f, 0.55f, 0.3f)
                // Yaw advances 0.22 rad per unit of t, so the orbit never stops.
                camera.yaw = 0.35f + t * 0.22f
                camera.pitch = 0.36f + 0.05f * sin(t * 0.3f)
                // Distance swings between 6.1 and 8.3.
                camera.distance = 7.2f + 1.1f * sin(t * 0.37f)
                camera.fovDeg = 38f
                followYaw = Float.NaN
            }
            CamMode.FOLLOW -> {
                val (wp, _) = walkerAt(t)
                // yürüyenin arkasından ve yanından bakan yön
                val sx = -cos(t * walkSpeed) * 0.35f + sin(t * walkSpeed) * 0.85f
                val sz = -sin(t * walkSpeed) * 0.35f - cos(t * walkSpeed) * 0.85f
                val want = atan2(sx, sz)
                // yumuşak takip: hedef açıya kademeli yaklaş
                followYaw = if (followYaw.isNaN()) want
                else followYaw + (want - followYaw).IEEErem((2 * PI).toFloat()) * 0.2f
                camera.target = Vec3(wp.x, 0.42f, wp.z)
                camera.yaw = followYaw
                camera.pitch = 0.55f
                camera.distance = 2.6f
                camera.fovDeg = 40f
            }
        }
    }

    fun light(): Light3D = if (night) Light3D.night(fire) else Light3D.DAY

    // ── 3B katman çizimi ────────────────────────────────────────────────
    fun render3D(t: Float, w: Int, h: Int): Image {
        // Create the renderer on first use, then keep it.
        val r = renderer ?: Renderer3D.create().also { renderer = it }
        updateCamera(t)
        // The camera is updated before rendering so this frame uses the pose for t.
        return r.render(instances(t), camera, light(), Look3D(outline = 2.4f), w, h)
    }

    /**
     * Both timings read 0.0 until the first render.
     */
    val lastDrawMs: Double get() = renderer?.lastDrawMs ?: 0.0
    val lastReadMs: Double get() = renderer?.lastReadMs ?: 0.0

    /** Arka plan doku → (gece örtüsü) → 3B katman → film tanesi. */
    fun composite(c: Canvas, layer: Image?, w: Float, h: Float) {
        background?.let { img ->
            val s = max(w / img.width, h / img.height)      // cover ölçeği
            val srcW = w / s; val srcH = h / s
            c.drawImageRect(
                img, Rect.makeXYWH((img.width - srcW) / 2, 0f, srcW, srcH),
                Rect.makeWH(w, h), SamplingMode.LINEAR, null, true,
            )
        }
        if (night) {
            // Drawn before the 3D layer, so only the background is dimmed.
            c.drawRect(Rect.makeWH(w, h), Paint().apply { color = 0xB0141A3A.toInt() })
        }
        if (layer != null) {
            // The whole layer is stretched to w×h, so a layer rendered at another size is scaled.
            c.drawImageRect(
                layer, Rect.makeWH(layer.width.toFloat(), layer.height.toFloat()),
                Rect.makeWH(w, h), SamplingMode.LINEAR, null, true,
            )
        }
        grain?.let { noise ->
            c.drawRect(Rect.makeWH(w, h), Paint().apply {
                shader = noise.makeShader(FilterTileMode.REPEAT, FilterTileMode.REPEAT,
                    SamplingMode.LINEAR, null)
                blendMode = BlendMode.OVERLAY
                // Out of 255, which keeps the overlay grain faint.
                alpha = 70
            })
        }
    }

    // ── Varlık yükleme ──────────────────────────────────────────────────
    private fun loadRes(path: String): GltfAsset {
        // Relative URIs inside the .glb are resolved against this folder.
        val dir = path.substringBeforeLast('/')
        val bytes = javaClass.getResourceAsStream("/scene3d/$path")
            ?.use { it.readBytes() } ?: error("3B varlık yok: $path")
        // The callback supplies the external files the glTF references; a missing one throws.
        return Gltf.load(bytes, path.substringAfterLast('/')) { uri ->
            javaClass.getResourceAsStream("/scene3d/$dir/$uri")?.use { it.readBytes() }
                ?: error("3B varlık yok: $dir/$uri")
        }
    }

    private fun loadProp(nk: String, n: String, x: Float, z: Float, yawDeg: Float = 0f,
                         scale: Float = 1.5f): Prop =
        Prop(loadRes("$nk/$n.glb"), Vec3(x, 0f, z), yawDeg, scale, 1.0f)

    /**
     * felt is always 1.0 as built by loadProp.
     */
    private class Prop(val asset: GltfAsset, val pos: Vec3, val yawDeg: Float,
                       val scale: Float, val felt: Float)

    companion object {
        /**
         * Keçe disk: yukarı bakan (Y+) yuvarlak üst yüz ve kalınlığı kadar
         * aşağı inen, normalleri dışa bakan yan kenar.
         */
        fun feltDisc(radius: Float, thick: Float, color: FloatArray, seg: Int = 72): GltfAsset {
            // Positions and normals are packed as flat xyz triples, so a vertex index is its
            // size/3 minus 1.
            val pos = ArrayList<Float>(); val nor = ArrayList<Float>(); val idx = ArrayList<Int>()

            fun v(x: Float, y: Float, z: Float, nx: Float, ny: Float, nz: Float): Int {
                pos += x; pos += y; pos += z; nor += nx; nor += ny; nor += nz
                return pos.size / 3 - 1
            }

            // Üst yüzey: merkez + halka
            val c = v(0f, 0f, 0f, 0f, 1f, 0f)
            // The rim has seg+1 vertices; the last one repeats the first at angle 2π, so the loops
            // below need no wrap-around.
            val rim = IntArray(seg + 1) { i ->
                val a = 2.0 * PI * i / seg
                v((radius * cos(a)).toFloat(), 0f, (radius * sin(a)).toFloat(), 0f, 1f, 0f)
            }
            // Centre, next rim vertex, this rim vertex: this order faces the fan up along +Y.
            for (i in 0 until seg) { idx += listOf(c, rim[i + 1], rim[i]) } // Y+ için CCW
            // Yan: üst ve alt kenar köşeleri, dışa bakan normallerle
            val base = 1 + seg + 1
            // Interleaved pairs: even offsets are top-edge vertices and odd offsets are
            // bottom-edge ones.
            for (i in 0..seg) {
                val a = 2.0 * PI * i / seg
                val nx = cos(a).toFloat(); val nz = sin(a).toFloat()
                v((radius * nx), 0f, (radius * nz), nx, 0f, nz)
                v((radius * nx), -thick, (radius * nz), nx, 0f, nz)
            }
            for (i in 0 until seg) {
                // The next angle's pair starts two indices later.
                val top = base + i * 2; val bot = top + 2
                // yan yüzün iki üçgeni
                idx += listOf(top, bot, top + 1, bot, bot + 1, top + 1)
            }
            val p = pos.toFloatArray()
            val n = nor.toFloatArray()
            val prim = GPrim(p, n, null, null, null,
                idx.toIntArray(), 0, n.copyOf())
            return GltfAsset(
                name = "zemin",
                nodes = listOf(GNode("zemin", IntArray(0), 0, -1, Vec3(), Quat(), Vec3(1f, 1f, 1f), null)),
                roots = intArrayOf(0),
                meshes = listOf(GMesh("zemin", listOf(prim))),
                skins = emptyList(),
                animations = emptyList(),
                materials = listOf(GMaterial("keçe-çimen", color, -1, false, false, false)),
                images = emptyList(),
            )
        }
    }
}
