/*
 * Imports a mesh file through Assimp and copies the native scene into the in-memory asset model.
 * Nodes are flattened in pre-order, giving a parent list and a name-to-index map that bones and
 * animation channels are resolved against. Materials come next; each texture path is decoded once
 * and cached, from an embedded texture or from disk. Meshes then become primitives with at most
 * four weights per vertex and one skin per boned mesh, are attached to nodes, and animation keys
 * are converted to seconds. All native data is copied into Kotlin arrays before load releases the
 * scene.
 */
package com.dorviren.jointo.scene3d

import com.dorviren.jointo.gfx.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File
import org.lwjgl.assimp.AIAnimation
import org.lwjgl.assimp.AIBone
import org.lwjgl.assimp.AIColor4D
import org.lwjgl.assimp.AIMaterial
import org.lwjgl.assimp.AIMatrix4x4
import org.lwjgl.assimp.AIMesh
import org.lwjgl.assimp.AINode
import org.lwjgl.assimp.AINodeAnim
import org.lwjgl.assimp.AIScene
import org.lwjgl.assimp.AIString
import org.lwjgl.assimp.AITexture
import org.lwjgl.assimp.Assimp
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil

/**
 * Assimp köprüsü: FBX/DAE/OBJ dosyalarını iç [GltfAsset] modeline çevirir
 * (AIScene → GMesh/GMaterial/GImage/GNode/GAnim).
 */
object AssimpImport {
    /** Assimp ile açılan dosya uzantıları. */
    val EXTS = setOf("fbx", "dae", "obj")

    /**
     * The property store is freed right after the import attempt, and the scene is freed after
     * conversion even if convert throws. The LBW limit of 4 matches the four joint/weight slots
     * per vertex used in convert.
     */
    fun load(f: File): GltfAsset {
        Gl3D.configureNatives()
        val flags = Assimp.aiProcess_Triangulate or Assimp.aiProcess_JoinIdenticalVertices or
            Assimp.aiProcess_ImproveCacheLocality or Assimp.aiProcess_SortByPType or
            Assimp.aiProcess_GenSmoothNormals or Assimp.aiProcess_LimitBoneWeights or
            Assimp.aiProcess_FindInvalidData
        val ps = checkNotNull(Assimp.aiCreatePropertyStore()) { "Assimp başlatılamadı" }
        val scene = try {
            Assimp.aiSetImportPropertyInteger(ps, Assimp.AI_CONFIG_IMPORT_FBX_PRESERVE_PIVOTS, 0)
            Assimp.aiSetImportPropertyInteger(ps, Assimp.AI_CONFIG_PP_LBW_MAX_WEIGHTS, 4)
            Assimp.aiImportFileExWithProperties(f.absolutePath, flags, null, ps)
                ?: error("Dosya açılamadı: ${Assimp.aiGetErrorString() ?: "bilinmeyen hata"}")
        } finally { Assimp.aiReleasePropertyStore(ps) }
        try { return convert(scene, f) } finally { Assimp.aiReleaseImport(scene) }
    }

    /**
     * Assimp matrices are row-major (a1..a4 is the first row); reading a1,b1,c1,d1 first puts the
     * first column at the front, so the 16 floats are in column-major order.
     */
    private fun mat(m: AIMatrix4x4): Mat4 {
        return Mat4(floatArrayOf(
            m.a1(), m.b1(), m.c1(), m.d1(),
            m.a2(), m.b2(), m.c2(), m.d2(),
            m.a3(), m.b3(), m.c3(), m.d3(),
            m.a4(), m.b4(), m.c4(), m.d4()))
    }

    /**
     * Order matters: nodes come first because nameIdx resolves bones and channels, and meshes must
     * exist before node mapping, because primOf is indexed by Assimp mesh index.
     */
    private fun convert(s: AIScene, f: File): GltfAsset {
        // ---- düğümler + üst haritası (sıralı yürüme: ebeveyn her zaman çocuktan önce) ---
        val aiNodes = ArrayList<AINode>()
        val parentOf = ArrayList<Int>()
        // The index is taken before recursing, so a parent always has a lower index than its
        // children: root 0, first child 1, its child 2, second child 3.
        fun walk(n: AINode, parent: Int) {
            val me = aiNodes.size
            aiNodes.add(n); parentOf.add(parent)
            val ch = n.mChildren() ?: return
            for (j in 0 until n.mNumChildren()) walk(AINode.create(ch.get(j)), me)
        }
        walk(checkNotNull(s.mRootNode()) { "sahne boş" }, -1)
        val nameIdx = HashMap<String, Int>()
        // When names are duplicated, the first node in pre-order wins, so bones and channels with
        // that name bind to it.
        aiNodes.forEachIndexed { i, n -> nameIdx.putIfAbsent(n.mName().dataString(), i) }

        // ---- malzemeler + dokular ----
        val images = ArrayList<GImage?>()
        val imageByKey = HashMap<String, Int>() // dosya yolu/"*n" → images indeksi
        // Returns an index into images. A failed decode still appends null and caches the index,
        // so materials keep a stable index and a failing path is not retried.
        fun convertImage(path: String): Int {
            imageByKey[path]?.let { return it }
            val img = runCatching {
                val bytes = if (path.startsWith("*")) {
                    // gömülü doku: "*n" → s.mTextures()[n]
                    val ti = path.removePrefix("*").toInt()
                    val t = AITexture.create(s.mTextures()!![ti])
                    embedded(t) ?: error("gömülü doku çözülemedi")
                } else {
                    // dış doku: önce aynı dosya adlı gömülü dokuya, yoksa diskteki adaylara bakılır.
                    val embeddedMatch = (0 until s.mNumTextures()).map { AITexture.create(s.mTextures()!![it]) }
                        .firstOrNull { it.mFilename().dataString().replace('\\','/').substringAfterLast('/') ==
                            path.replace('\\', '/').substringAfterLast('/') }
                    // If the matching embedded texture cannot be converted, embedded returns null
                    // and the disk candidates are tried instead.
                    embeddedMatch?.let { embedded(it) } ?: run {
                        val rel = path.replace('\\', '/')
                        // Candidates are tried in order: the relative path, the bare name next to
                        // the model, then a textures/ subfolder.
                        val cand = listOf(File(f.parentFile, rel), File(f.parentFile, rel.substringAfterLast('/')),
                            File(f.parentFile, "textures/" + rel.substringAfterLast('/'))).firstOrNull { it.isFile }
                            ?: error("doku bulunamadı: $rel")
                        cand.readBytes()
                    }
                }
                Gltf.decodeImage(bytes)
            }.getOrElse { System.err.println("Jointo 3B: doku okunamadı ($path): $it"); null }
            images.add(img)
            return (images.size - 1).also { imageByKey[path] = it }
        }
        val materials = ArrayList<GMaterial>()
        for (mi in 0 until s.mNumMaterials()) {
            val m = AIMaterial.create(s.mMaterials()!![mi])
            // AIColor4D and AIString live on this stack frame only, so their values are copied out
            // (dataString, floatArrayOf) before use ends.
            MemoryStack.stackPush().use { st ->
                val c = AIColor4D.malloc(st)
                var bc = floatArrayOf(1f, 1f, 1f, 1f)
                // aiGetMaterialColor returns 0 on success; "$clr.base" is tried first and diffuse
                // only as a fallback. An alpha of 0 or less becomes 1.
                if (Assimp.aiGetMaterialColor(m, "\$clr.base", 0, 0, c) == 0 ||
                    Assimp.aiGetMaterialColor(m, Assimp.AI_MATKEY_COLOR_DIFFUSE, 0, 0, c) == 0)
                    bc = floatArrayOf(c.r(), c.g(), c.b(), if (c.a() > 0f) c.a() else 1f)
                var tex = -1
                val path = AIString.malloc(st)
                // The first texture type with a non-blank path wins, so a base-colour texture is
                // preferred over a diffuse one.
                for (type in intArrayOf(Assimp.aiTextureType_BASE_COLOR, Assimp.aiTextureType_DIFFUSE)) {
                    if (Assimp.aiGetMaterialTexture(m, type, 0, path, null as java.nio.IntBuffer?, null, null, null, null, null) == 0) {
                        val ps = path.dataString()
                        if (ps.isNotBlank()) { tex = convertImage(ps); break }
                    }
                }
                // doku var ve taban rengi neredeyse siyahsa → beyaz taban, doku rengi görünsün.
                if (tex >= 0 && images.getOrNull(tex) != null && bc[0] + bc[1] + bc[2] < 0.3f)
                    // Example: a base colour of (0.1, 0.1, 0.05) sums to 0.25, which is below 0.3,
                    // so it becomes (1, 1, 1) and alpha is kept.
                    bc = floatArrayOf(1f, 1f, 1f, bc[3])
                val name = AIString.malloc(st)
                Assimp.aiGetMaterialString(m, Assimp.AI_MATKEY_NAME, 0, 0, name)
                materials.add(GMaterial(name.dataString(), bc, tex, false, false, false))
            }
        }

        // ---- meshler (Assimp primitive = mesh; grup ayrımı yok) ----
        val skins = ArrayList<GSkin>()
        // Entry k matches Assimp mesh k, which is how node mesh indices are looked up later.
        val primOf = ArrayList<Pair<GPrim, Int>>() // (prim, skin veya -1)
        for (k in 0 until s.mNumMeshes()) {
            val am = AIMesh.create(s.mMeshes()!![k])
            val nv = am.mNumVertices()
            val pos = FloatArray(nv * 3)
            val v = am.mVertices()
            for (i in 0 until nv) { val p = v.get(i); pos[i*3] = p.x(); pos[i*3+1] = p.y(); pos[i*3+2] = p.z() }
            val idx = ArrayList<Int>(am.mNumFaces() * 3)
            for (fi in 0 until am.mNumFaces()) {
                val face = am.mFaces().get(fi)
                // Faces that do not have three indices are dropped. A point or line mesh split off
                // by SortByPType therefore ends up with an empty index array.
                if (face.mNumIndices() == 3) { val ib = face.mIndices(); idx.add(ib.get(0)); idx.add(ib.get(1)); idx.add(ib.get(2)) }
            }
            val indices = idx.toIntArray()
            // flatNormals is used only when Assimp supplies no normals.
            val nor = am.mNormals()?.let { v ->
                FloatArray(nv * 3).also { for (i in 0 until nv) { val p = v.get(i); it[i*3] = p.x(); it[i*3+1] = p.y(); it[i*3+2] = p.z() } }
            } ?: Gltf.flatNormals(pos, indices)
            // Only UV channel 0 is read, and V is flipped: 0.25 becomes 0.75. The result is null
            // when the mesh has no UVs.
            val uv = am.mTextureCoords(0)?.let { t ->
                FloatArray(nv * 2).also { for (i in 0 until nv) { val p = t.get(i); it[i*2] = p.x(); it[i*2+1] = 1f - p.y() } }
            }
            // Only vertex colour set 0 is read, as RGBA per vertex.
            val col = am.mColors(0)?.let { c -> FloatArray(nv*4).also { for (i in 0 until nv) { val p = c.get(i); it[i*4] = p.r(); it[i*4+1] = p.g(); it[i*4+2] = p.b(); it[i*4+3] = p.a() } } }
            var joints: FloatArray? = null
            var weights: FloatArray? = null
            var skin = -1
            // Joint values are positions in this mesh's bone list, not node indices. jn[b] gives
            // the node and ibm[b] the offset matrix, so GSkin slot b pairs them.
            if (am.mNumBones() > 0) {
                // vertex başına en ağır 4 etki tutulur.
                joints = FloatArray(nv * 4); weights = FloatArray(nv * 4)
                val count = IntArray(nv)
                val jn = IntArray(am.mNumBones()); val ibm = ArrayList<Mat4>()
                for (b in 0 until am.mNumBones()) {
                    val bone = AIBone.create(am.mBones()!![b])
                    // A bone whose name matches no node is bound to node 0, the root.
                    jn[b] = nameIdx[bone.mName().dataString()] ?: 0
                    ibm.add(mat(bone.mOffsetMatrix()))
                    val ws = bone.mWeights()
                    for (wi in 0 until bone.mNumWeights()) {
                        val w = ws.get(wi); val vi = w.mVertexId(); val wt = w.mWeight()
                        // Out-of-range vertex ids and non-positive weights are skipped.
                        if (vi !in 0 until nv || wt <= 0f) continue
                        if (count[vi] < 4) { joints!![vi*4+count[vi]] = b.toFloat(); weights!![vi*4+count[vi]] = wt; count[vi]++ }
                        else { // en küçük mevcut ağırlığı bul; büyükse onun yerine koy
                            // The lightest slot is found first. Example: with weights 0.4, 0.3,
                            // 0.1, 0.2, slot 2 is chosen; 0.15 replaces it, 0.05 does not.
                            var slot = 0; for (q in 1..3) if (weights!![vi*4+q] < weights[vi*4+slot]) slot = q
                            if (wt > weights!![vi*4+slot]) { joints!![vi*4+slot] = b.toFloat(); weights[vi*4+slot] = wt }
                        }
                    }
                }
                // Each boned mesh gets its own skin, even when several meshes use the same bones.
                skin = skins.size; skins.add(GSkin(jn, ibm.toTypedArray()))
            }
            primOf.add(GPrim(pos, nor, uv, joints, weights, indices, am.mMaterialIndex(),
                Gltf.smoothNormals(pos, nor), col) to skin)
        }

        // ---- düğüm ↔ mesh eşlemesi (AINode.mMeshes → GNode). glTF modelinde her düğümde tek
        //      mesh var; sahip düğüme sığmayan skinli primitive'ler için ek çocuk düğüm açılır ---
        val meshes = ArrayList<GMesh>()
        // A value of -1 means the node has no mesh or skin.
        val nodeMesh = IntArray(aiNodes.size) { -1 }; val nodeSkin = IntArray(aiNodes.size) { -1 }
        val extraSkinned = ArrayList<Pair<Int, List<Pair<GPrim, Int>>>>() // (sahip düğüm, skinli primitive'ler)
        for ((i, n) in aiNodes.withIndex()) {
            if (n.mNumMeshes() <= 0) continue
            val mb = n.mMeshes()!!
            // Each entry of mb is an Assimp mesh index that selects the matching primOf pair.
            val list = (0 until n.mNumMeshes()).map { primOf[mb.get(it)] }
            val skinned = list.filter { it.second >= 0 }; val plain = list.filter { it.second < 0 }
            // düz primitive'ler sahip düğümün meshi olur; düğümün meshi yoksa tek skinli primitive
            // ona bağlanır, geri kalan skinliler ek düğümlere gider
            if (plain.isNotEmpty()) { nodeMesh[i] = meshes.size; meshes.add(GMesh(n.mName().dataString(), plain.map { it.first })) }
            if (skinned.isNotEmpty()) {
                // Example: a node holding one plain and two skinned meshes keeps the plain one and
                // sends both skinned ones to extras. A node holding only one skinned mesh takes it
                // directly with its skin.
                if (nodeMesh[i] < 0 && skinned.size == 1) { nodeMesh[i] = meshes.size; nodeSkin[i] = skinned[0].second
                    meshes.add(GMesh(n.mName().dataString(), listOf(skinned[0].first))) }
                else extraSkinned.add(i to skinned)
            }
        }
        val nodes = ArrayList<GNode>()
        for ((i, n) in aiNodes.withIndex()) {
            val m = mat(n.mTransformation())
            val kids = ArrayList<Int>(); val ch = n.mChildren()
            // Children are found by native address among the nodes gathered in walk, with a linear
            // search for each child.
            if (ch != null) for (j in 0 until n.mNumChildren()) kids.add(aiNodes.indexOfFirst { it.address() == ch.get(j) })
            nodes.add(GNode(n.mName().dataString(), kids.toIntArray(), nodeMesh[i], nodeSkin[i],
                m.translation(), m.rotation(), m.scaleOf(), null))
        }
        for ((owner, list) in extraSkinned) for ((prim, sk) in list) {
            // Skips a primitive that is already the owner's mesh with the same skin.
            if (nodes[owner].mesh >= 0 && nodes[owner].skin == sk &&
                meshes[nodes[owner].mesh].prims.contains(prim)) continue
            // Extra nodes are appended after all Assimp nodes with an identity transform, so they
            // follow the owner's transform. The owner is rebuilt with the new child added.
            val ni = nodes.size
            meshes.add(GMesh("${nodes[owner].name}#$ni", listOf(prim)))
            nodes.add(GNode("${nodes[owner].name}#$ni", IntArray(0), meshes.size - 1, sk, Vec3(), Quat(), Vec3(1f, 1f, 1f), null))
            val o = nodes[owner]; nodes[owner] = GNode(o.name, o.children + ni, o.mesh, o.skin, o.t, o.r, o.s, null)
        }
        // ebeveyn indekslerini çocuk listelerinden doldur
        for ((i, n) in nodes.withIndex()) for (c in n.children) nodes[c].parent = i

        // ---- animasyonlar ----
        val anims = ArrayList<GAnim>()
        for (ai in 0 until s.mNumAnimations()) {
            val a = AIAnimation.create(s.mAnimations()!![ai])
            // Ticks per second defaults to 30 when it is not positive. Key time is ticks / tps, so
            // 60 ticks at 30 tps gives 2 s.
            val tps = if (a.mTicksPerSecond() > 0.0) a.mTicksPerSecond() else 30.0
            val chans = ArrayList<GChannel>()
            for (c in 0 until a.mNumChannels()) {
                val na = AINodeAnim.create(a.mChannels()!![c])
                // Channels that name an unknown node are dropped.
                val node = nameIdx[na.mNodeName().dataString()] ?: continue
                na.mPositionKeys()?.let { kb -> val n = na.mNumPositionKeys(); if (n > 0)
                    // Values are flattened per key: element i belongs to key i/3, component i%3.
                    chans.add(GChannel(node, GPath.T, FloatArray(n) { (kb.get(it).mTime() / tps).toFloat() },
                        FloatArray(n*3) { i -> kb.get(i/3).mValue().let { v -> when (i%3) { 0 -> v.x(); 1 -> v.y(); else -> v.z() } } }, "LINEAR")) }
                na.mRotationKeys()?.let { kb -> val n = na.mNumRotationKeys(); if (n > 0)
                    chans.add(GChannel(node, GPath.R, FloatArray(n) { (kb.get(it).mTime() / tps).toFloat() },
                        FloatArray(n*4) { i -> kb.get(i/4).mValue().let { q -> when (i%4) { 0 -> q.x(); 1 -> q.y(); 2 -> q.z(); else -> q.w() } } }, "LINEAR")) }
                na.mScalingKeys()?.let { kb -> val n = na.mNumScalingKeys(); if (n > 0)
                    chans.add(GChannel(node, GPath.S, FloatArray(n) { (kb.get(it).mTime() / tps).toFloat() },
                        FloatArray(n*3) { i -> kb.get(i/3).mValue().let { v -> when (i%3) { 0 -> v.x(); 1 -> v.y(); else -> v.z() } } }, "LINEAR")) }
            }
            // anlamsız klip adı (boş, mixamo.com, "Take 001", "|mixamo") ya da tek klip → dosya baz adı,
            // birden fazla klipte sıra numarasıyla. Aksi halde adın son '|' segmenti kullanılır.
            val raw = a.mName().dataString()
            val isGarbage = raw.isBlank() || raw.contains("mixamo.com", true) ||
                raw.equals("Take 001", true) || raw.contains("|mixamo", true)
            val n = s.mNumAnimations()
            // Example: file "hero.fbx" with two clips named "Take 001" gives "hero 1" and "hero
            // 2". A single clip always takes the base name; several valid names such as
            // "Armature|Run" give "Run".
            val animName = if (!isGarbage && n != 1) raw.substringAfterLast('|')
                else baseName(f).let { if (n > 1) "$it ${ai + 1}" else it }
            // süre 120'nin üstünde ve anahtar başına 2'den fazlaysa zamanlar milisaniye sayılır,
            // saniyeye çevrilir.
            val dur = chans.maxOfOrNull { it.times.lastOrNull() ?: 0f } ?: 0f
            val keys = chans.maxOfOrNull { it.times.size } ?: 1
            // Example: a duration of 3000 over 90 keys gives 33 per key, above 2, so times are
            // divided by 1000 and the duration becomes 3 s. Values are not changed.
            val scaled = if (dur > 120f && dur / keys > 2f)
                chans.map { GChannel(it.node, it.path, FloatArray(it.times.size) { i -> it.times[i] / 1000f }, it.values, it.interp) }
            else chans
            anims.add(GAnim(animName, scaled))
        }

        // Node 0 is the root, because walk adds it first, so it is the only scene root.
        return GltfAsset(f.nameWithoutExtension, nodes, intArrayOf(0), meshes, skins, anims,
            materials, images).also { it.unitMeters = unitMeters(s) }
    }

    /** Meta-verideki "UnitScaleFactor" → metre ölçeği (×0.01); yoksa ya da okunamazsa null. */
    private fun unitMeters(s: AIScene): Float? = runCatching {
        // The return null inside runCatching exits unitMeters, since runCatching is inline.
        // Example: a UnitScaleFactor of 1 gives 0.01 and 100 gives 1.0; zero or negative gives
        // null.
        val md = s.mMetaData() ?: return null
        val keys = md.mKeys(); val vals = md.mValues()
        for (i in 0 until md.mNumProperties())
            if (keys.get(i).dataString() == "UnitScaleFactor") {
                val e = vals.get(i)
                val us = when (e.mType()) {
                    Assimp.AI_INT32 -> e.mData(4).getInt(0).toDouble()
                    Assimp.AI_FLOAT -> e.mData(4).getFloat(0).toDouble()
                    Assimp.AI_DOUBLE -> e.mData(8).getDouble(0)
                    else -> return null
                }
                return if (us > 0) (us * 0.01).toFloat() else null
            }
        null
    }.getOrNull()

    /** Gömülü AITexture → görüntü baytları. mHeight 0 ise sıkıştırılmış dosya baytları olduğu
     *  gibi döner; değilse BGRA pikseller PNG'ye kodlanır. */
    private fun embedded(t: AITexture): ByteArray? {
        val w = t.mWidth(); val h = t.mHeight()
        // When mHeight is 0, mWidth is the byte length of the compressed file. Otherwise the
        // texture has w*h texels of 4 bytes each, in BGRA order.
        if (h == 0) {
            val buf = MemoryUtil.memByteBuffer(t.pcData().address(), w)
            return ByteArray(w).also { buf.get(it) }
        }
        val buf = MemoryUtil.memByteBuffer(t.pcData().address(), w * h * 4)
        val px = IntArray(w * h)
        for (i in 0 until w * h) {
            val b = buf.get(i * 4).toInt() and 0xFF; val gr = buf.get(i * 4 + 1).toInt() and 0xFF
            val r = buf.get(i * 4 + 2).toInt() and 0xFF; val a = buf.get(i * 4 + 3).toInt() and 0xFF
            // BGRA bytes are repacked into one ARGB int per pixel.
            px[i] = (a shl 24) or (r shl 16) or (gr shl 8) or b
        }
        // Returning null here makes a "*n" lookup fail, while a file-name match falls back to the
        // disk search.
        val bmp = Bitmap.fromArgb(w, h, px) ?: return null
        val out = ByteArrayOutputStream()
        // The image is re-encoded as PNG so Gltf.decodeImage gets ordinary file bytes, as it does
        // for compressed embedded data.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /** Dosya adının başındaki UUID- ya da 16 haneli onaltılık önekini atar. */
    fun baseName(f: File): String = f.nameWithoutExtension
        .replace(Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}-"), "")
        .replace(Regex("^[0-9a-f]{16}-"), "")
}
