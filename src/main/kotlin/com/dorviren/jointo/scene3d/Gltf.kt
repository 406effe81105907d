/*
 * Parses glTF content, either a binary GLB container or plain UTF-8 JSON, into a GltfAsset holding
 * nodes, meshes, skins, animations, materials and decoded images. The file-based load reads the
 * model and hands the byte-based load a resolver for external URIs next to it. Accessors are read
 * on demand through floats, which walks bufferViews and sparse overrides into flat FloatArrays
 * used by meshes, skins and animation channels. Nodes are built first and linked to parents
 * afterwards, and roots come from the chosen scene or from the parentless nodes.
 */
package com.dorviren.jointo.scene3d

import java.io.File
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * glTF 2.0 yükleyici (GLB + .gltf, ayrık dosya ve data-URI dahil):
 *   • düğüm hiyerarşisi (translation/rotation/scale/matrix)
 *   • meshler (TRIANGLES), POSITION/NORMAL/TEXCOORD_0/JOINTS_0/WEIGHTS_0/COLOR_0, index
 *   • normal yoksa düz normal üretimi; pozisyona göre yumuşatılmış normaller
 *   • materyaller: baseColorFactor + baseColorTexture, doubleSided, unlit, alphaMode BLEND
 *   • gömülü dokular (GLB bufferView ya da data-URI)
 *   • KHR_texture_transform: UV dönüşümü uygulanmaz
 */
object Gltf {

    /**
     * Reads the whole file and names the asset after the file without its extension; the resolver
     * maps each external URI to a file relative to the model's folder.
     */
    fun load(file: File): GltfAsset {
        // The base is absolute and normalized so that comparing it with the normalized target
        // below keeps "../" segments from leaving the folder.
        val base = file.absoluteFile.toPath().normalize().parent
        return load(file.readBytes(), file.nameWithoutExtension) { uri ->
            val target = base.resolve(uriPath(uri)).normalize()
            // Example: with base /m, the uri "../x.bin" normalizes to /x.bin, which does not start
            // with /m, so require throws IllegalArgumentException.
            require(target.startsWith(base)) { "glTF URI model klasörünün dışında: $uri" }
            target.toFile().readBytes()
        }
    }

    /** A relative glTF URI as a path: percent escapes are undone, and a literal '+' stays a plus
     *  (URLDecoder alone turns it into a space, so "a+b.bin" would be looked up as "a b.bin"). */
    internal fun uriPath(uri: String): String = URLDecoder.decode(uri.replace("+", "%2B"), "UTF-8")

    /**
     * Bytes starting with the magic value are treated as GLB and anything else as JSON; resolve is
     * called only for buffer and image URIs that are not data URIs.
     */
    fun load(bytes: ByteArray, name: String, resolve: (String) -> ByteArray): GltfAsset {
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val json: JSONObject
        var bin: ByteArray? = null
        // GLB has a 12-byte header, then chunks made of a 4-byte length, a 4-byte type and the
        // payload, all little-endian, which is why the buffer order is set above.
        if (bytes.size >= 12 && bb.getInt(0) == 0x46546C67) { // "glTF"
            var j: JSONObject? = null
            var off = 12
            // Chunks are walked until fewer than 8 bytes remain for a header; unknown types are
            // skipped, and when a type repeats the later chunk replaces the earlier one.
            while (off + 8 <= bytes.size) {
                val len = bb.getInt(off); val type = bb.getInt(off + 4)
                val chunk = bytes.copyOfRange(off + 8, off + 8 + len)
                when (type) { 0x4E4F534A -> j = JSONObject(String(chunk, Charsets.UTF_8)); 0x004E4942 -> bin = chunk }
                off += 8 + len
            }
            json = j ?: error("GLB: JSON parçası yok")
        } else json = JSONObject(String(bytes, Charsets.UTF_8))

        // extensionsRequired: sadece bilinçli görmezden geldiğimiz uzantılara izin ver;
        // çözemediğimiz herhangi birini (Draco sıkıştırma vb.) reddet
        val ignoredExts = setOf("KHR_materials_unlit", "KHR_texture_transform")
        // A missing extensionsRequired array yields an empty list, so files without required
        // extensions pass the check.
        val unsupported = json.optJSONArray("extensionsRequired")?.let { arr ->
            (0 until arr.length()).map { arr.getString(it) }.filter { it !in ignoredExts }
        } ?: emptyList()
        require(unsupported.isEmpty()) { "Desteklenmeyen glTF uzantısı: $unsupported" }

        // Buffers keep the JSON array order because bufferViews refer to them by index; a buffer
        // without a uri takes the GLB binary chunk, and if there is none the whole load fails.
        val buffers = objs(json.optJSONArray("buffers")).map { b ->
            val uri = b.optString("uri").ifEmpty { null }
            if (uri != null) uriBytes(resolve, uri) else (bin ?: error("arabellek yok"))
        }
        val views = objs(json.optJSONArray("bufferViews"))
        val accessors = objs(json.optJSONArray("accessors"))

        // gömülü görseller
        val images = objs(json.optJSONArray("images")).map { im ->
            runCatching {
                // Each image comes from a bufferView slice or a URI; a failure is logged and
                // leaves null in that slot, so image indices used by materials stay aligned.
                val data = if (im.has("bufferView")) {
                    val v = views[im.getInt("bufferView")]
                    // The slice runs from byteOffset, default 0, to byteOffset plus byteLength of
                    // the referenced buffer.
                    buffers[v.getInt("buffer")].copyOfRange(
                        v.optInt("byteOffset", 0), v.optInt("byteOffset", 0) + v.getInt("byteLength"))
                } else uriBytes(resolve, im.getString("uri"))
                decodeImage(data)
            }.onFailure { System.err.println("Jointo 3B: görsel çözülemedi ($name): $it") }.getOrNull()
        }
        // materyal → gömülü doku (textures/samplers)
        val textures = objs(json.optJSONArray("textures"))
        val samplers = objs(json.optJSONArray("samplers"))
        // Without a baseColorFactor a material gets opaque white, so a texture then shows its own
        // colors unchanged.
        val materials = objs(json.optJSONArray("materials")).map { m ->
            val pbr = m.optJSONObject("pbrMetallicRoughness")
            val baseArr = pbr?.optJSONArray("baseColorFactor")
            val bc = if (pbr != null && baseArr != null)
                floatArrayOf(baseArr.getDouble(0).toFloat(), baseArr.getDouble(1).toFloat(),
                    baseArr.getDouble(2).toFloat(), baseArr.getDouble(3).toFloat())
            else floatArrayOf(1f, 1f, 1f, 1f)
            // Both tex and img use -1 for no texture; img is the image index taken from the
            // texture's source, not the texture index.
            val tex = pbr?.optJSONObject("baseColorTexture")?.optInt("index", -1) ?: -1
            val img = if (tex >= 0) textures[tex].optInt("source", -1) else -1
            val matName = m.optString("name")
            // KHR_materials_unlit: ışıksız (düz albedo) materyal
            val unlit = m.optJSONObject("extensions")?.has("KHR_materials_unlit") == true
            // Only the exact alphaMode "BLEND" counts as blending, so MASK and OPAQUE both give
            // false.
            GMaterial(matName, bc, img, m.optBoolean("doubleSided"), unlit, m.optString("alphaMode") == "BLEND",
                // baseColorTexture'a uygulanan sampler magFilter NEAREST (9728) mi
                nearest = tex >= 0 && textures[tex].optInt("sampler", -1).let { si ->
                    si >= 0 && samplers[si].optInt("magFilter") == 9728 })
        }

        // Only triangle lists, mode 4, which is also the default, are kept; other primitives are
        // dropped, so a mesh can end up with no primitives.
        val meshes = objs(json.optJSONArray("meshes")).map { me ->
            GMesh(me.optString("name"), objs(me.getJSONArray("primitives")).mapNotNull { p ->
                if (p.optInt("mode", 4) != 4) return@mapNotNull null
                val at = p.getJSONObject("attributes")
                val pos = floats(accessors, views, buffers, at.getInt("POSITION"))
                // The vertex count comes from the position accessor at three floats per vertex,
                // for example 36 floats give 12 vertices.
                val nv = pos.size / 3
                // Indices are read as floats and cast back to Int; without indices, the list 0
                // until nv draws the vertices in order, three per triangle.
                val idx = if (p.has("indices")) floats(accessors, views, buffers, p.getInt("indices"))
                    .let { f -> IntArray(f.size) { f[it].toInt() } } else IntArray(nv) { it }
                // flatNormals needs idx, which is why the index list is built before the normals.
                val nor = if (at.has("NORMAL")) floats(accessors, views, buffers, at.getInt("NORMAL"))
                    else flatNormals(pos, idx)
                val uv = if (at.has("TEXCOORD_0")) floats(accessors, views, buffers, at.getInt("TEXCOORD_0")) else null
                // Joint indices also come back as floats and are stored in that form.
                val joints = if (at.has("JOINTS_0")) floats(accessors, views, buffers, at.getInt("JOINTS_0")) else null
                val weights = if (at.has("WEIGHTS_0")) floats(accessors, views, buffers, at.getInt("WEIGHTS_0")) else null
                val mat = p.optInt("material", -1)
                // pozisyona göre kaynaştırılmış (yumuşak) normaller
                val smooth = smoothNormals(pos, nor)
                // COLOR_0 (vec3/vec4): VEC3 ise a=1.0 ile köşe başına 4 bileşene doldurulur
                val color = if (at.has("COLOR_0")) {
                    // Four-wide colors are kept as read; for VEC3 data such as c =
                    // [r0,g0,b0,r1,g1,b1], slot i=5 reads c[(5/4)*3+1] = c[4] = g1, and slot 7
                    // becomes 1.
                    val c = floats(accessors, views, buffers, at.getInt("COLOR_0"))
                    if (c.size == nv * 4) c else FloatArray(nv * 4) { i ->
                        val comp = i % 4; if (comp == 3) 1f else c.getOrElse((i / 4) * 3 + comp) { 1f }
                    }
                } else null
                GPrim(pos, nor, uv, joints, weights, idx, mat, smooth, color)
            })
        }

        // Each node gets TRS values with defaults of zero translation, the default Quat and unit
        // scale, plus a matrix only when one is present.
        val nodes = objs(json.optJSONArray("nodes")).map { n ->
            GNode(
                name = n.optString("name"),
                children = n.optJSONArray("children")?.let { a -> IntArray(a.length()) { a.getInt(it) } } ?: IntArray(0),
                mesh = n.optInt("mesh", -1), skin = n.optInt("skin", -1),
                t = readVec3(n, "translation", 0f),
                r = n.optJSONArray("rotation")?.let { q -> Quat(q.getDouble(0).toFloat(), q.getDouble(1).toFloat(), q.getDouble(2).toFloat(), q.getDouble(3).toFloat()) } ?: Quat(),
                s = readVec3(n, "scale", 1f),
                matrix = n.optJSONArray("matrix")?.let { m -> Mat4(FloatArray(16) { m.getDouble(it).toFloat() }) })
        }
        // Parent links are set after every node exists because children may point to later
        // indices; a node listed by two parents keeps the last one visited.
        nodes.forEachIndexed { i, n -> n.children.forEach { nodes[it].parent = i } }

        // Each joint takes the matching 16-float slice of the inverse bind matrix accessor;
        // without that accessor every joint gets Mat4().
        val skins = objs(json.optJSONArray("skins")).map { s ->
            val a = s.getJSONArray("joints"); val j = IntArray(a.length()) { a.getInt(it) }
            val ibm = if (s.has("inverseBindMatrices")) {
                val f = floats(accessors, views, buffers, s.getInt("inverseBindMatrices"))
                Array(j.size) { Mat4(f.copyOfRange(it * 16, it * 16 + 16)) }
            } else Array(j.size) { Mat4() }
            GSkin(j, ibm)
        }

        // animasyonlar: SADECE düğüm T/R/S (morfları atla)
        val anims = objs(json.optJSONArray("animations")).mapIndexed { ai, a ->
            val samplers = objs(a.getJSONArray("samplers"))
            // An unnamed animation is called "anim" plus its index, so the third becomes anim2;
            // channels with any other path, such as weights, or with no target node are dropped.
            GAnim(a.optString("name", "anim$ai"), objs(a.getJSONArray("channels")).mapNotNull { c ->
                val tg = c.getJSONObject("target")
                val path = when (tg.optString("path")) { "translation" -> GPath.T; "rotation" -> GPath.R; "scale" -> GPath.S; else -> return@mapNotNull null }
                if (!tg.has("node")) return@mapNotNull null
                // This samplers is the animation's own list and shadows the texture samplers
                // above.
                val smp = samplers[c.getInt("sampler")]
                GChannel(tg.getInt("node"), path,
                    floats(accessors, views, buffers, smp.getInt("input")),
                    floats(accessors, views, buffers, smp.getInt("output")),
                    smp.optString("interpolation", "LINEAR"))
            })
        }

        // The scene index defaults to 0; if scenes, that entry or its nodes list is missing, the
        // roots fall back to every node without a parent.
        val scene = (json.optJSONArray("scenes")?.optJSONObject(json.optInt("scene", 0)))
        val roots = scene?.optJSONArray("nodes")?.let { a -> IntArray(a.length()) { a.getInt(it) } }
            ?: nodes.indices.filter { nodes[it].parent < 0 }.toIntArray()
        val asset = GltfAsset(name, nodes, roots, meshes, skins, anims, materials, images)
        asset.extensions = json.optJSONObject("extensions")
        return asset
    }

    /**
     * Decodes an encoded image with Skia and copies it into tightly packed, unpremultiplied RGBA
     * bytes with a row stride of width*4, so a 2x2 image gives 16 bytes.
     */
    fun decodeImage(data: ByteArray): GImage {
        val img = Image.makeFromEncoded(data)
        val info = ImageInfo(img.width, img.height, ColorType.RGBA_8888, ColorAlphaType.UNPREMUL)
        val bmp = Bitmap(); bmp.allocPixels(info)
        check(img.readPixels(bmp, 0, 0)) { "readPixels" }
        val px = bmp.readPixels(info, img.width * 4, 0, 0) ?: error("piksel yok")
        bmp.close(); img.close()
        return GImage(info.width, info.height, px)
    }

    /**
     * Turns an optional JSON array into its objects and gives an empty list when the array is
     * absent.
     */
    private fun objs(arr: JSONArray?): List<JSONObject> =
        if (arr == null) emptyList() else (0 until arr.length()).map { arr.getJSONObject(it) }

    /**
     * A data URI is decoded from the Base64 text after its first comma, and the media type before
     * it is ignored.
     */
    private fun uriBytes(resolve: (String) -> ByteArray, uri: String): ByteArray =
        if (uri.startsWith("data:")) Base64.getDecoder().decode(uri.substringAfter(","))
        else resolve(uri)

    /**
     * Returns the view's whole buffer wrapped as little-endian together with its byte offset and
     * stride, both 0 when not given; byteLength is not applied here.
     */
    private fun viewBytes(views: List<JSONObject>, buffers: List<ByteArray>, i: Int): Triple<ByteBuffer, Int, Int> {
        val v = views[i]
        val buf = ByteBuffer.wrap(buffers[v.getInt("buffer")]).order(ByteOrder.LITTLE_ENDIAN)
        return Triple(buf, v.optInt("byteOffset", 0), v.optInt("byteStride", 0))
    }

    /**
     * Components per element; matrices count every cell, so MAT4 is 16.
     */
    private fun comps(type: String) = when (type) { "SCALAR" -> 1; "VEC2" -> 2; "VEC3" -> 3; "VEC4" -> 4; "MAT2" -> 4; "MAT3" -> 9; "MAT4" -> 16; else -> error(type) }
    private fun csize(ct: Int) = when (ct) { 5120,5121 -> 1; 5122,5123 -> 2; 5125,5126 -> 4; else -> error("bileşen $ct") }

    /**
     * Reads one component at an absolute byte offset. Normalized signed values are divided by
     * their maximum and clamped at -1, so a byte of -128 gives about -1.008 and becomes -1, and
     * unsigned ones map onto 0..1, so 255 gives 1. 32-bit integers are read as unsigned through a
     * Long mask.
     */
    private fun readComp(buf: ByteBuffer, at: Int, ct: Int, norm: Boolean): Float = when (ct) {
        5120 -> { val v = buf.get(at).toInt(); if (norm) maxOf(v / 127f, -1f) else v.toFloat() }
        5121 -> { val v = buf.get(at).toInt() and 0xFF; if (norm) v / 255f else v.toFloat() }
        5122 -> { val v = buf.getShort(at).toInt(); if (norm) maxOf(v / 32767f, -1f) else v.toFloat() }
        5123 -> { val v = buf.getShort(at).toInt() and 0xFFFF; if (norm) v / 65535f else v.toFloat() }
        5125 -> (buf.getInt(at).toLong() and 0xFFFFFFFFL).toFloat()
        5126 -> buf.getFloat(at)
        else -> error("bileşen $ct")
    }

    /**
     * Reads accessor i into count*components floats; without a bufferView the array stays
     * zero-filled before any sparse values are applied.
     */
    private fun floats(accessors: List<JSONObject>, views: List<JSONObject>, buffers: List<ByteArray>, i: Int): FloatArray {
        val a = accessors[i]; val n = a.getInt("count"); val c = comps(a.getString("type"))
        val ct = a.getInt("componentType"); val norm = a.optBoolean("normalized"); val out = FloatArray(n * c)
        if (a.has("bufferView")) {
            val (buf, vo, st) = viewBytes(views, buffers, a.getInt("bufferView"))
            // A stride of 0 means tightly packed elements, for example VEC3 floats give 3*4 = 12
            // bytes per element.
            val es = csize(ct); val stride = if (st > 0) st else es * c
            val base = vo + a.optInt("byteOffset", 0)
            for (k in 0 until n) for (j in 0 until c) out[k * c + j] = readComp(buf, base + k * stride + j * es, ct, norm)
        }
        // Each sparse entry replaces a whole element: an index is read, then c values are written
        // at that element.
        a.optJSONObject("sparse")?.let { sp ->
            val cnt = sp.getInt("count"); val ix = sp.getJSONObject("indices"); val vl = sp.getJSONObject("values")
            val (ib, io, _) = viewBytes(views, buffers, ix.getInt("bufferView")); val ict = ix.getInt("componentType")
            val (vb, vo, _) = viewBytes(views, buffers, vl.getInt("bufferView"))
            val ibase = io + ix.optInt("byteOffset", 0); val vbase = vo + vl.optInt("byteOffset", 0); val es = csize(ct)
            // Sparse indices are read without normalization and sized by their own componentType,
            // and sparse values are read tightly packed, with no stride.
            for (k in 0 until cnt) { val target = readComp(ib, ibase + k * csize(ict), ict, false).toInt()
                for (j in 0 until c) out[target * c + j] = readComp(vb, vbase + (k * c + j) * es, ct, norm) }
        }
        return out
    }

    /**
     * When the array is missing, all three components take d, which gives zero translation or unit
     * scale.
     */
    private fun readVec3(n: JSONObject, k: String, d: Float): Vec3 =
        n.optJSONArray(k)?.let { Vec3(it.getDouble(0).toFloat(), it.getDouble(1).toFloat(), it.getDouble(2).toFloat()) }
            ?: Vec3(d, d, d)

    /**
     * Adds each triangle's unnormalized cross product to its three vertices, so larger faces weigh
     * more and the a, b, c winding sets the direction, then normalizes each vertex's sum.
     */
    internal fun flatNormals(pos: FloatArray, idx: IntArray): FloatArray {
        val n = FloatArray(pos.size)
        for (t in 0 until idx.size / 3) {
            val a = idx[t * 3]; val b = idx[t * 3 + 1]; val c = idx[t * 3 + 2]
            val e1 = Vec3(pos[b * 3] - pos[a * 3], pos[b * 3 + 1] - pos[a * 3 + 1], pos[b * 3 + 2] - pos[a * 3 + 2])
            val e2 = Vec3(pos[c * 3] - pos[a * 3], pos[c * 3 + 1] - pos[a * 3 + 1], pos[c * 3 + 2] - pos[a * 3 + 2])
            val f = e1.cross(e2)
            for (v in intArrayOf(a, b, c)) { n[v * 3] += f.x; n[v * 3 + 1] += f.y; n[v * 3 + 2] += f.z }
        }
        for (v in 0 until n.size / 3) {
            val q = Vec3(n[v * 3], n[v * 3 + 1], n[v * 3 + 2]).normalized()
            n[v * 3] = q.x; n[v * 3 + 1] = q.y; n[v * 3 + 2] = q.z
        }
        return n
    }

    // köşeleri pozisyona göre kaynaştırır → yumuşak gölgeleme (düz/facet değil).
    private fun smoothKey(pos: FloatArray, i: Int): Long {
        // Positions are quantized to 1/10000 before hashing: 0.12344 and 0.12341 both round to
        // 1234, so nearly equal positions share a key.
        val q = 10000f
        val x = Math.round(pos[i * 3] * q).toLong(); val y = Math.round(pos[i * 3 + 1] * q).toLong(); val z = Math.round(pos[i * 3 + 2] * q).toLong()
        return x * 73856093L xor y * 19349663L xor z * 83492791L
    }
    /**
     * Adds up the normals of all vertices whose positions share a key and gives each vertex that
     * normalized sum; nor must hold at least as many floats as pos.
     */
    internal fun smoothNormals(pos: FloatArray, nor: FloatArray): FloatArray {
        val acc = HashMap<Long, Vec3>()
        for (i in 0 until pos.size / 3) {
            // getOrPut creates one accumulator per key, and later vertices with the same key add
            // into that same mutable Vec3.
            val a = acc.getOrPut(smoothKey(pos, i)) { Vec3() }
            a.x += nor[i * 3]; a.y += nor[i * 3 + 1]; a.z += nor[i * 3 + 2]
        }
        val out = FloatArray(pos.size)
        for (i in 0 until pos.size / 3) {
            // The key is always present because the first loop inserted it for every vertex.
            val s = acc[smoothKey(pos, i)]!!.normalized()
            out[i * 3] = s.x; out[i * 3 + 1] = s.y; out[i * 3 + 2] = s.z
        }
        return out
    }
}
