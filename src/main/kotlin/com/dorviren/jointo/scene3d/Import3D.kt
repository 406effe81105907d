package com.dorviren.jointo.scene3d

import com.dorviren.jointo.Assets3DDirs
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

/**
 * Kullanıcı model içe aktarma:
 *   1. **İncele** ([inspect]) — türü, iskeleti ve hareket kliplerini
 *      çıkarır, bir teşhis raporu ([Result]) döner.
 *   2. **Kütüphaneye al** ([importToLibrary]) — dosyayı kütüphane dizinine
 *      içerik-hash'li bir adla kopyalar, ürettiği [Catalog3D.Item]'ları
 *      [UserLibrary3D]'ye ekler.
 *   3. **Projeye al** ([intoProject]) — kaynak dosyayı proje önekli bir
 *      kopya olarak modeller dizinine alır.
 *
 * **Desteklenen biçimler:** GLB/GLTF/VRM ve [AssimpImport]'un kabul ettikleri.
 *
 * Eklenen her öğenin `user=true` etiketi vardır.
 */
object Import3D {

    val EXTS: Set<String> = setOf("glb", "gltf", "vrm") + AssimpImport.EXTS

    fun accepts(f: File): Boolean = f.isFile && f.extension.lowercase(Locale.ROOT) in EXTS

    class Result(
        val file: File,
        val asset: GltfAsset?,
        /** Çözümlenen tür: char | motion | prop | ? */
        val kind: String,
        val scheme: String?,
        /** Katalog öğeleri: char/prop için bir öğe, ayrıca her hareket
         *  klibi için bir `motion`. */
        val items: List<Catalog3D.Item>,
        val error: String? = null
    ) {
        val motions: List<Catalog3D.Item> get() = items.filter { it.kind == "motion" }
        fun summary(): String {
            if (error != null) return "HATA: $error"
            val s = StringBuilder()
            s.append("tür=").append(kind)
                .append(", iskelet=").append(scheme ?: "yok")
                .append(", düğüm=").append(asset?.nodes?.size)
                .append(", ağ=").append(asset?.meshes?.size)
                .append(", deri=").append(asset?.skins?.size)
                .append(", üçgen=").append(asset?.triangles)
                .append(", hareket=").append(motions.size)
                .append(" (").append(motions.take(4).joinToString { it.anim })
                .append(if (motions.size > 4) "…" else "").append(")")
            // format uses the default locale, so the decimal separator may be a comma.
            s.append(", boy=").append(asset?.let { a ->
                val (mn, mx) = Assets3D.normBounds(a)
                "%.2f m".format(mx.y - mn.y)
            })
            return s.toString()
        }
    }

    /** Dosyayı inceler: `src` dosyanın kendi yolu ise önbelleği atlayarak
     *  yeniden yükler, değilse [Assets3D]'den alır; türü ve iskelet şemasını
     *  çözer, katalog öğelerini üretir. */
    fun inspect(f: File, src: String = f.absolutePath, id: String = "user.${hash(f).take(10)}"): Result {
        val loaded = runCatching {
            // When src is the file's own path, the cached copy is evicted first, so a file
            // replaced on disk is not served stale.
            if (src == f.absolutePath) loadFresh(f)
            else Assets3D.get(src) ?: throw IllegalStateException(Assets3D.failure(src) ?: "yüklenemedi")
        }
        // This return leaves inspect itself, because getOrElse is inline; a load failure becomes a
        // Result with no asset and no items.
        val asset = loaded.getOrElse { e ->
            return Result(f, null, "?", null, emptyList(), e.message ?: e.toString())
        }
        val rig = HumanRig.of(asset)
        val hasMesh = asset.meshes.any { it.prims.isNotEmpty() }
        val skinned = asset.skins.isNotEmpty()
        // Order matters: a mesh with a rig but no skin falls through to "prop", and a clip-only
        // file is "motion" only when it has no mesh.
        val kind = when {
            hasMesh && rig != null && skinned -> "char"
            !hasMesh && rig != null && asset.animations.isNotEmpty() -> "motion"
            hasMesh -> "prop"
            else -> "?"
        }
        val base = prettyName(f)
        val names = { n: String -> mapOf("tr" to n, "en" to n, "de" to n, "fr" to n, "es" to n) }
        val origin = if (rig?.map?.scheme == "mixamo") "Mixamo (kullanıcı)" else "içe aktarma"
        val items = ArrayList<Catalog3D.Item>()
        if (kind == "char" || kind == "prop") {
            items.add(Catalog3D.Item(id, kind, src, names(base),
                license = "kullanıcı", origin = origin, user = true))
        }
        if (rig != null) {
            // Çok kısa klipler hareket öğesi sayılmaz
            asset.animations.filter { it.duration > 0.05f }.forEachIndexed { i, an ->
                val nm = if (asset.animations.size == 1) base else an.name.replace('_', ' ')
                items.add(Catalog3D.Item("$id.m$i", "motion", src, names(nm),
                    license = "kullanıcı", origin = origin, anim = an.name,
                    loop = Motions.looksLooping(an.name) || Motions.looksLooping(base),
                    user = true, duration = an.duration))
            }
        }
        if (items.isEmpty()) {
            return Result(f, asset, kind, rig?.map?.scheme, emptyList(),
                "Bu dosyada kullanılabilir ağ ya da insansı hareket yok")
        }
        return Result(f, asset, kind, rig?.map?.scheme, items)
    }

    /** Önbelleği atlayarak dosyayı yeniden yükler; başarısızlıkta
     *  [Assets3D]'nin hata iletisiyle fırlatır. */
    private fun loadFresh(f: File): GltfAsset {
        Assets3D.evict(f.absolutePath)
        return Assets3D.get(f.absolutePath) ?: throw IllegalStateException(
            Assets3D.failure(f.absolutePath) ?: "yüklenemedi")
    }

    /** Dosya içeriğinin onaltılık SHA-256 özeti; `user.*` kimliklerinin
     *  tabanı olarak kullanılır. */
    fun hash(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s ->
            val b = ByteArray(1 shl 16)
            while (true) {
                // read returns -1 at end of stream, so n <= 0 ends the loop.
                val n = s.read(b); if (n <= 0) break
                md.update(b, 0, n)
            }
        }
        // 32 digest bytes give 64 lowercase hex chars.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Dosyaları kütüphane dizinine kopyalar, inceler ve hatasız olanların
     *  öğelerini [UserLibrary3D]'ye ekler. */
    fun importToLibrary(files: List<File>): List<Result> = files.map { f ->
        if (!accepts(f))
            // return@map yields a per-file result, so one rejected file does not stop the rest.
            return@map Result(f, null, "?", null, emptyList(), "Desteklenmeyen biçim: .${f.extension}")

        val parsed = runCatching {
            // 16 hex chars are kept for the file name, and the id uses the first 10. The same
            // content under the same name maps to the same destination.
            val h = hash(f).take(16)
            val ext = f.extension.lowercase(Locale.ROOT)
            val dst = File(Assets3DDirs.library, "$h-${safe(f.nameWithoutExtension)}.$ext")
            // An existing destination is never rewritten; equal hash and name are taken to mean
            // equal content.
            if (!dst.isFile) {
                // `.gltf` harici dosyalarıyla birlikte tek dosyaya gömülerek yazılır
                if (ext == "gltf") dst.writeText(embedGltf(f)) else f.copyTo(dst, true)
            }
            val r = inspect(dst, dst.absolutePath, "user.${h.take(10)}")
            // Birden çok hareket klibi varsa klip adı korunur, yoksa dosya adı kullanılır
            val motions = r.items.count { it.kind == "motion" }
            val fixed = r.items.map { if (it.kind == "motion") {
                val nm = if (motions > 1) it.name else prettyName(f)
                withName(it, nm)
            } else withName(it, prettyName(f)) }
            // Only error-free results reach the library, but items are still returned for display.
            if (r.error == null) UserLibrary3D.add(fixed)
            Result(f, r.asset, r.kind, r.scheme, fixed, r.error)
        }
        parsed.getOrElse { e -> Result(f, null, "?", null, emptyList(), e.message ?: e.toString()) }
    }

    /** Harici tampon ve resim URI'larını base64 `data:` URI'ları olarak
     *  glTF JSON'una gömer. */
    fun embedGltf(f: File): String {
        val j = JSONObject(f.readText())
        val baseDir = f.absoluteFile.parentFile?.canonicalFile
        fun fix(arrKey: String, mime: (String) -> String) {
            val a = j.optJSONArray(arrKey) ?: return
            for (i in 0 until a.length()) {
                val e = a.optJSONObject(i) ?: continue
                val u = e.optString("uri")
                if (u.isEmpty() || u.startsWith("data:")) continue
                if (baseDir == null) continue
                val src = File(baseDir, Gltf.uriPath(u)).canonicalFile
                // Resolving against the canonical base folder means a URI that escapes it, or
                // names the folder itself, is skipped. Its original uri stays in the JSON.
                if (!src.toPath().startsWith(baseDir.toPath()) || src == baseDir) continue
                if (!src.isFile) continue
                val e2 = src.extension.lowercase(Locale.ROOT)
                e.put("uri", "data:${mime(e2)};base64," +
                    java.util.Base64.getEncoder().encodeToString(src.readBytes()))
            }
        }
        fix("buffers") { "application/octet-stream" }
        fix("images") { when (it) {
            "png" -> "image/png"; "webp" -> "image/webp"; else -> "image/jpeg"
        } }
        return j.toString()
    }

    /** Dosya adını güvenli karakterlere indirger, en fazla 48 karakter. */
    private fun safe(s: String) = s.replace(Regex("[^A-Za-z0-9._-]"), "_").take(48)

    /** Dosya adından okunur bir görünen ad; boşsa "Model". */
    private fun prettyName(f: File): String {
        // Example: "walk_cycle-v2" gives "walk cycle v2"; a name of only separators falls back to
        // "Model".
        val n = f.nameWithoutExtension.replace('_', ' ').replace('-', ' ').trim()
        return n.ifEmpty { "Model" }
    }

    /** Öğeyi tüm dillerde aynı adla yeniden oluşturur. */
    private fun withName(item: Catalog3D.Item, n: String) = Catalog3D.Item(
        item.id, item.kind, item.src, mapOf("tr" to n, "en" to n, "de" to n, "fr" to n, "es" to n),
        item.tags, item.license, item.author, item.origin,
        item.height, item.scale, item.yaw,
        item.hide, item.anim, item.loop, item.speed,
        item.light, item.ground, item.objects, item.lightPreset, item.pack,
        item.user, item.duration, item.camera)

    /** Dosya kaynağını `<projectId>-` önekli bir kopya olarak modeller
     *  dizinine alır ve yeni yolu döner; `res:`/`proc:` kaynakları, var
     *  olmayan dosyalar ve zaten projeye ait kopyalar olduğu gibi döner. */
    fun intoProject(projectId: String, src: String): String {
        if (!src.startsWith("res:") && !src.startsWith("proc:")) {
            val f = File(src)
            if (!f.isFile) return src
            // A file already in the models folder with this project's prefix is not copied again.
            if (f.parentFile?.absolutePath == Assets3DDirs.models.absolutePath &&
                f.name.startsWith("$projectId-")) return src
            val dst = File(Assets3DDirs.models, "$projectId-${f.name}")
            // The copy is refreshed only when missing or when the size differs. Same-size changed
            // content keeps the old copy.
            if (!dst.isFile || dst.length() != f.length()) f.copyTo(dst, true)
            return dst.absolutePath
        }
        return src
    }
}
