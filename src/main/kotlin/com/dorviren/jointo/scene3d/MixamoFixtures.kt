package com.dorviren.jointo.scene3d

import java.io.File
import org.lwjgl.assimp.AIAnimation
import org.lwjgl.assimp.AIBone
import org.lwjgl.assimp.AIMesh
import org.lwjgl.assimp.AINode
import org.lwjgl.assimp.AINodeAnim
import org.lwjgl.assimp.AIScene
import org.lwjgl.assimp.AIString
import org.lwjgl.assimp.Assimp
import org.lwjgl.system.MemoryUtil

/**
 * Mixamo örnek dosyaları: bir glTF insan karakterinin iskeletini Mixamo adlarıyla
 * (`mixamorig:Hips` …) yeniden adlandırıp iki FBX yazar, Mixamo'nun indirdiği gibi:
 * "With Skin" karakter (derili ağ, klipsiz) ve "Without Skin" hareket (ağsız, tek klip).
 * Kemik eşlemesi [HumanoidMap.auto]'dan gelir; yazma Assimp'in FBX dışa aktarıcısıyla yapılır.
 */
object MixamoFixtures {

    /** Karakter ve hareket dosyalarının adları. */
    const val CHAR_FILE = "Mixamo Character.fbx"
    const val WALK_FILE = "Mixamo Walking.fbx"

    /** Paketli karakter ve yürüyüş hareketi (katalog kimlikleri). */
    const val BUNDLED_CHAR = "char.mannequin"
    const val BUNDLED_WALK = "motion.walk"

    /** Mixamo kemik adları (önek `mixamorig:`), parmaksız çekirdek iskelet. */
    private val NAMES = mapOf(
        HumanBone.HIPS to "Hips", HumanBone.SPINE to "Spine", HumanBone.CHEST to "Spine1",
        HumanBone.UPPER_CHEST to "Spine2", HumanBone.NECK to "Neck", HumanBone.HEAD to "Head",
        HumanBone.LEFT_SHOULDER to "LeftShoulder", HumanBone.LEFT_UPPER_ARM to "LeftArm",
        HumanBone.LEFT_LOWER_ARM to "LeftForeArm", HumanBone.LEFT_HAND to "LeftHand",
        HumanBone.RIGHT_SHOULDER to "RightShoulder", HumanBone.RIGHT_UPPER_ARM to "RightArm",
        HumanBone.RIGHT_LOWER_ARM to "RightForeArm", HumanBone.RIGHT_HAND to "RightHand",
        HumanBone.LEFT_UPPER_LEG to "LeftUpLeg", HumanBone.LEFT_LOWER_LEG to "LeftLeg",
        HumanBone.LEFT_FOOT to "LeftFoot", HumanBone.LEFT_TOES to "LeftToeBase",
        HumanBone.RIGHT_UPPER_LEG to "RightUpLeg", HumanBone.RIGHT_LOWER_LEG to "RightLeg",
        HumanBone.RIGHT_FOOT to "RightFoot", HumanBone.RIGHT_TOES to "RightToeBase",
    )

    /**
     * Komut satırı (`--scene3d-make-fixtures <karakter.glb> <klasör>`): [character] hem derili
     * ağı hem yürüyüş klibini taşır; iki FBX [outDir]'e yazılır. (karakter, hareket) döner.
     */
    fun make(character: File, outDir: File): Pair<File, File> {
        require(character.isFile) { "dosya yok: ${character.absolutePath}" }
        return write(character, character, "", outDir)
    }

    /**
     * Paketli karakterden ([BUNDLED_CHAR]) ve yürüyüş hareketinden ([BUNDLED_WALK]) üretir;
     * kaynaklar önce [outDir] altına açılır. (karakter, hareket) döner.
     */
    fun makeFromBundled(outDir: File): Pair<File, File> {
        outDir.mkdirs()
        val ch = checkNotNull(Catalog3D.byId(BUNDLED_CHAR)) { "katalogda yok: $BUNDLED_CHAR" }
        val walk = checkNotNull(Catalog3D.byId(BUNDLED_WALK)) { "katalogda yok: $BUNDLED_WALK" }
        return write(extract(ch.src, outDir), extract(walk.src, outDir), walk.anim, outDir)
    }

    /** `res:` kaynağını diske açar; disk yolu olduğu gibi kullanılır. */
    private fun extract(src: String, dir: File): File {
        if (!src.startsWith("res:")) return File(src)
        val path = src.removePrefix("res:")
        val bytes = checkNotNull(Assets3D.resBytes(path)) { "gömülü varlık yok: $path" }
        return File(dir, "src-" + path.substringAfterLast('/')).also { it.writeBytes(bytes) }
    }

    private fun write(charSrc: File, motionSrc: File, clip: String, outDir: File): Pair<File, File> {
        outDir.mkdirs()
        val charOut = File(outDir, CHAR_FILE)
        val walkOut = File(outDir, WALK_FILE)
        // With Skin: meshes and skin kept, clips left out.
        export(charSrc, charOut, keepMeshes = true, clip = null)
        // Without Skin: only the skeleton and the one clip.
        export(motionSrc, walkOut, keepMeshes = false, clip = clip)
        return charOut to walkOut
    }

    /** Kaynağın kemik adı → Mixamo adı eşlemesi; insan iskeleti yoksa hata. */
    private fun renames(src: File): Map<String, String> {
        val a = Gltf.load(src)
        val m = HumanoidMap.auto(a)
        check(m.humanoid) { "${src.name}: insan iskeleti bulunamadı" }
        return NAMES.mapNotNull { (b, n) -> m[b].takeIf { it >= 0 }?.let { a.nodes[it].name to "mixamorig:$n" } }.toMap()
    }

    /**
     * [src]'yi Assimp ile açar, kemikleri Mixamo adlarına çevirir ve FBX olarak yazar.
     * [keepMeshes] false ise ağlar düşer; [clip] null ise klipler düşer, boş ise ilki, değilse
     * o adlı klip kalır. Sahnenin sayaçları serbest bırakmadan önce geri yüklenir.
     */
    private fun export(src: File, out: File, keepMeshes: Boolean, clip: String?) {
        val names = renames(src)
        Gl3D.configureNatives()
        val s = Assimp.aiImportFile(src.absolutePath, Assimp.aiProcess_ValidateDataStructure)
            ?: error("${src.name} açılamadı: ${Assimp.aiGetErrorString() ?: "bilinmeyen hata"}")
        val nodes = ArrayList<AINode>()
        fun walk(n: AINode) {
            nodes += n
            val ch = n.mChildren() ?: return
            for (j in 0 until n.mNumChildren()) walk(AINode.create(ch.get(j)))
        }
        walk(checkNotNull(s.mRootNode()) { "sahne boş" })
        val meshCount = s.mNumMeshes()
        val nodeMeshes = nodes.map { it.mNumMeshes() }
        val animCount = s.mNumAnimations()
        val anims = s.mAnimations()
        val first = anims?.get(0) ?: 0L
        try {
            // Node, bone and channel names all follow the skeleton's new names.
            nodes.forEach { n -> names[n.mName().dataString()]?.let { setName(n.mName(), it) } }
            s.mMeshes()?.let { ms ->
                for (i in 0 until meshCount) {
                    val m = AIMesh.create(ms.get(i))
                    val bones = m.mBones() ?: continue
                    for (j in 0 until m.mNumBones()) {
                        val b = AIBone.create(bones.get(j))
                        names[b.mName().dataString()]?.let { setName(b.mName(), it) }
                    }
                }
            }
            if (anims != null) for (i in 0 until animCount) {
                val an = AIAnimation.create(anims.get(i))
                val chs = an.mChannels() ?: continue
                for (j in 0 until an.mNumChannels()) {
                    val c = AINodeAnim.create(chs.get(j))
                    names[c.mNodeName().dataString()]?.let { setName(c.mNodeName(), it) }
                }
            }
            if (!keepMeshes) {
                AIScene.nmNumMeshes(s.address(), 0)
                nodes.forEach { AINode.nmNumMeshes(it.address(), 0) }
            }
            when {
                clip == null -> AIScene.nmNumAnimations(s.address(), 0)
                anims == null || animCount == 0 -> error("${src.name}: hareket klibi yok")
                else -> {
                    val k = if (clip.isEmpty()) 0 else (0 until animCount)
                        .firstOrNull { AIAnimation.create(anims.get(it)).mName().dataString() == clip }
                        ?: error("${src.name}: '$clip' klibi yok")
                    anims.put(0, anims.get(k))
                    AIScene.nmNumAnimations(s.address(), 1)
                }
            }
            out.delete()
            check(Assimp.aiExportScene(s, "fbx", out.absolutePath, 0) == Assimp.aiReturn_SUCCESS) {
                "${out.name} yazılamadı: ${Assimp.aiGetErrorString() ?: "bilinmeyen hata"}"
            }
        } finally {
            // Assimp frees what its own counters name, so every counter goes back first.
            AIScene.nmNumMeshes(s.address(), meshCount)
            nodes.forEachIndexed { i, n -> AINode.nmNumMeshes(n.address(), nodeMeshes[i]) }
            if (anims != null && animCount > 0) {
                // The chosen clip was moved to slot 0; its own slot still holds it, so the first
                // pointer goes back and no clip is freed twice.
                anims.put(0, first)
            }
            AIScene.nmNumAnimations(s.address(), animCount)
            Assimp.aiReleaseImport(s)
        }
    }

    /** Bir Assimp dizgisinin içeriğini (uzunluk + NUL sonlu veri) yerinde değiştirir. */
    private fun setName(s: AIString, name: String) {
        val b = name.toByteArray(Charsets.UTF_8)
        require(b.size < Assimp.MAXLEN) { "ad çok uzun: $name" }
        val at = s.address()
        MemoryUtil.memPutInt(at + AIString.LENGTH, b.size)
        b.forEachIndexed { i, v -> MemoryUtil.memPutByte(at + AIString.DATA + i, v) }
        MemoryUtil.memPutByte(at + AIString.DATA + b.size, 0)
    }
}
