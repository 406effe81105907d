/*
 * Draws a list of glTF-based instances with OpenGL 3.3 into an offscreen image for Skia, and
 * answers clicks with an ID buffer. render and renderPipelined both call drawScene, which uploads
 * assets into an identity-keyed GPU cache and draws an optional shadow depth map. It then draws
 * lit meshes and back-face outlines into a multisampled color plus normal/depth target, adds blob
 * shadows, resolves both attachments and runs a full-screen edge pass into finalTex. The result
 * goes into one of two pixel pack buffers and is copied into a reused Skia Bitmap. Texture units 0
 * to 3, culling, blending and framebuffer bindings are set by each pass itself, and every call
 * needs the GL context to be current.
 */
package com.dorviren.jointo.scene3d

import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.util.IdentityHashMap
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorSpace
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.lwjgl.opengl.GL33C
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil

/**
 * LWJGL OpenGL çizicisi.
 * Yol: gölge haritası → bantlı (toon) ışık + keçe dokusu + MSAA (renk + normal/derinlik)
 *      → çözüm → çizgi yüzeyi (iç çizgiler) → PBO ile okuma.
 */
class GlRenderer3D : Renderer3D {
    /**
     * Set once in init: the context description, or "OpenGL" when Gl3D.context is null, followed
     * by " · MSAA".
     */
    override val info: String

    /**
     * Keyed by object identity, so two distinct GltfAsset objects get separate GPU copies even if
     * they hold equal data. Each entry owns its VAOs, buffers and non-white textures until
     * release.
     */
    private val assets = IdentityHashMap<GltfAsset, GpuAsset>()

    // programlar
    private val prog: Int        // renkli (bantlı ışık + normal/derinlik MRT)
    /**
     * Built from the same VS source as prog with DEPTH_ONLY defined, so skinning and positions in
     * the shadow map match the color pass exactly.
     */
    private val depthProg: Int   // yalnız derinlik (gölge haritasına)
    private val pickProg: Int    // düz renkli kimlik (tıklamada paylaşılan VAO'ları çizer)
    private val blobProg: Int    // oturma (blob) gölgesi: uCenter = (merkez x,y,z, yarıçap)
    private val edgeProg: Int    // çözümlenmiş yüzeyden çizgi yüzeyi: normal+derinlik kenar tespiti

    // paylaşılan kaynaklar
    private val emptyVao: Int
    /**
     * One row of maxJoints * 4 texels. The vertex shader reads texels joint*4 to joint*4+3 with
     * texelFetch and uses them as the four matrix columns.
     */
    private val jointTex: Int    // eklem matris dokusu (RGBA32F), her eklem = 4 texel (matris sütunları)
    /**
     * Also stands in for null images in upload. Release and the material binding recognise it by
     * name, so they never delete it and never report it as a real texture.
     */
    private val whiteTex: Int    // dokusuz materyal için 1x1 beyaz doku
    /**
     * Zero means no felt image was loaded. drawScene then sends uHasFelt = 0 and binds whiteTex to
     * unit 3 instead.
     */
    private var feltTex = 0      // gerçek keçe dokusu (classpath: /scene3d/textures/felt.jpg)
    /**
     * Caps both the width of the joint texture and how many joints of one skin drawInstance
     * uploads. Joints past this index are not written.
     */
    private val maxJoints = 256

    // MSAA hedefi: renk0 + normal/derinlik + derinlik → çözüm hedefi (renk0 + nd doku)
    private val samples: Int
    /**
     * Zero means not created yet. ensureTarget checks fbo != 0 to decide whether an old set must
     * be deleted first.
     */
    private var fbo = 0; private var colorRb = 0; private var ndRb = 0; private var depthRb = 0
    private var resolveFbo = 0; private var resolveTex = 0; private var ndTex = 0
    private var finalFbo = 0; private var finalTex = 0   // çizgi yüzeyinin çıktısı
    /**
     * Size the render targets were last built for. A different w or h in drawScene rebuilds all
     * three framebuffers.
     */
    private var fw = 0; private var fh = 0
    /**
     * The shadow map is a square depth texture of this size, and shadowAt steps by 1/shadowSize
     * through uShadowTexel.
     */
    private val shadowSize = 2048
    private var shadowFbo = 0; private var shadowTex = 0

    /**
     * Single-sample pick target, sized on its own through pw/ph, so picking never disturbs the
     * render targets.
     */
    private var pickFbo = 0; private var pickRb = 0; private var pickDepth = 0
    private var pw = 0; private var ph = 0

    // readback: iki piksel tamponu çevrimli (çizilen kare önceki karenin okuması
    // bitmeden başlayabilir)
    private val pbo = IntArray(2)
    /**
     * Current capacity of each of the two pack buffers. It only grows, so a smaller frame reuses
     * the larger storage.
     */
    private var pboBytes = 0L
    /**
     * Index of the buffer the next frame reads into; it flips between 0 and 1.
     */
    private var pboNext = 0
    private var pendingPbo = -1              // henüz finishRead edilmemiş okuma (-1: yok)
    /**
     * Size the pending read was started with. The next frame may use a different size, and
     * finishRead must copy with the old one.
     */
    private var pendingW = 0; private var pendingH = 0
    private var bitmap: Bitmap? = null       // hedef boyutunda, yeniden kullanılır
    /**
     * Size the current bitmap was allocated for.
     */
    private var bw = 0; private var bh = 0

    /**
     * The program id is part of the key because the same uniform name has a separate location in
     * each program.
     */
    private val loc = HashMap<String, Int>()         // $prog:$ad → konum
    /**
     * Milliseconds spent in drawScene plus issuing the readback, measured by render or
     * renderPipelined.
     */
    override val lastDrawMs: Double get() = drawMs

    private var drawMs = 0.0; private var readMs = 0.0
    /**
     * Milliseconds spent mapping and copying pixels. In renderPipelined this also covers frames
     * where nothing was finished.
     */
    override val lastReadMs: Double get() = readMs

    /**
     * Incremented once per drawScene. It acts as the clock for the cache's lastUsed stamps.
     */
    private var frameNo = 0L
    /**
     * Once set, render and renderPipelined fail through check, and further close calls return at
     * once.
     */
    private var closed = false

    /**
     * Runs on the thread with the current GL context. All five programs are compiled first, so a
     * shader error throws before the textures and buffers are created.
     */
    init {
        val ctx = Gl3D.context
        info = "${ctx?.description ?: "OpenGL"} · MSAA"

        prog = program(VS, FS)
        // The define is spliced in after the #version line by shader(). It removes the varyings,
        // shadow coordinate and outline code from VS, leaving only gl_Position.
        depthProg = program("#define DEPTH_ONLY\n", VS, DEPTH_FS)
        pickProg = program(VS, PICK_FS)
        blobProg = program(BLOB_VS, BLOB_FS)
        edgeProg = program(FULL_VS, EDGE_FS)

        // A core profile needs a bound VAO even for draws without attributes. The blob and
        // full-screen passes build positions from gl_VertexID with this empty one.
        emptyVao = GL33C.glGenVertexArrays()
        jointTex = GL33C.glGenTextures().also {
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, it)
            // Passing null allocates storage only. drawInstance fills it per skinned node with
            // glTexSubImage2D.
            GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA32F, maxJoints * 4, 1, 0,
                GL33C.GL_RGBA, GL33C.GL_FLOAT, null as FloatBuffer?)
            // The default minifying filter uses mipmaps, and this texture has a single level.
            // Without NEAREST here the texture would be incomplete, and fetches from it would
            // return zeros.
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST)
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST)
        }
        whiteTex = GL33C.glGenTextures().also {
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, it)
            // Each byte -1 is 0xFF, so this is one opaque white RGBA8 texel.
            MemoryStack.stackPush().use { s ->
                GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, 1, 1, 0,
                    GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, s.bytes(-1, -1, -1, -1))
            }
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST)
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST)
        }
        // Capped at 4 samples. The device's GL_MAX_SAMPLES may be lower, and every multisample
        // renderbuffer in ensureTarget uses this count.
        samples = minOf(4, GL33C.glGetInteger(GL33C.GL_MAX_SAMPLES))

        // Only the names are created here. ensurePbo gives the buffers storage on the first frame.
        GL33C.glGenBuffers(pbo)
        loadFelt()

        // Registered so the GL objects are freed while the context still exists.
        Gl3D.onShutdown { close() }
    }

    /**
     * Gerçek keçe dokusu (felt.jpg). Yoksa ya da yüklenemezse prosedürel gürültüye düşülür.
     */
    private fun loadFelt() {
        // A missing resource yields null and skips loading without a message. Only decode or GL
        // failures reach onFailure.
        javaClass.getResourceAsStream("/scene3d/textures/felt.jpg")?.use { it.readBytes() }?.let { bytes ->
            runCatching {
                val img = Gltf.decodeImage(bytes)
                feltTex = GL33C.glGenTextures()
                GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, feltTex)
                // The GL upload needs native memory, so the decoded bytes are copied into a direct
                // buffer. glTexImage2D copies them on upload, so the buffer is freed right after.
                val buf = MemoryUtil.memAlloc(img.rgba.size).put(img.rgba).flip()
                GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, img.w, img.h, 0,
                    GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, buf)
                MemoryUtil.memFree(buf)
                // Mipmaps and REPEAT matter because feltTex in FS samples object-space coordinates
                // times 1.7 on three planes, so the image tiles across large meshes and shrinks
                // with distance.
                GL33C.glGenerateMipmap(GL33C.GL_TEXTURE_2D)
                GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_REPEAT)
                GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_REPEAT)
                // Only the minifying filter is set; magnification keeps the GL default.
                GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR_MIPMAP_LINEAR)
            }.onFailure { System.err.println("Jointo 3B: keçe dokusu yüklenemedi: $it") }
        }
    }

    /**
     * A name the driver dropped gets -1. That value is cached too, and GL ignores uniform calls at
     * location -1, so each such name costs one lookup per program.
     */
    private fun uniformLoc(p: Int, name: String) =
        loc.getOrPut("$p:$name") { GL33C.glGetUniformLocation(p, name) }

    // ---- varlık yükleme ----
    private fun upload(a: GltfAsset): GpuAsset = assets.getOrPut(a) {
        // Estimated GPU bytes for this asset, used by trimCache. It is not measured from the
        // driver.
        var bytes = 0L
        // One texture per image slot, so material.image indexes straight into the array. A null
        // image maps to whiteTex to keep the indexes aligned.
        val textures = IntArray(a.images.size) { i ->
            val im = a.images[i] ?: return@IntArray whiteTex
            GL33C.glGenTextures().also { t ->
                GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, t)
                val buf = MemoryUtil.memAlloc(im.rgba.size).put(im.rgba).flip()
                GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, im.w, im.h, 0,
                    GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, buf)
                MemoryUtil.memFree(buf)
                // The factor 4/3 adds the mip chain. A 256x256 image has 262144 bytes and is
                // counted as 349525.
                bytes += im.rgba.size * 4L / 3
                GL33C.glGenerateMipmap(GL33C.GL_TEXTURE_2D)
                GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_REPEAT)
                GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_REPEAT)
            }
        }
        // Keyed by GPrim, so a primitive reached from several nodes is uploaded once and shares
        // one VAO.
        val prims = HashMap<GPrim, GpuPrim>()
        // Only primitives reached through a node with mesh >= 0 are uploaded. drawInstance skips
        // any primitive missing from this map.
        for (n in a.nodes) if (n.mesh >= 0) for (p in a.meshes[n.mesh].prims) if (prims[p] == null) {
            val nv = p.vertexCount
            // Interleaved layout per vertex, in floats: position 0, normal 3, uv 6, joints 8,
            // weights 12, outline normal 16, color 19.
            val data = FloatArray(nv * STRIDE_F)
            for (i in 0 until nv) {
                val o = i * STRIDE_F
                for (c in 0..2) { data[o + c] = p.pos[i * 3 + c]; data[o + 3 + c] = p.nor[i * 3 + c]; data[o + 16 + c] = p.outlineNor[i * 3 + c] }
                // Missing uv, joints or weights stay zero from the FloatArray initialiser.
                // Skinning is then disabled anyway, because skinned needs both joints and weights.
                p.uv?.let { data[o + 6] = it[i * 2]; data[o + 7] = it[i * 2 + 1] }
                // Joint indices are stored as floats. The shader rounds them back with int(f +
                // 0.5).
                p.joints?.let { j -> for (c in 0..3) data[o + 8 + c] = j[i * 4 + c] }
                p.weights?.let { w -> for (c in 0..3) data[o + 12 + c] = w[i * 4 + c] }
                // Without vertex colors, the color is set to (1,1,1,1), so uBase * vCol in FS
                // keeps the material color unchanged.
                p.colors?.let { cl -> for (c in 0..3) data[o + 19 + c] = cl[i * 4 + c] } ?: repeat(4) { data[o + 19 + it] = 1f }
            }
            // The VAO is bound before the element buffer, so the ibo binding is recorded inside
            // the VAO.
            val vao = GL33C.glGenVertexArrays(); GL33C.glBindVertexArray(vao)
            val vbo = GL33C.glGenBuffers()
            GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo)
            GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, data, GL33C.GL_STATIC_DRAW)
            val ibo = GL33C.glGenBuffers()
            GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, ibo)
            GL33C.glBufferData(GL33C.GL_ELEMENT_ARRAY_BUFFER, p.indices, GL33C.GL_STATIC_DRAW)
            bytes += data.size * 4L + p.indices.size * 4L
            val stride = STRIDE_F * 4
            var off = 0
            // The sizes must match locations 0 to 6 in VS, and off counts floats that are turned
            // into bytes. For location 5: 3+3+2+4+4 = 16 floats, which is 64 bytes.
            for ((loc, sz) in intArrayOf(3, 3, 2, 4, 4, 3, 4).withIndex()) {
                GL33C.glVertexAttribPointer(loc, sz, GL33C.GL_FLOAT, false, stride, off * 4L)
                GL33C.glEnableVertexAttribArray(loc); off += sz
            }
            // Unbinding the VAO first keeps later element buffer bindings from changing this
            // primitive's VAO.
            GL33C.glBindVertexArray(0)
            // A material index out of range gives null, which drawScene draws as white, lit and
            // untextured.
            prims[p] = GpuPrim(vao, vbo, ibo, p.indices.size, a.materials.getOrNull(p.material), p.joints != null && p.weights != null)
        }
        // lastUsed starts at the current frameNo, so a newly uploaded asset is not evicted in the
        // same frame.
        GpuAsset(prims, textures, frameNo, bytes)
    }

    /** Önbellekten bırak. */
    override fun release(asset: GltfAsset) {
        // Assets not in the cache are ignored. After removal, the next upload of the same object
        // rebuilds it from scratch.
        val g = assets.remove(asset) ?: return
        for (p in g.prims.values) { GL33C.glDeleteVertexArrays(p.vao); GL33C.glDeleteBuffers(p.vbo); GL33C.glDeleteBuffers(p.ibo) }
        // distinct is needed because several slots can hold whiteTex. That shared texture is
        // deleted only in close.
        for (t in g.textures.distinct()) if (t != whiteTex) GL33C.glDeleteTextures(t)
    }

    /**
     * Runs after each frame. Eviction starts above 512 MiB and stops below 384 MiB, so the cache
     * does not shrink on every frame.
     */
    private fun trimCache() {
        var total = assets.values.sumOf { it.bytes }
        if (total < 512L * 1024 * 1024) return
        // Oldest first. sortedBy builds a separate list, so release can remove entries from assets
        // without disturbing this loop.
        for ((a, g) in assets.entries.sortedBy { it.value.lastUsed }) {
            // With frameNo 100, an asset last used at 98 stays and one at 97 may go. The list is
            // sorted ascending, so once one recent asset is reached, all later ones are recent
            // too.
            if (total < 384L * 1024 * 1024 || g.lastUsed >= frameNo - 2) break
            total -= g.bytes; release(a)
        }
    }

    // ---- hedefler ----
    private fun ensureTarget(w: Int, h: Int) {
        // Returns at once when the size is unchanged, so rebuilding only happens when w or h
        // changes.
        if (w == fw && h == fh && fbo != 0) return
        if (fbo != 0) {
            GL33C.glDeleteFramebuffers(intArrayOf(fbo, resolveFbo, finalFbo))
            GL33C.glDeleteRenderbuffers(intArrayOf(colorRb, ndRb, depthRb))
            GL33C.glDeleteTextures(intArrayOf(resolveTex, ndTex, finalTex))
        }
        fw = w; fh = h
        fbo = GL33C.glGenFramebuffers(); GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, fbo)
        colorRb = GL33C.glGenRenderbuffers(); GL33C.glBindRenderbuffer(GL33C.GL_RENDERBUFFER, colorRb)
        // All attachments of a multisample FBO must share the same sample count, or the
        // completeness check below fails.
        GL33C.glRenderbufferStorageMultisample(GL33C.GL_RENDERBUFFER, samples, GL33C.GL_RGBA8, w, h)
        GL33C.glFramebufferRenderbuffer(GL33C.GL_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_RENDERBUFFER, colorRb)
        ndRb = GL33C.glGenRenderbuffers(); GL33C.glBindRenderbuffer(GL33C.GL_RENDERBUFFER, ndRb)
        // The normal/depth target is half-float: rgb is the normal mapped to 0..1, and alpha is
        // view depth divided by uFar.
        GL33C.glRenderbufferStorageMultisample(GL33C.GL_RENDERBUFFER, samples, GL33C.GL_RGBA16F, w, h)
        GL33C.glFramebufferRenderbuffer(GL33C.GL_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT1, GL33C.GL_RENDERBUFFER, ndRb)
        depthRb = GL33C.glGenRenderbuffers(); GL33C.glBindRenderbuffer(GL33C.GL_RENDERBUFFER, depthRb)
        GL33C.glRenderbufferStorageMultisample(GL33C.GL_RENDERBUFFER, samples, GL33C.GL_DEPTH_COMPONENT24, w, h)
        GL33C.glFramebufferRenderbuffer(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT, GL33C.GL_RENDERBUFFER, depthRb)
        // Routes FS output location 0 to color and location 1 to normal/depth.
        GL33C.glDrawBuffers(intArrayOf(GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_COLOR_ATTACHMENT1))
        // A failed check throws IllegalStateException with the given message, so a bad target size
        // surfaces at once.
        check(GL33C.glCheckFramebufferStatus(GL33C.GL_FRAMEBUFFER) == GL33C.GL_FRAMEBUFFER_COMPLETE) { "FBO eksik" }

        // Single-sample textures receive the resolved images and are later sampled by the edge
        // pass.
        resolveFbo = GL33C.glGenFramebuffers(); GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, resolveFbo)
        // ndTex stays 16-bit float after resolve, so depth ratios and normal dot products in
        // EDGE_FS keep their precision.
        resolveTex = ensureTargetTex(w, h, GL33C.GL_RGBA8, GL33C.GL_UNSIGNED_BYTE)
        ndTex = ensureTargetTex(w, h, GL33C.GL_RGBA16F, GL33C.GL_FLOAT)
        GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_TEXTURE_2D, resolveTex, 0)
        GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT1, GL33C.GL_TEXTURE_2D, ndTex, 0)
        check(GL33C.glCheckFramebufferStatus(GL33C.GL_FRAMEBUFFER) == GL33C.GL_FRAMEBUFFER_COMPLETE) { "çözüm FBO eksik" }

        // çizgili yüzey çıktısı: yalnız renk, aynı boyutta
        finalFbo = GL33C.glGenFramebuffers(); GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, finalFbo)
        finalTex = ensureTargetTex(w, h, GL33C.GL_RGBA8, GL33C.GL_UNSIGNED_BYTE)
        GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_TEXTURE_2D, finalTex, 0)
        check(GL33C.glCheckFramebufferStatus(GL33C.GL_FRAMEBUFFER) == GL33C.GL_FRAMEBUFFER_COMPLETE) { "son FBO eksik" }
        // Leaves the default framebuffer bound so later GL calls outside this class are not drawn
        // into these targets.
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0)
    }

    /**
     * Creates one single-level texture. NEAREST is needed because there are no mipmaps, and
     * CLAMP_TO_EDGE keeps the edge pass's neighbour taps at the border from wrapping to the
     * opposite side.
     */
    private fun ensureTargetTex(w: Int, h: Int, fmt: Int, type: Int): Int = GL33C.glGenTextures().also { t ->
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, t)
        // The null cast picks the ByteBuffer overload, which allocates storage without uploading
        // data.
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, fmt, w, h, 0, GL33C.GL_RGBA, type, null as ByteBuffer?)
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST)
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST)
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE)
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE)
    }

    private fun ensureShadow() {
        // Created once at a fixed size; later calls return at once.
        if (shadowFbo != 0) return
        shadowTex = GL33C.glGenTextures().also { t ->
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, t)
            GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_DEPTH_COMPONENT24, shadowSize, shadowSize, 0,
                GL33C.GL_DEPTH_COMPONENT, GL33C.GL_FLOAT, null as FloatBuffer?)
            // With comparison enabled, LINEAR lets texture() return a filtered 0..1 result instead
            // of a hard 0 or 1, and shadowAt averages nine of these.
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR)
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR)
            // Outside the map, the border depth is 1.0, so LEQUAL passes and those points count as
            // lit.
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_BORDER)
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_BORDER)
            MemoryStack.stackPush().use { s ->
                GL33C.glTexParameterfv(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_BORDER_COLOR, s.floats(1f, 1f, 1f, 1f))
            }
            // Required for sampling through sampler2DShadow, which returns the comparison result
            // instead of the stored depth.
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_COMPARE_MODE, GL33C.GL_COMPARE_REF_TO_TEXTURE)
            // A fragment counts as lit when its reference depth is less than or equal to the
            // stored depth.
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_COMPARE_FUNC, GL33C.GL_LEQUAL)
        }
        shadowFbo = GL33C.glGenFramebuffers(); GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, shadowFbo)
        GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT, GL33C.GL_TEXTURE_2D, shadowTex, 0)
        // With no color attachment, draw and read buffers must be NONE for the framebuffer to be
        // complete.
        GL33C.glDrawBuffer(GL33C.GL_NONE); GL33C.glReadBuffer(GL33C.GL_NONE)
        check(GL33C.glCheckFramebufferStatus(GL33C.GL_FRAMEBUFFER) == GL33C.GL_FRAMEBUFFER_COMPLETE) { "gölge FBO eksik" }
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0)
    }

    // ---- gölge: ışık uzayında gölge düşüren nesnelerin küresini örten ortografik ----
    private fun sceneSphere(items: List<DrawInstance>): Pair<Vec3, Float> {
        // Min and max start inverted, so the first corner sets both.
        var mn = Vec3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE)
        var mx = Vec3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
        // Only castShadow instances count, so the shadow map is fitted to casters alone.
        for (inst in items) if (inst.castShadow) {
            val (a, b) = inst.asset.bounds
            // All eight bounding-box corners go through root, because a rotation changes the
            // axis-aligned extent.
            for (cx in 0..1) for (cy in 0..1) for (cz in 0..1) {
                val p = inst.root.transformPoint(Vec3(if (cx == 0) a.x else b.x, if (cy == 0) a.y else b.y, if (cz == 0) a.z else b.z))
                mn = Vec3(minOf(mn.x, p.x), minOf(mn.y, p.y), minOf(mn.z, p.z))
                mx = Vec3(maxOf(mx.x, p.x), maxOf(mx.y, p.y), maxOf(mx.z, p.z))
            }
        }
        // With no caster, mn.x is still MAX_VALUE and above mx.x. The fallback is a unit sphere at
        // the origin.
        if (mn.x > mx.x) return Vec3(0f, 0f, 0f) to 1f
        // The radius is half the box diagonal, at least 0.5. A box from 0 to 2 on each axis gives
        // center (1,1,1) and radius sqrt(12)/2 ≈ 1.73.
        return (mn + mx) * 0.5f to maxOf(0.5f, (mx - mn).len() * 0.5f)
    }

    private fun shadowMatrix(items: List<DrawInstance>, light: Light3D): Mat4 {
        val (c, r) = sceneSphere(items)
        // sunDir points toward the sun, because the light camera is placed along +d from the
        // center.
        val d = light.sunDir.normalized()
        // The eye sits 2r from the center, so the sphere covers depth r to 3r, inside near 0.01
        // and far 4r. With r = 1.73, depth runs 1.73 to 5.2 and far is 6.93.
        val eye = c + d * (2f * r)
        // When the sun is nearly vertical, up switches to +Z so lookAt does not get an up vector
        // parallel to the view direction.
        val up = if (kotlin.math.abs(light.sunDir.y) > 0.98f) Vec3(0f, 0f, 1f) else Vec3(0f, 1f, 0f)
        // The ortho box from -r to r covers the sphere's cross-section in the light's view.
        return Mat4.ortho(-r, r, -r, r, 0.01f, 4f * r) * Mat4.lookAt(eye, c, up)
    }

    // ---- çizim (ortak) ----
    private fun drawInstance(p: Int, inst: DrawInstance, g: GpuAsset, jbuf: FloatBuffer,
                             perPrim: (GpuPrim) -> Unit, draw: (GpuPrim) -> Unit) {
        // Walks every node. Hidden node indexes are skipped. A skinned node uploads joint
        // matrices, and any other node sets uModel from its global transform.
        for ((ni, node) in inst.asset.nodes.withIndex()) {
            if (node.mesh < 0 || ni in inst.asset.hidden) continue
            val skin = inst.asset.skins.getOrNull(node.skin)
            if (skin != null) {
                // jbuf is shared across nodes and cleared for each skinned node.
                jbuf.clear()
                // Joints past maxJoints are not written, so their texels keep older data.
                val n = minOf(skin.joints.size, maxJoints)
                for (j in 0 until n) {
                    // globals[joint] * ibm[j] is the skinning matrix. Its m array is sent to the
                    // shader the same way as uModel without transpose, so each group of four
                    // floats is one column.
                    val pm = inst.globals[skin.joints[j]] * skin.ibm[j]
                    jbuf.put(pm.m)
                }
                jbuf.flip()
                // Unit 1 holds the joint texture for the color, depth and pick programs alike.
                GL33C.glActiveTexture(GL33C.GL_TEXTURE1)
                GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, jointTex)
                // Only the first n * 4 texels are updated; the rest of the row keeps earlier data.
                GL33C.glTexSubImage2D(GL33C.GL_TEXTURE_2D, 0, 0, 0, n * 4, 1, GL33C.GL_RGBA, GL33C.GL_FLOAT, jbuf)
            } else GL33C.glUniformMatrix4fv(uniformLoc(p, "uModel"), false, inst.globals[ni].m)
            for (pr in inst.asset.meshes[node.mesh].prims) {
                val gp = g.prims[pr] ?: continue
                // A primitive is skinned only when its node has a skin and the primitive itself
                // has joints and weights.
                GL33C.glUniform1i(uniformLoc(p, "uSkinned"), if (skin != null && gp.skinned) 1 else 0)
                // perPrim sets material state before the VAO is bound. draw then issues one or
                // more draw calls with that VAO.
                perPrim(gp)
                GL33C.glBindVertexArray(gp.vao)
                draw(gp)
            }
        }
    }

    private fun drawScene(items: List<DrawInstance>, cam: Camera3D, light: Light3D, look: Look3D, w: Int, h: Int) {
        // Incremented before upload, so lastUsed for this frame equals frameNo and trimCache keeps
        // these assets.
        frameNo++
        ensureTarget(w, h); ensureShadow()
        // gpu is parallel to items by index, and the later passes look it up by the same k.
        val gpu = items.map { upload(it.asset).also { g -> g.lastUsed = frameNo } }
        val vp = Mat4.perspective(cam.fovRad(), w / h.toFloat(), cam.near, cam.far, true) * cam.view()
        // The view matrix is also sent on its own, so VS can compute a positive linear view depth
        // for the normal/depth target.
        val view = cam.view()

        // jbuf holds maxJoints * 16 floats on LWJGL's thread-local stack and is released when use
        // ends.
        MemoryStack.stackPush().use { s ->
            val jbuf = s.mallocFloat(maxJoints * 16)

            // 1) gölge haritası
            var shadowVP: Mat4? = null
            // With shadows off or no items, shadowVP stays null, and the color pass sends
            // uHasShadow = 0.
            if (look.shadows && items.isNotEmpty()) {
                ensureShadow()
                val svp = shadowMatrix(items, light); shadowVP = svp
                GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, shadowFbo)
                GL33C.glViewport(0, 0, shadowSize, shadowSize)
                GL33C.glClear(GL33C.GL_DEPTH_BUFFER_BIT)
                // Depth state is set explicitly here because the blob and edge passes change it.
                GL33C.glEnable(GL33C.GL_DEPTH_TEST); GL33C.glDepthFunc(GL33C.GL_LESS); GL33C.glDepthMask(true)
                // Culling is off so both faces write depth, which lets thin or open meshes cast
                // shadows.
                GL33C.glDisable(GL33C.GL_BLEND); GL33C.glDisable(GL33C.GL_CULL_FACE)
                // The positive offset pushes stored depths away from the light. Together with the
                // 0.0015 bias in shadowAt, this reduces lit surfaces shadowing themselves.
                GL33C.glEnable(GL33C.GL_POLYGON_OFFSET_FILL); GL33C.glPolygonOffset(2f, 4f)
                GL33C.glUseProgram(depthProg)
                GL33C.glUniformMatrix4fv(uniformLoc(depthProg, "uVP"), false, svp.m)
                GL33C.glUniform1i(uniformLoc(depthProg, "uJointTex"), 1)
                for ((k, inst) in items.withIndex()) if (inst.castShadow)
                    // The empty perPrim skips materials; only geometry reaches the depth map.
                    drawInstance(depthProg, inst, gpu[k], jbuf, {}) { gp ->
                        GL33C.glDrawElements(GL33C.GL_TRIANGLES, gp.count, GL33C.GL_UNSIGNED_INT, 0)
                    }
                GL33C.glDisable(GL33C.GL_POLYGON_OFFSET_FILL)
            }

            // 2) sahne → MSAA hedefi (renk + normal/derinlik)
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, fbo)
            GL33C.glViewport(0, 0, w, h)
            // Both outputs are stated again on fbo before clearing, so the color and normal/depth
            // targets both receive writes.
            GL33C.glDrawBuffers(intArrayOf(GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_COLOR_ATTACHMENT1))
            // skyTint is an ARGB int, and its color channels are multiplied by alpha. 0x80FF0000
            // gives alpha 0.502 and a clear color of (0.502, 0, 0, 0.502).
            val sky = light.skyTint
            val ca = ((sky ushr 24) and 0xFF) / 255f
            GL33C.glClearColor(((sky shr 16) and 0xFF) / 255f * ca, ((sky shr 8) and 0xFF) / 255f * ca,
                (sky and 0xFF) / 255f * ca, ca)
            GL33C.glClearDepth(1.0)
            // This clear also fills attachment 1 with the sky color, so the next line resets it to
            // zero. Alpha 0 there marks background for EDGE_FS, which requires nd.a > 0.
            GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT or GL33C.GL_DEPTH_BUFFER_BIT)
            GL33C.glClearBufferfv(GL33C.GL_COLOR, 1, floatArrayOf(0f, 0f, 0f, 0f))
            GL33C.glEnable(GL33C.GL_DEPTH_TEST); GL33C.glDepthFunc(GL33C.GL_LESS); GL33C.glDepthMask(true)
            GL33C.glDisable(GL33C.GL_BLEND)
            // Clockwise triangles count as front faces, both for the culling below and for
            // gl_FrontFacing in FS.
            GL33C.glFrontFace(GL33C.GL_CW)
            GL33C.glUseProgram(prog)
            GL33C.glUniformMatrix4fv(uniformLoc(prog, "uVP"), false, vp.m)
            GL33C.glUniformMatrix4fv(uniformLoc(prog, "uView"), false, view.m)
            // Dividing by uFar keeps the stored depth between 0 and 1 for geometry inside the far
            // plane.
            GL33C.glUniform1f(uniformLoc(prog, "uFar"), cam.far)
            // Lets VS turn the outline width in pixels into clip-space units.
            GL33C.glUniform2f(uniformLoc(prog, "uViewport"), w.toFloat(), h.toFloat())
            GL33C.glUniform3f(uniformLoc(prog, "uSunDir"), light.sunDir.x, light.sunDir.y, light.sunDir.z)
            GL33C.glUniform3f(uniformLoc(prog, "uSunCol"), light.sunColor.x, light.sunColor.y, light.sunColor.z)
            GL33C.glUniform3f(uniformLoc(prog, "uShadowCol"), light.shadowColor.x, light.shadowColor.y, light.shadowColor.z)
            GL33C.glUniform3f(uniformLoc(prog, "uAmbient"), light.ambient.x, light.ambient.y, light.ambient.z)
            // Lights past Light3D.MAX_POINTS are ignored. FS declares arrays of 4 and stops at
            // uPointN.
            val np = minOf(light.points.size, Light3D.MAX_POINTS)
            GL33C.glUniform1i(uniformLoc(prog, "uPointN"), np)
            for (i in 0 until np) {
                val pl = light.points[i]
                // The w component carries range. FS attenuates linearly as 1 - dist/range, clamped
                // to 0..1.
                GL33C.glUniform4f(uniformLoc(prog, "uPointPos[$i]"), pl.pos.x, pl.pos.y, pl.pos.z, pl.range)
                GL33C.glUniform3f(uniformLoc(prog, "uPointCol[$i]"), pl.color.x, pl.color.y, pl.color.z)
            }
            GL33C.glUniform3f(uniformLoc(prog, "uInk"), light.ink.x, light.ink.y, light.ink.z)
            // Three or more bands give a three-step ramp in FS; fewer give two steps.
            GL33C.glUniform1i(uniformLoc(prog, "uBands"), look.bands)
            GL33C.glUniform1f(uniformLoc(prog, "uFelt"), look.felt)
            GL33C.glUniform1i(uniformLoc(prog, "uStitch"), if (look.stitch) 1 else 0)
            // Scales the stitch dash period with image height relative to 720. At h = 1440 the
            // value is 2 and the period is 18 px; it is clamped to 0.5..3.
            GL33C.glUniform1f(uniformLoc(prog, "uPxScale"), (h / 720f).coerceIn(0.5f, 3f))
            // Sampler units: 0 is the material texture, 1 the joints, 2 the shadow map and 3 the
            // felt. The textures themselves are bound just below.
            GL33C.glUniform1i(uniformLoc(prog, "uTex"), 0)
            GL33C.glUniform1i(uniformLoc(prog, "uJointTex"), 1)
            GL33C.glUniform1i(uniformLoc(prog, "uShadowMap"), 2)
            GL33C.glUniform1i(uniformLoc(prog, "uFeltTex"), 3)
            GL33C.glUniform1i(uniformLoc(prog, "uHasShadow"), if (shadowVP != null) 1 else 0)
            GL33C.glUniform1i(uniformLoc(prog, "uHasFelt"), if (feltTex != 0) 1 else 0)
            if (shadowVP != null) {
                GL33C.glUniformMatrix4fv(uniformLoc(prog, "uShadowVP"), false, shadowVP.m)
                GL33C.glUniform1f(uniformLoc(prog, "uShadowTexel"), 1f / shadowSize)
            }
            // shadowTex is bound even when shadows are off. shadowAt returns 1.0 early in that
            // case.
            GL33C.glActiveTexture(GL33C.GL_TEXTURE2); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, shadowTex)
            GL33C.glActiveTexture(GL33C.GL_TEXTURE3)
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, if (feltTex != 0) feltTex else whiteTex)
            // Unit 1 is bound last here, and drawInstance binds it again for each skinned node.
            GL33C.glActiveTexture(GL33C.GL_TEXTURE1); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, jointTex)

            val outlinePx = look.outlinePx(h)
            val blobs = ArrayList<DrawInstance>()
            for ((k, inst) in items.withIndex()) {
                val g = gpu[k]
                // Instances with blobRadius > 0 are collected, and their blobs are drawn after all
                // meshes so depth testing sees the finished geometry.
                if (inst.blobRadius > 0f) blobs.add(inst)
                GL33C.glUniform1f(uniformLoc(prog, "uFeltScale"), inst.feltScale)
                GL33C.glUniform1f(uniformLoc(prog, "uHighlight"), inst.highlight)
                drawInstance(prog, inst, g, jbuf, { gp ->
                    val mat = gp.material
                    // With no material, the base color is white.
                    val bc = mat?.baseColor ?: WHITE
                    // The tint multiplies rgb only; alpha comes from the material.
                    GL33C.glUniform4f(uniformLoc(prog, "uBase"), bc[0] * inst.tint.x, bc[1] * inst.tint.y, bc[2] * inst.tint.z, bc[3])
                    GL33C.glUniform1i(uniformLoc(prog, "uUnlit"), if (mat?.unlit == true) 1 else 0)
                    GL33C.glActiveTexture(GL33C.GL_TEXTURE0)
                    // A negative or out-of-range image index, or a slot holding whiteTex for a
                    // null image, yields null, which sends uHasTex = 0.
                    val tex = mat?.image?.takeIf { it >= 0 }?.let { g.textures.getOrNull(it) }?.takeIf { it != whiteTex }
                    GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, tex ?: whiteTex)
                    // Filters live on the texture object, and one image can serve materials with
                    // different nearest flags. Each bind therefore applies this material's choice
                    // again.
                    if (mat != null && tex != null) {
                        val f = if (mat.nearest) GL33C.GL_NEAREST else GL33C.GL_LINEAR
                        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, f)
                        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, if (mat.nearest) GL33C.GL_NEAREST else GL33C.GL_LINEAR_MIPMAP_LINEAR)
                    }
                    GL33C.glUniform1i(uniformLoc(prog, "uHasTex"), if (tex != null) 1 else 0)
                }) { gp ->
                    val mat = gp.material
                    // Double-sided materials turn culling off for the fill draw only; the outline
                    // draw turns it back on.
                    if (mat?.doubleSided == true) GL33C.glDisable(GL33C.GL_CULL_FACE)
                    else { GL33C.glEnable(GL33C.GL_CULL_FACE); GL33C.glCullFace(GL33C.GL_BACK) }
                    // Zero selects the normal lit path in both VS and FS.
                    GL33C.glUniform1f(uniformLoc(prog, "uOutline"), 0f)
                    GL33C.glDrawElements(GL33C.GL_TRIANGLES, gp.count, GL33C.GL_UNSIGNED_INT, 0)
                    // kontur: yalnız arka yüzler, normal boyunca şişirilmiş, piksel-sabit kalınlık
                    if (outlinePx > 0f && inst.outline) {
                        // Front faces are culled, so only the back faces, pushed outward along
                        // aONor in VS, remain visible as a rim around the silhouette. A 3 px width
                        // at 1280 px adds 3 * 2/1280 in NDC, which is exactly 3 pixels.
                        GL33C.glEnable(GL33C.GL_CULL_FACE); GL33C.glCullFace(GL33C.GL_FRONT)
                        // FS also writes zeros to oND on this path. Masking keeps the mesh's
                        // normal and depth in the second target, so the edge pass does not see
                        // outlines.
                        GL33C.glColorMaski(1, false, false, false, false)   // ND'ye yazma
                        GL33C.glUniform1f(uniformLoc(prog, "uOutline"), outlinePx * inst.outlineScale)
                        GL33C.glDrawElements(GL33C.GL_TRIANGLES, gp.count, GL33C.GL_UNSIGNED_INT, 0)
                        // Mask and culling are restored for the next primitive's fill draw.
                        GL33C.glColorMaski(1, true, true, true, true)
                        GL33C.glCullFace(GL33C.GL_BACK)
                    }
                }
            }

            // 3) oturma gölgeleri: yerde yumuşak yuvarlak lekeler
            if (blobs.isNotEmpty()) {
                GL33C.glUseProgram(blobProg)
                GL33C.glUniformMatrix4fv(uniformLoc(blobProg, "uVP"), false, vp.m)
                // The shadow color is scaled per channel by fixed factors, and no lighting
                // applies.
                GL33C.glUniform3f(uniformLoc(blobProg, "uTint"), light.shadowColor.x * 0.35f, light.shadowColor.y * 0.30f, light.shadowColor.z * 0.40f)
                // ONE with ONE_MINUS_SRC_ALPHA matches BLOB_FS, which outputs tint * a with alpha
                // a, a premultiplied color.
                GL33C.glEnable(GL33C.GL_BLEND); GL33C.glBlendFunc(GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA)
                // Depth writes are off so overlapping blobs do not hide each other. Depth testing
                // stays on, so meshes in front still cover them.
                GL33C.glDepthMask(false); GL33C.glDisable(GL33C.GL_CULL_FACE)
                // lekeler normal/derinlik ekine yazmaz
                GL33C.glColorMaski(1, false, false, false, false)
                // The negative offset pulls blobs toward the camera to beat a ground plane at the
                // same height. BLOB_VS also lifts them by 0.004 in y.
                GL33C.glEnable(GL33C.GL_POLYGON_OFFSET_FILL); GL33C.glPolygonOffset(-1f, -4f)
                // BLOB_VS builds the quad from gl_VertexID: ids 0 to 3 give corners (-1,-1),
                // (1,-1), (-1,1), (1,1). These are laid flat in XZ around uCenter and scaled by
                // its w radius.
                GL33C.glBindVertexArray(emptyVao)
                for (b in blobs) {
                    GL33C.glUniform4f(uniformLoc(blobProg, "uCenter"), b.blobAt.x, b.blobAt.y, b.blobAt.z, b.blobRadius)
                    GL33C.glDrawArrays(GL33C.GL_TRIANGLE_STRIP, 0, 4)
                }
                // Restores the state the mesh pass expects in the next frame.
                GL33C.glColorMaski(1, true, true, true, true)
                GL33C.glDisable(GL33C.GL_POLYGON_OFFSET_FILL)
                GL33C.glDepthMask(true); GL33C.glDisable(GL33C.GL_BLEND)
            }
            GL33C.glBindVertexArray(0)
        }

        // 4) MSAA çözümü: renk → çözüm-renk, normal/derinlik → nd dokusu
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, fbo)
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, resolveFbo)
        GL33C.glReadBuffer(GL33C.GL_COLOR_ATTACHMENT0)
        GL33C.glDrawBuffers(intArrayOf(GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_NONE))
        // Same-size multisample resolves combine the samples regardless of filter. At silhouettes,
        // nd therefore holds averaged normals and depths.
        GL33C.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h, GL33C.GL_COLOR_BUFFER_BIT, GL33C.GL_NEAREST)
        GL33C.glReadBuffer(GL33C.GL_COLOR_ATTACHMENT1)
        GL33C.glDrawBuffers(intArrayOf(GL33C.GL_NONE, GL33C.GL_COLOR_ATTACHMENT1))
        GL33C.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h, GL33C.GL_COLOR_BUFFER_BIT, GL33C.GL_NEAREST)
        // Restores both draw buffers on resolveFbo.
        GL33C.glDrawBuffers(intArrayOf(GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_COLOR_ATTACHMENT1))

        // 5) çizgi yüzeyi: son renk = çözüm-renk + kenar yerleşimi (normal/derinlik kenarı)
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, finalFbo)
        // The edge pass reads resolveTex and ndTex, and writes the final image into finalTex.
        GL33C.glViewport(0, 0, w, h)
        GL33C.glDisable(GL33C.GL_DEPTH_TEST); GL33C.glDisable(GL33C.GL_CULL_FACE); GL33C.glDisable(GL33C.GL_BLEND)
        GL33C.glUseProgram(edgeProg)
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, resolveTex)
        GL33C.glActiveTexture(GL33C.GL_TEXTURE1); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, ndTex)
        GL33C.glUniform1i(uniformLoc(edgeProg, "uColor"), 0)
        GL33C.glUniform1i(uniformLoc(edgeProg, "uND"), 1)
        // uTexel is one pixel in UV units, and uWidth scales the neighbour distance. At h = 720
        // the distance is 1.2 px, at h = 1440 it is 2.4 px, clamped to 0.8..3.
        GL33C.glUniform2f(uniformLoc(edgeProg, "uTexel"), 1f / w, 1f / h)
        GL33C.glUniform3f(uniformLoc(edgeProg, "uInk"), light.ink.x, light.ink.y, light.ink.z)
        GL33C.glUniform1f(uniformLoc(edgeProg, "uWidth"), (h / 720f * 1.2f).coerceIn(0.8f, 3f))
        // With uInner = 0, EDGE_FS copies the resolved color unchanged.
        GL33C.glUniform1i(uniformLoc(edgeProg, "uInner"), if (look.inner) 1 else 0)
        GL33C.glBindVertexArray(emptyVao)
        // FULL_VS makes one triangle from ids 0 to 2 with UVs (0,0), (2,0), (0,2), which reach
        // clip corners (-1,-1), (3,-1), (-1,3) and cover the whole screen.
        GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3)
        GL33C.glBindVertexArray(0)
        GL33C.glEnable(GL33C.GL_DEPTH_TEST)

        // Trimming comes last, when every asset of this frame is already stamped with frameNo.
        trimCache()
    }

    // ---- readback (çevrimli PBO + Skia görüntüsü) ----
    private fun ensurePbo(w: Int, h: Int) {
        // RGBA8 bytes for the frame. 1920x1080 needs 8,294,400 bytes.
        val need = w.toLong() * h * 4
        if (need <= pboBytes) return
        // glBufferData without data reallocates both buffers to the new size.
        for (b in pbo) { GL33C.glBindBuffer(GL33C.GL_PIXEL_PACK_BUFFER, b); GL33C.glBufferData(GL33C.GL_PIXEL_PACK_BUFFER, need, GL33C.GL_STREAM_READ) }
        GL33C.glBindBuffer(GL33C.GL_PIXEL_PACK_BUFFER, 0)
        pboBytes = need
        pendingPbo = -1   // büyüyen tamponları yeniden ayırır: bekleyen okuma oraya yazdı, geçersiz artık
    }

    /** Çizili kareyi PBO'ya okumayı başlatır; sonucu finishRead alır. */
    private fun startRead(idx: Int, w: Int, h: Int) {
        // Reads the edge pass output in finalFbo, not the multisampled target.
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, finalFbo)
        GL33C.glReadBuffer(GL33C.GL_COLOR_ATTACHMENT0)
        // RGBA8 rows are always a multiple of 4 bytes, so packed rows are exactly w * 4 bytes.
        // finishRead relies on that stride.
        GL33C.glPixelStorei(GL33C.GL_PACK_ALIGNMENT, 4)
        GL33C.glBindBuffer(GL33C.GL_PIXEL_PACK_BUFFER, pbo[idx])
        // Offset 0 into the bound pack buffer, so the call only queues the copy.
        GL33C.glReadPixels(0, 0, w, h, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, 0L)   // PBO'ya, eşzamansız
        GL33C.glBindBuffer(GL33C.GL_PIXEL_PACK_BUFFER, 0)
        // Binding FRAMEBUFFER to 0 resets both the read and draw bindings.
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0)
    }

    /** Başlatılmış bir okumayı bitirir: PBO'yu eşler, bitmap'e (gerekirse satır satır) kopyalar. */
    private fun finishRead(idx: Int, w: Int, h: Int): Image {
        // The bitmap is kept between frames and reallocated only when the size changes.
        if (bitmap == null || bw != w || bh != h) {
            bitmap?.close()
            val bmp = Bitmap()
            // Premultiplied RGBA_8888 matches the byte order read from GL. The clear color in
            // drawScene is already premultiplied.
            bmp.allocPixels(ImageInfo(w, h, ColorType.RGBA_8888, ColorAlphaType.PREMUL, ColorSpace.sRGB))
            bitmap = bmp; bw = w; bh = h
        }
        val bmp = bitmap!!
        val size = w.toLong() * h * 4
        GL33C.glBindBuffer(GL33C.GL_PIXEL_PACK_BUFFER, pbo[idx])
        // Mapping for reading waits until the queued glReadPixels into this buffer has finished.
        val buf = GL33C.glMapBufferRange(GL33C.GL_PIXEL_PACK_BUFFER, 0, size, GL33C.GL_MAP_READ_BIT)
        try {
            val pm = bmp.peekPixels() ?: error("bitmap pikselleri yok")
            // Skia's row stride may be wider than w * 4.
            val row = pm.rowBytes
            // If mapping returns null, no copy happens, and the bitmap keeps its previous pixels.
            if (buf != null) {
                val src = MemoryUtil.memAddress(buf)
                // With equal strides, one copy moves the whole frame; otherwise each of the h rows
                // is copied separately. Rows are copied in the order glReadPixels wrote them,
                // starting from the bottom of the framebuffer.
                if (row == w * 4) MemoryUtil.memCopy(src, pm.addr, size)
                else for (y in 0 until h) MemoryUtil.memCopy(src + y * w * 4L, pm.addr + y * row, w * 4L)
            }
        } finally {
            // Unmapped in finally, so the buffer is released even when peekPixels throws.
            GL33C.glUnmapBuffer(GL33C.GL_PIXEL_PACK_BUFFER)
            GL33C.glBindBuffer(GL33C.GL_PIXEL_PACK_BUFFER, 0)
        }
        // Tells Skia the pixels changed, so images made from the bitmap do not reuse stale
        // contents.
        bmp.notifyPixelsChanged()
        return Image.makeFromBitmap(bmp)
    }

    /**
     * Synchronous path: draws and reads the same frame, and returns its image.
     */
    override fun render(items: List<DrawInstance>, cam: Camera3D, light: Light3D, look: Look3D,
                        w: Int, h: Int): Image {
        check(!closed) { "çizici kapatıldı" }
        val t0 = System.nanoTime()
        drawScene(items, cam, light, look, w, h)
        ensurePbo(w, h)
        // Buffers alternate so a pipelined read still pending in the other buffer is not
        // overwritten.
        val idx = pboNext; pboNext = 1 - pboNext
        startRead(idx, w, h)
        val t1 = System.nanoTime()
        val img = finishRead(idx, w, h)   // aynı karenin okumasını hemen bitirir
        val t2 = System.nanoTime()
        // drawMs covers drawing and queuing the read; readMs covers the wait for the map and the
        // copy.
        drawMs = (t1 - t0) / 1e6; readMs = (t2 - t1) / 1e6
        pendingPbo = -1   // bekleyen okuma bırakılır
        return img
    }

    /**
     * Returns the previous frame's image and leaves this frame's read pending. Frame 1 reads into
     * buffer 0 and returns null. Frame 2 reads into 1 and finishes 0, returning frame 1. Frame 3
     * reads into 0 and finishes 1.
     */
    override fun renderPipelined(items: List<DrawInstance>, cam: Camera3D, light: Light3D, look: Look3D,
                                 w: Int, h: Int): Image? {
        check(!closed) { "çizici kapatıldı" }
        val t0 = System.nanoTime()
        drawScene(items, cam, light, look, w, h)
        ensurePbo(w, h)
        val idx = pboNext; pboNext = 1 - pboNext
        startRead(idx, w, h)
        val t1 = System.nanoTime()
        val prev = pendingPbo
        // Null when nothing is pending, as on the first call, after render or after ensurePbo grew
        // the buffers. The prev != idx test keeps it from finishing the buffer just written.
        val img = if (prev >= 0 && prev != idx) finishRead(prev, pendingW, pendingH) else null
        // The size is saved because the pending frame must be copied with its own dimensions.
        pendingPbo = idx; pendingW = w; pendingH = h
        drawMs = (t1 - t0) / 1e6; readMs = (System.nanoTime() - t1) / 1e6
        return img
    }

    /**
     * Returns 0 for a point outside the image or for empty space; otherwise it returns the item's
     * index plus 1. The id goes into the RGB bytes, low byte first.
     */
    override fun pick(items: List<DrawInstance>, cam: Camera3D, w: Int, h: Int, x: Int, y: Int): Int {
        // Out-of-range coordinates return 0 before any GL work.
        if (x !in 0 until w || y !in 0 until h) return 0
        // Single-sample target, so the read pixel holds one exact id and never a mix of samples.
        if (pickFbo == 0 || pw != w || ph != h) {
            if (pickFbo != 0) { GL33C.glDeleteFramebuffers(pickFbo); GL33C.glDeleteRenderbuffers(intArrayOf(pickRb, pickDepth)) }
            pw = w; ph = h
            pickFbo = GL33C.glGenFramebuffers(); GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, pickFbo)
            pickRb = GL33C.glGenRenderbuffers(); GL33C.glBindRenderbuffer(GL33C.GL_RENDERBUFFER, pickRb)
            GL33C.glRenderbufferStorage(GL33C.GL_RENDERBUFFER, GL33C.GL_RGBA8, w, h)
            GL33C.glFramebufferRenderbuffer(GL33C.GL_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_RENDERBUFFER, pickRb)
            pickDepth = GL33C.glGenRenderbuffers(); GL33C.glBindRenderbuffer(GL33C.GL_RENDERBUFFER, pickDepth)
            GL33C.glRenderbufferStorage(GL33C.GL_RENDERBUFFER, GL33C.GL_DEPTH_COMPONENT24, w, h)
            GL33C.glFramebufferRenderbuffer(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT, GL33C.GL_RENDERBUFFER, pickDepth)
        }
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, pickFbo)
        GL33C.glViewport(0, 0, w, h)
        // Cleared to zero, which reads back as id 0, meaning nothing was hit.
        GL33C.glClearColor(0f, 0f, 0f, 0f); GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT or GL33C.GL_DEPTH_BUFFER_BIT)
        GL33C.glEnable(GL33C.GL_DEPTH_TEST); GL33C.glDepthMask(true); GL33C.glDisable(GL33C.GL_BLEND)
        // Culling is off so back-facing or double-sided parts are still hit.
        GL33C.glDisable(GL33C.GL_CULL_FACE)
        GL33C.glFrontFace(GL33C.GL_CW)

        // Same projection as drawScene, so pick pixels line up with the rendered image for the
        // same camera and size.
        val vp = Mat4.perspective(cam.fovRad(), w / h.toFloat(), cam.near, cam.far, true) * cam.view()
        GL33C.glUseProgram(pickProg)
        GL33C.glUniformMatrix4fv(uniformLoc(pickProg, "uVP"), false, vp.m)
        GL33C.glUniform1i(uniformLoc(pickProg, "uJointTex"), 1)
        // pickProg aynı VAO'ları çizer; kimlik = öğe sırası + 1 (0: boşluk)
        MemoryStack.stackPush().use { s ->
            val jbuf = s.mallocFloat(maxJoints * 16)
            // Items that are not pickable are not drawn, so they never hide pickable items behind
            // them.
            for ((k, inst) in items.withIndex()) if (inst.pickable) {
                val id = k + 1
                // id 300 becomes bytes (44, 1, 0), each divided by 255. RGBA8 stores n/255
                // exactly, so the readback below restores 300.
                GL33C.glUniform3f(uniformLoc(pickProg, "uId"), (id and 0xFF) / 255f, ((id shr 8) and 0xFF) / 255f, ((id shr 16) and 0xFF) / 255f)
                // upload may create GPU data for an asset not yet cached. lastUsed is not updated
                // here.
                drawInstance(pickProg, inst, upload(inst.asset), jbuf, {}) { gp ->
                    GL33C.glDrawElements(GL33C.GL_TRIANGLES, gp.count, GL33C.GL_UNSIGNED_INT, 0)
                }
            }
        }
        GL33C.glBindVertexArray(0)

        // Reads one pixel synchronously. x and y go straight to glReadPixels, whose origin is the
        // bottom-left corner.
        val px = MemoryStack.stackPush().use { s ->
            val b = s.malloc(4)
            GL33C.glReadPixels(x, y, 1, 1, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, b)
            (b[0].toInt() and 0xFF) or ((b[1].toInt() and 0xFF) shl 8) or ((b[2].toInt() and 0xFF) shl 16)
        }
        // Rebinds the default framebuffer so later drawing does not go into the pick target.
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0)
        return px
    }

    override fun close() {
        if (closed) return
        closed = true
        // toList copies the keys because release removes entries from assets.
        for (a in assets.keys.toList()) release(a)
        // Each target group is deleted only if it was created, judged by its framebuffer name
        // being non-zero.
        if (fbo != 0) { GL33C.glDeleteFramebuffers(intArrayOf(fbo, resolveFbo, finalFbo)); GL33C.glDeleteRenderbuffers(intArrayOf(colorRb, ndRb, depthRb)); GL33C.glDeleteTextures(intArrayOf(resolveTex, ndTex, finalTex)) }
        if (shadowFbo != 0) { GL33C.glDeleteFramebuffers(shadowFbo); GL33C.glDeleteTextures(shadowTex) }
        if (pickFbo != 0) { GL33C.glDeleteFramebuffers(pickFbo); GL33C.glDeleteRenderbuffers(intArrayOf(pickRb, pickDepth)) }
        GL33C.glDeleteBuffers(pbo)
        // whiteTex is deleted here only. release and trimCache skip it because assets share it.
        GL33C.glDeleteTextures(intArrayOf(jointTex, whiteTex))
        if (feltTex != 0) GL33C.glDeleteTextures(feltTex)
        GL33C.glDeleteVertexArrays(emptyVao)
        for (p in intArrayOf(prog, depthProg, pickProg, blobProg, edgeProg)) GL33C.glDeleteProgram(p)
        // The Skia bitmap holds native memory, so it is closed explicitly.
        bitmap?.close(); bitmap = null
    }

    // ---- kaynaklar ----
    internal class GpuPrim(val vao: Int, val vbo: Int, val ibo: Int, val count: Int, val material: GMaterial?, val skinned: Boolean)
    /**
     * lastUsed is stamped by drawScene each frame and read by trimCache. bytes is the estimate
     * from upload and never changes.
     */
    internal class GpuAsset(val prims: Map<GPrim, GpuPrim>, val textures: IntArray, var lastUsed: Long, val bytes: Long)

    /**
     * Shorthand for a program without extra defines.
     */
    private fun program(vs: String, fs: String) = program("", vs, fs)

    /**
     * Throws on a link failure with the driver's log. A compile failure throws earlier from
     * shader.
     */
    private fun program(defs: String, vs: String, fs: String): Int {
        val p = GL33C.glCreateProgram()
        val v = shader(defs, GL33C.GL_VERTEX_SHADER, vs)
        val f = shader(defs, GL33C.GL_FRAGMENT_SHADER, fs)
        GL33C.glAttachShader(p, v); GL33C.glAttachShader(p, f)
        GL33C.glLinkProgram(p)
        if (GL33C.glGetProgrami(p, GL33C.GL_LINK_STATUS) != GL33C.GL_TRUE)
            error("program bağlanamadı: ${GL33C.glGetProgramInfoLog(p)}")
        /**
         * Attached shaders are only flagged for deletion here; GL frees them along with the
         * program.
         */
        GL33C.glDeleteShader(v); GL33C.glDeleteShader(f)
        return p
    }

    /**
     * Compiles one stage. Defines are inserted after the first line, and a compile failure throws
     * with the driver's log.
     */
    private fun shader(defs: String, t: Int, src: String): Int {
        // #version ilk satır olmalı: birleşik kaynakta tanımlar onun hemen ardına girer
        val full = if (defs.isEmpty()) src
        else src.substringBefore('\n') + "\n" + defs + src.substringAfter('\n')
        val id = GL33C.glCreateShader(t)
        GL33C.glShaderSource(id, full)
        GL33C.glCompileShader(id)
        // The info log is read before throwing, so the message includes the driver's errors.
        if (GL33C.glGetShaderi(id, GL33C.GL_COMPILE_STATUS) != GL33C.GL_TRUE)
            error("gölgelendirici derlenemedi: ${GL33C.glGetShaderInfoLog(id)}")
        return id
    }

    /**
     * Shader sources and the vertex layout shared by upload and the attribute setup.
     */
    companion object {
        /**
         * Must match the offsets written in upload and the sizes 3,3,2,4,4,3,4 given to
         * glVertexAttribPointer.
         */
        private const val STRIDE_F = 23   // vertex başına float sayısı (92 bayt): konum3, normal3, uv2, eklem4, ağırlık4, kontur normali3, renk4
        /**
         * Base color for primitives that have no material.
         */
        private val WHITE = floatArrayOf(1f, 1f, 1f, 1f)
        /**
         * Weights are normalised before blending; if they sum to zero, all weight goes to the
         * first joint. The outline offset is multiplied by gl_Position.w, so after the perspective
         * divide it stays a fixed number of pixels. vL is the object-space position, so the felt
         * pattern moves with the mesh.
         */
        private const val VS = """#version 330 core
layout(location=0) in vec3 aPos; layout(location=1) in vec3 aNor; layout(location=2) in vec2 aUV;
layout(location=3) in vec4 aJoints; layout(location=4) in vec4 aWeights; layout(location=5) in vec3 aONor; layout(location=6) in vec4 aCol;
uniform mat4 uVP; uniform mat4 uModel; uniform int uSkinned; uniform sampler2D uJointTex;
uniform float uOutline; uniform vec2 uViewport; uniform float uFeltScale; uniform mat4 uView; uniform mat4 uShadowVP;
out vec3 vN; out vec2 vUV; out vec3 vW; out vec3 vL; out vec3 vLN; out float vDepth; out vec4 vSh; out vec4 vCol;
mat4 joint(float f){ int i = int(f + 0.5) * 4;
  return mat4(texelFetch(uJointTex, ivec2(i,0), 0), texelFetch(uJointTex, ivec2(i+1,0), 0), texelFetch(uJointTex, ivec2(i+2,0), 0), texelFetch(uJointTex, ivec2(i+3,0), 0)); }
void main(){
  mat4 M = uModel;
  if (uSkinned == 1) {
    float ws = aWeights.x + aWeights.y + aWeights.z + aWeights.w;
    vec4 wt = ws > 0.0 ? aWeights / ws : vec4(1.0, 0.0, 0.0, 0.0);
    M = wt.x * joint(aJoints.x) + wt.y * joint(aJoints.y) + wt.z * joint(aJoints.z) + wt.w * joint(aJoints.w);
  }
  vec4 w = M * vec4(aPos, 1.0);
  gl_Position = uVP * w;
#ifndef DEPTH_ONLY
  vW = w.xyz; vN = normalize(mat3(M) * aNor); vUV = aUV; vL = aPos * uFeltScale; vLN = aNor; vCol = aCol;
  vDepth = -(uView * w).z;
  vSh = uShadowVP * w;
  if (uOutline > 0.0) {
    vec4 cn = uVP * vec4(normalize(mat3(M) * aONor), 0.0);
    vec2 dir = cn.xy; float l = length(dir);
    dir = l > 1e-6 ? dir / l : vec2(0.0);
    gl_Position.xy += dir * uOutline * 2.0 / uViewport * gl_Position.w;
  }
#endif
}"""
        /**
         * With three bands, d = 0.3 falls between 0.02 and 0.42 and gives 0.58. If shadowAt
         * returns below 0.5 while d > 0.02, band drops to at most 0.25. Unlit materials ignore the
         * light sum and scale only between 0.85 and 1.0 by band. oND packs the normal into 0..1
         * and depth as vDepth / uFar.
         */
        private const val FS = """#version 330 core
in vec3 vN; in vec2 vUV; in vec3 vW; in vec3 vL; in vec3 vLN; in float vDepth; in vec4 vSh; in vec4 vCol;
uniform vec4 uBase; uniform int uHasTex; uniform sampler2D uTex; uniform int uUnlit; uniform int uBands;
uniform vec3 uSunDir; uniform vec3 uSunCol; uniform vec3 uShadowCol; uniform vec3 uAmbient;
uniform int uPointN; uniform vec4 uPointPos[4]; uniform vec3 uPointCol[4];
uniform float uOutline; uniform vec3 uInk; uniform float uFelt; uniform int uStitch; uniform float uPxScale; uniform float uFar;
uniform int uHasShadow; uniform sampler2DShadow uShadowMap; uniform float uShadowTexel;
uniform int uHasFelt; uniform sampler2D uFeltTex; uniform float uHighlight;
layout(location=0) out vec4 o;
layout(location=1) out vec4 oND;
float hash(vec3 p){ p = fract(p * 0.3183099 + 0.1); p *= 17.0; return fract(p.x * p.y * p.z * (p.x + p.y + p.z)); }
float vnoise(vec3 x){ vec3 i = floor(x); vec3 f = fract(x); f = f * f * (3.0 - 2.0 * f);
  return mix(mix(mix(hash(i), hash(i + vec3(1,0,0)), f.x), mix(hash(i + vec3(0,1,0)), hash(i + vec3(1,1,0)), f.x), f.y),
             mix(mix(hash(i + vec3(0,0,1)), hash(i + vec3(1,0,1)), f.x), mix(hash(i + vec3(0,1,1)), hash(i + vec3(1,1,1)), f.x), f.y), f.z); }
float feltNoise(vec3 p){ return 0.5 * vnoise(p * 47.0) + 0.3 * vnoise(p * 113.0) + 0.2 * vnoise(p * 5.0); }
// kumaş dokusu üç düzlemde (nesne uzayı): karakter yürürken doku kaymaz
float feltTex(vec3 p, vec3 n){
  vec3 b = abs(n); b = b / max(b.x + b.y + b.z, 1e-4);
  float x = texture(uFeltTex, p.yz * 1.7).r; float y = texture(uFeltTex, p.xz * 1.7).r; float z = texture(uFeltTex, p.xy * 1.7).r;
  return x * b.x + y * b.y + z * b.z;
}
float shadowAt(){
  if (uHasShadow == 0) return 1.0;
  vec3 c = vSh.xyz / vSh.w * 0.5 + 0.5;
  if (c.x < 0.0 || c.x > 1.0 || c.y < 0.0 || c.y > 1.0 || c.z > 1.0) return 1.0;
  float s = 0.0;
  for (int y = -1; y <= 1; y++) for (int x = -1; x <= 1; x++) s += texture(uShadowMap, vec3(c.xy + vec2(x, y) * uShadowTexel * 1.5, c.z - 0.0015));
  return s / 9.0;
}
void main(){
  vec4 base = uBase * vCol;
  if (uHasTex == 1) base *= texture(uTex, vUV);
  if (uOutline > 0.0) {
    // dikiş: kontur ekranda kesik çizilir
    if (uStitch == 1 && fract((gl_FragCoord.x + gl_FragCoord.y) / (9.0 * uPxScale)) > 0.6) discard;
    o = vec4(mix(uInk, base.rgb * uInk * 2.0, 0.25), 1.0); oND = vec4(0.0); return;
  }
  float fz = feltNoise(vL);
  if (uHasFelt == 1) fz = mix(fz, feltTex(vL, vLN), 0.65);
  fz = mix(0.5, fz, uFelt);
  vec3 n = normalize(vN);
  if (!gl_FrontFacing) n = -n;
  float d = dot(n, uSunDir) + (fz - 0.5) * 0.09;
  float band = uBands >= 3 ? (d > 0.42 ? 1.0 : (d > 0.02 ? 0.58 : 0.0)) : (d > 0.12 ? 1.0 : 0.0);
  // gölge haritası: güneşi gören yüzde gölgede kalan kısım bir alt kademeye iner (keskin toon gölge)
  float sh = shadowAt();
  if (d > 0.02 && sh < 0.5) band = min(band, uBands >= 3 ? 0.25 : 0.0);
  vec3 light = mix(uShadowCol, uSunCol, band) + uAmbient;
  for (int i = 0; i < 4; i++) {
    if (i >= uPointN) break;
    vec3 L = uPointPos[i].xyz - vW; float dist = max(length(L), 1e-4);
    float att = clamp(1.0 - dist / uPointPos[i].w, 0.0, 1.0);
    float pd = max(dot(n, L / dist), 0.0) * att + (fz - 0.5) * 0.08;
    light += uPointCol[i] * (pd > 0.32 ? 1.0 : (pd > 0.08 ? 0.45 : 0.0));
  }
  vec3 c = uUnlit == 1 ? base.rgb * mix(0.85, 1.0, band) : base.rgb * light;
  c *= 0.95 + 0.1 * fz;
  c = mix(c, vec3(1.0, 0.82, 0.35), uHighlight * 0.35);
  o = vec4(clamp(c, 0.0, 1.0), 1.0);
  oND = vec4(n * 0.5 + 0.5, vDepth / uFar);
}"""
        /**
         * Writes no color; only depth reaches the shadow map.
         */
        private const val DEPTH_FS = "#version 330 core\nvoid main(){ }"
        /**
         * Writes the pick id as a flat color with alpha 1.
         */
        private const val PICK_FS = "#version 330 core\nuniform vec3 uId; out vec4 o;\nvoid main(){ o = vec4(uId, 1.0); }"
        /**
         * No vertex buffer is used. Four ids make a strip covering a square of side 2 * radius,
         * flat on the ground around uCenter.
         */
        private const val BLOB_VS = """#version 330 core
uniform mat4 uVP; uniform vec4 uCenter; out vec2 vQ;
void main(){ vec2 q = vec2(gl_VertexID & 1, gl_VertexID >> 1) * 2.0 - 1.0; vQ = q;
  gl_Position = uVP * vec4(uCenter.x + q.x * uCenter.w, uCenter.y + 0.004, uCenter.z + q.y * uCenter.w, 1.0); }"""
        /**
         * Alpha stays 0.42 inside r = 0.55 and fades smoothly to 0 at r = 1. The output color is
         * premultiplied by that alpha.
         */
        private const val BLOB_FS = """#version 330 core
in vec2 vQ; uniform vec3 uTint; layout(location=0) out vec4 o;
void main(){ float r = length(vQ); float a = (1.0 - smoothstep(0.55, 1.0, r)) * 0.42; o = vec4(uTint * a, a); }"""
        /**
         * No vertex buffer is used. Three ids produce one oversized triangle that covers the whole
         * screen.
         */
        private const val FULL_VS = """#version 330 core
out vec2 vUV;
void main(){ vec2 p = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2); vUV = p; gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0); }"""
        // çizgi yüzeyi: çözümlenmiş renk + normal/derinlik kenar tespiti (iç çizgiler mürekkep renginde)
        private const val EDGE_FS = """#version 330 core
in vec2 vUV; uniform sampler2D uColor; uniform sampler2D uND; uniform vec2 uTexel; uniform vec3 uInk; uniform float uWidth; uniform int uInner;
out vec4 o;
void main(){
  vec4 c = texture(uColor, vUV);
  if (uInner == 1 && c.a > 0.5) {
    vec4 nd = texture(uND, vUV);
    if (nd.a > 0.0) {
      vec3 n0 = nd.xyz * 2.0 - 1.0; float e = 0.0;
      vec2 offs[4] = vec2[](vec2(1.0, 0.0), vec2(-1.0, 0.0), vec2(0.0, 1.0), vec2(0.0, -1.0));
      for (int i = 0; i < 4; i++) {
        vec4 q = texture(uND, vUV + offs[i] * uTexel * uWidth);
        if (q.a <= 0.0) continue;
        float dn = 1.0 - dot(n0, q.xyz * 2.0 - 1.0);
        float dd = (q.a - nd.a) / max(nd.a, 1e-4);
        // yalnızca arkadaki piksel çizer (çizgi önde duranın kenarına değil, arkadakinin üstüne düşer: tek kalınlık)
        e = max(e, max(smoothstep(0.55, 0.85, dn) * 0.8, smoothstep(0.05, 0.1, -dd)));
      }
      c.rgb = mix(c.rgb, uInk * c.a, clamp(e, 0.0, 1.0) * 0.9);
    }
  }
  o = c;
}"""
    }
}
