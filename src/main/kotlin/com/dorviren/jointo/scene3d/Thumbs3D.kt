/*
 * Makes PNG preview images for catalog items and caches them as files under the asset cache's
 * thumbs folder. ensure returns a cached file when one exists. Otherwise, if GL is available, it
 * calls render, which uses sceneFor to build a separate scene for the item and draws it
 * synchronously, then writes the PNG through a temporary file. sceneFor chooses the setup by item
 * kind, and frame places an orbit camera so the model's bounds fit the view.
 */
package com.dorviren.jointo.scene3d

import com.dorviren.jointo.Assets3DDirs
import java.io.File
import kotlin.math.max
import kotlin.math.sin
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

/**
 * Katalog öğeleri için küçük önizleme görselleri. Görseller önbellekteki `thumbs`
 * klasöründe boyutlandırmalı dosya adıyla tutulur.
 */
object Thumbs3D {
    /**
     * This number is part of every file name, so changing it leaves old cached images unused.
     */
    private const val VERSION = 2

    /** Hareket önizlemesini göstermek için kullanılan iskelet modeli. */
    const val MOTION_MODEL = "char.kenney_b"

    /**
     * The getter creates the folder each time it is read, before any file inside it is used.
     */
    private val dir: File get() = File(Assets3DDirs.cache, "thumbs").apply { mkdirs() }

    /**
     * Characters outside letters, digits, dot, underscore and dash become underscores. For
     * example, id "a b" at size 256 gives "a_b-256-v2.png". For user items the source file's
     * modification time is added, so editing the source makes a new name.
     */
    fun file(item: Catalog3D.Item, size: Int): File =
        File(dir, "${item.id.replace(Regex("[^A-Za-z0-9._-]"), "_")}-$size-v$VERSION${if (item.user) "-${File(item.src).lastModified()}" else ""}.png")

    /** Dosya yoksa üretir (bloklar); dosyayı ya da üretilemezse null döndürür. */
    fun ensure(item: Catalog3D.Item, size: Int = 256): File? {
        val f = file(item, size)
        if (f.isFile) return f
        // Without GL, a missing thumbnail cannot be made. Files already cached are still returned
        // above.
        if (!Gl3D.available()) return null
        // A render exception is logged and gives null rather than propagating.
        val img = runCatching { render(item, size, size) }.onFailure {
            System.err.println("Jointo 3B: küçük resim üretilemedi (${item.id}): $it")
        }.getOrNull() ?: return null
        try {
            // If encoding fails this returns null, and finally still closes the image.
            val data = img.encodeToData(EncodedImageFormat.PNG) ?: return null
            // Writing to a .tmp file and renaming it means the real name appears only once the
            // write is complete.
            val tmp = File(f.parentFile, "${f.name}.tmp")
            tmp.writeBytes(data.bytes)
            tmp.renameTo(f)
        } finally {
            img.close()
        }
        // The rename result is not checked, so this gives null if the file did not appear.
        return f.takeIf { it.isFile }
    }

    /**
     * Öğeyi izole sahnede kurar: hareket [MOTION_MODEL] iskeletine takılır.
     * Döner: (sahne, kare zamanı).
     */
    fun sceneFor(item: Catalog3D.Item): Pair<SceneModel, Float> {
        val m = SceneModel().also {
            it.place.ground = GroundModel("none")
            // Default look for previews is outline 2.4 with inner lines and no shadows. Place
            // items replace it below.
            it.look = Look3D(outline = 2.4f, inner = true, shadows = false)
        }
        var t = 0f
        when (item.kind) {
            "place" -> {
                Scene3DProject.applyPlace(m, item)
                m.look = Look3D(outline = 1.6f)
            }
            "char" -> { Scene3DProject.addActor(m, item, Vec3(), 20f); frame(m, item, 1.1f) }
            "motion" -> {
                // If the skeleton model is missing from the catalog, this returns the empty scene
                // at time 0.
                val ch = Catalog3D.byId(MOTION_MODEL) ?: return m to 0f
                val a = Scene3DProject.addActor(m, ch, Vec3(), 20f)
                val r = Scene3DProject.assignClip(a, item, 0f)
                // Shows the pose 35% into the clip. For example, a 2 s clip is shown at 0.7 s.
                t = r.duration * 0.35f
                // Framing uses the skeleton's asset, since the motion item carries no mesh of its
                // own here.
                frame(m, Catalog3D.byId(MOTION_MODEL)!!, 1.15f)
            }
            else -> { Scene3DProject.addObject(m, item, Vec3(), 0f); frame(m, item, 1f) }
        }
        return m to t
    }

    private fun frame(m: SceneModel, item: Catalog3D.Item, pad: Float) {
        val a = Assets3D.get(item.src) ?: return
        val (lo, hi) = Assets3D.normBounds(a)
        val c = (lo + hi) * 0.5f
        // The radius is half the bounds diagonal, never below 0.05, so tiny or empty bounds still
        // give a usable distance.
        val r = max((hi - lo).len() * 0.5f, 0.05f)
        val fov = 30f
        // The distance fits that sphere inside the 30° view. With r = 1 and pad 1.1, d = 1 / sin
        // 15° × 1.1 ≈ 4.25.
        val d = r / sin(Math.toRadians(fov / 2.0).toFloat()) * pad
        m.camera = CameraModel("orbit", "", 28f, 14f, d, fov, c)
        m.camera.at = c
    }

    fun render(item: Catalog3D.Item, w: Int, h: Int): Image {
        // t is the clip time from sceneFor, which is 0 for every kind except motion.
        val (m, t) = sceneFor(item)
        return Scene3DRuntime.renderSync(m, t, w, h)
    }
}
