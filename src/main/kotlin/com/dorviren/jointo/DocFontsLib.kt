package com.dorviren.jointo

import androidx.compose.runtime.internal.StabilityInferred
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Paketli font kataloğunu (FontLib / Res.bytes) ve kullanıcı fontlarını DocFonts
 * gömüm setine kaydeder; marka fontlarını belge metnine uygular.
 */
@StabilityInferred(parameters = 0)
object DocFontsLib {

    /** FontLib kataloğundaki her aile/ağırlığı DocFonts'a kaydeder; byte'lar istenince Res'ten okunur. */
    fun registerLib() {
        for (f in FontLib.families) for (w in f.weights) {
            val weight = w
            DocFonts.register("" + f.id, weight, "" + f.name) {
                Res.bytes("/font/lib/${f.id}_$weight.ttf")
            }
        }
    }

    @Volatile private var userSig: String? = null

    /**
     * Kullanıcı font kataloğunu (`fonts/fonts.json`, veri dizininde) DocFonts'a kaydeder.
     * İndeks dosyasının imzası (mtime:boyut) değişmediyse hiçbir şey yapılmaz.
     * Her kayıt `usr_${id}` ailesi olarak 400 ağırlıkta kaydedilir; fetcher dosyayı
     * istendiğinde okur, 15 MB'tan büyükse ya da okunamazsa null döner.
     */
    fun syncUser() {
        // The index path is resolved inside runCatching, so a failure to resolve AppDirs.data
        // skips the whole sync.
        val idx = runCatching { File(AppDirs.data, "fonts/fonts.json") }.getOrNull() ?: return
        // A missing index yields an empty signature, so the absence is recorded once and not
        // rechecked until the file appears.
        val sig = if (idx.isFile) "${idx.lastModified()}:${idx.length()}" else ""
        if (sig == userSig) return
        // The signature is stored before parsing, so a malformed index is not reparsed until its
        // mtime or size changes. Parse errors are swallowed.
        userSig = sig
        if (sig.isEmpty()) return
        runCatching {
            val a = JSONArray(idx.readText())
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                val f = java.io.File(o.optString("file"))
                if (!f.isFile) continue
                val fam = "usr_${o.optString("id")}"
                val nm = o.optString("name", f.nameWithoutExtension)
                DocFonts.register(fam, 400, nm) {
                    // 15_728_640 is 15 × 1024 × 1024 bytes. The size is checked when the bytes are
                    // fetched, not when the font is registered.
                    runCatching { if (f.length() <= 15_728_640L) f.readBytes() else null }.getOrNull()
                }
            }
        }
    }

    /** Bir font anahtarının (DocText.font değeri) DocFonts aile adı (yoksa null → temel). */
    fun familyOf(fontId: String?): String? {
        return when {
            fontId.isNullOrBlank() -> null
            // "usr:abc" becomes "usr_abc" without checking that such a family was registered.
            fontId.startsWith("usr:") -> "usr_" + fontId.removePrefix("usr:")   // kullanıcı kütüphanesi
            fontId.startsWith("lib:") -> fontId.removePrefix("lib:").takeIf { FontLib.lib(it) != null }
            fontId.startsWith("gf:") -> FontCatalog.resolve(fontId)?.docFamily   // Google Font → katalogdaki belge ailesi
            else -> FontLib.lib(fontId)?.let { fontId }
        }
    }

    /** Marka başlık fontunun aile adı (çözülemezse null). */
    fun brandHeading(): String? = runCatching { familyOf(BrandKitB.kit.heading) }.getOrNull()

    /** Marka gövde fontunun aile adı (çözülemezse null). */
    fun brandBody(): String? = runCatching { familyOf(BrandKitB.kit.body) }.getOrNull()

    /**
     * Marka fontlarını temel ("jakarta") fontlu metin ve tablolara uygular:
     * başlık niteliğindeki metne başlık ailesi, diğerlerine gövde ailesi (biri yoksa diğeri).
     * Marka fontu yoksa hiçbir şey yapılmaz.
     */
    fun applyBrand(d: DocProject) {
        val heading = brandHeading()
        val body = brandBody()
        if (heading == null && body == null) return    // marka fontu yok
        // Brand ids may name usr_ families, which must be registered before the elements point at
        // them.
        syncUser()    // kullanıcı fontları kayıtlı olsun
        for (pg in d.pages) for (e in pg.elements) when (e) {
            is DocText -> {
                if (e.font != "jakarta") continue    // yalnız temel fonta dokunulur
                // başlık = büyük boyut VEYA gövde/küçük olmayan bir paragraf stili
                val isHeading = e.size >= 13f ||
                    e.rich.paras.any { it.style.heading != ParaHeading.BODY && it.style.heading != ParaHeading.SMALL }
                // With only one brand font set, both headings and body text get that font.
                val f = if (isHeading) (heading ?: body) else (body ?: heading)
                if (f != null) e.font = f
            }
            is DocTable -> if (e.font == "jakarta") (body ?: heading)?.let { e.font = it }
            else -> {}
        }
    }
}
