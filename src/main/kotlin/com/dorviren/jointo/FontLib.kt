/*
 * Resolves prefixed font identifiers ("lib:", "usr:", "gf:") into typefaces, display names and
 * built-in fallback fonts, and manages fonts the user imports. An import is checked with Skia,
 * copied into the data fonts directory under a name taken from its SHA-1 content hash, and
 * recorded in a JSON index. The in-memory list of user fonts is read from that index on first
 * access and replaced on every save. Text elements keep the chosen id under "ff" in their extra
 * JSON, and for user fonts the file path under "ffs", so face can still load a font whose index
 * entry is gone.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.dorviren.jointo.gfx.Fonts

// Yerleşik yazı tipi kütüphanesi ve kullanıcının içe aldığı yazı tipleri.
// Kimlikler "lib:<id>", "usr:<id>" ya da "gf:<ad>" biçimindedir.
object FontLib {

    const val LIB = "lib:"
    const val USR = "usr:"
    const val BUDGET = 8L * 1024 * 1024

    // İçe alınan bir yazı tipi dosyasının üst sınırı.
    const val MAX_USER_BYTES = 15L * 1024 * 1024

    // Türkçeye özgü harfler; içe alınan yazı tipinin kapsaması bunlarla denetlenir.
    const val TURKISH = "çÇğĞıİöÖşŞüÜ"

    // ── Kendi yazı tiplerin ──────────────────────────────────

    class ImportResult(val font: UserFont?, val error: String?, val turkish: Boolean = true)

    /**
     * Null means the index has not been read yet. Because this is Compose state, readers see the
     * new list as soon as save replaces it.
     */
    private val userState: MutableState<List<UserFont>?> = mutableStateOf(null)

    /**
     * mkdirs runs on every call, so reads and writes never hit a missing directory.
     */
    private fun dir() = java.io.File(AppDirs.data, "fonts").apply { mkdirs() }
    private fun indexFile() = java.io.File(dir(), "fonts.json")

    /**
     * Reads the index lazily on first use. An empty result is cached too, so the disk is not read
     * again until reloadUser.
     */
    val user: List<UserFont> get() = userState.value ?: load().also { userState.value = it }

    /**
     * Any failure, such as a missing index, malformed JSON or a missing "id", "name" or "file"
     * key, gives an empty list. optLong gives 0 when "at" is absent, and entries whose file no
     * longer exists are dropped.
     */
    private fun load(): List<UserFont> = runCatching {
        val a = org.json.JSONArray(indexFile().readText())
        (0 until a.length()).map { a.getJSONObject(it) }.map {
            UserFont(it.getString("id"), it.getString("name"), it.getString("file"), it.optLong("at"))
        }.filter { java.io.File(it.file).isFile }
    }.getOrElse { emptyList() }

    /**
     * Memory is updated before the disk write. The index is written through a temporary file in
     * the same directory.
     */
    private fun save(l: List<UserFont>) {
        userState.value = l
        AtomicFiles.replace(java.io.File(dir(), "fonts.tmp"), indexFile(),
            org.json.JSONArray(l.map { org.json.JSONObject().put("id", it.id).put("name", it.name).put("file", it.file).put("at", it.at) }).toString())
    }

    // Önbelleği diskten yeniden oku.
    internal fun reloadUser() { userState.value = load() }

    // TTF/OTF dosyasını doğrulayıp fonts/ altına içerik karmasıyla kopyalar.
    fun importFont(f: java.io.File): ImportResult {
        // The extension test ignores case, so "Logo.OTF" passes. Only Skia's parse below checks
        // the content.
        val ext = f.extension.lowercase()
        if (ext != "ttf" && ext != "otf")
            return ImportResult(null, tr("Yalnızca TTF ya da OTF yazı tipi dosyası yüklenebilir."))
        // The size is checked before reading, so a file over 15 MiB (15,728,640 bytes) is never
        // loaded into memory.
        if (!f.isFile || f.length() > MAX_USER_BYTES)
            return ImportResult(null, tr("Yazı tipi dosyası çok büyük ya da okunamadı."))
        val bytes = runCatching { f.readBytes() }.getOrNull()
            ?: return ImportResult(null, tr("Yazı tipi dosyası çok büyük ya da okunamadı."))
        // A read error, a thrown exception or a null typeface all lead to the "not a valid font"
        // result.
        val tf = runCatching {
            org.jetbrains.skia.FontMgr.default.makeFromData(org.jetbrains.skia.Data.makeFromBytes(bytes))
        }.getOrNull() ?: return ImportResult(null, tr("Bu dosya geçerli bir yazı tipi değil."))
        // The first 12 hex characters (48 bits) of the hash, so identical bytes always get the
        // same id and the same file name.
        val id = sha(bytes).take(12)
        // Falls back to the file name when the family name is blank, so "MyFont.ttf" becomes
        // "MyFont".
        val name = tf.familyName.ifBlank { f.nameWithoutExtension }
        // Missing Turkish letters only set a flag for the caller; the import still goes ahead.
        val turkish = covers(tf, TURKISH)
        tf.close()
        // Aynı dosya zaten varsa ikinci bir kopya ÜRETME; mevcut olan dönsün.
        user.firstOrNull { it.id == id }?.let { return ImportResult(it, null, turkish) }
        // The copy is named with .ttf whatever the source extension was.
        val dst = java.io.File(dir(), "$id.ttf"); dst.writeBytes(bytes)
        val x = UserFont(id, name, dst.absolutePath, System.currentTimeMillis())
        // The user getter ensures the list is loaded before the new entry is appended.
        save(user + x)
        return ImportResult(x, null, turkish)
    }

    fun removeUser(id: String) {
        // Accepts either the bare id or the entry's key.
        val x = user.firstOrNull { it.id == id || it.key == id } ?: return
        // Elements that saved the path under "ffs" can still draw this font through face's src
        // fallback.
        save(user.filter { it !== x })   // dosyayı silmiyoruz: id içerik karmasıdır
    }

    /**
     * Each byte is formatted as two lowercase hex digits, giving a 40-character string.
     */
    private fun sha(b: ByteArray) = java.security.MessageDigest.getInstance("SHA-1")
        .digest(b).joinToString("") { "%02x".format(it) }
    // Gerçek Skia glif eşlemesi: her karakterin bir glifi olmalı.
    fun covers(tf: org.jetbrains.skia.Typeface, chars: String): Boolean {
        val p = org.jetbrains.skia.Font(tf, 20f)
        // Iterates by code point, so a character outside the BMP counts once. Glyph 0 is the
        // missing-glyph slot, and an empty string gives true.
        return chars.codePoints().toArray().all { p.getUTF32Glyph(it) != 0.toShort() }
    }

    fun nameOf(id: String?): String? = when {
        id == null -> null
        id.startsWith("lib:") -> lib(id.removePrefix("lib:"))?.name
        // An unregistered user id still gets a generic translated label instead of null.
        id.startsWith("usr:") -> user.firstOrNull { it.key == id }?.name ?: tr("Yüklenen yazı tipi")
        // For web fonts the name is the rest of the id, so "gf:Roboto" gives "Roboto".
        id.startsWith("gf:") -> id.removePrefix("gf:")
        else -> null
    }

    // Yazı tipi çizilemezse kullanılacak yerleşik yedek; kullanıcı yazı tiplerinin kategorisi yoktur.
    fun fallbackOf(id: String?): TextFont? = when {
        id == null -> null
        // Web fonts map through their catalogue category to that category's fallback.
        id.startsWith("gf:") -> FontCatalog.resolve(id)?.cat?.fontCat?.fallback
        else -> lib(id.removePrefix("lib:"))?.cat?.fallback
    }

    // src: kayıtlı kullanıcı yazı tipi bulunamazsa öğede saklanan dosya yolu.
    fun face(id: String?, bold: Boolean, src: String? = null): com.dorviren.jointo.gfx.Typeface? {
        if (id == null) return null
        return when {
            id.startsWith("lib:") -> {
                val f = lib(id.removePrefix("lib:")) ?: return null
                // Bold uses 700 only if the family ships it; otherwise, and for regular text, the
                // first listed weight is used. Merriweather in bold therefore gets 400.
                val w = if (bold && 700 in f.weights) 700 else f.weights.first()
                // The name encodes family and weight, e.g. "JointoLib_lora_700" loading
                // "/font/lib/lora_700.ttf".
                Fonts.fromBytes("JointoLib_${f.id}_$w") {
                    Res.bytes("/font/lib/${f.id}_$w.ttf")
                }
            }
            id.startsWith("gf:") -> FontCatalogNet.textFace(id, bold)
            id.startsWith("usr:") -> {
                // The registered path wins; src is used only when the index has no entry.
                val path = user.firstOrNull { it.key == id }?.file ?: src
                Fonts.fromBytes("JointoUsr_${id.removePrefix("usr:")}") {
                    val f = path?.let { java.io.File(it) }
                    // The loader gives null when the file is missing or over the limit. Bold has
                    // no effect for user fonts.
                    if (f != null && f.isFile && f.length() <= MAX_USER_BYTES) f.readBytes() else null
                }
            }
            else -> null
        }
    }
    fun faceFor(e: TextEl): com.dorviren.jointo.gfx.Typeface? = face(e.fontId, e.bold, e.fontSrc)

    // Paketteki kütüphane yazı tiplerinin toplam boyutu.
    fun libBytes(): Long = families.sumOf { f -> f.weights.sumOf { w -> (Res.bytes("/font/lib/${f.id}_$w.ttf")?.size ?: 0).toLong() } }

    // Tür ve ada göre süzer; boş sorgu tümünü döndürür.
    fun search(query: String, cat: FontCat?): List<LibFont> =
        families.filter { cat == null || it.cat == cat }.filter {
            // The name and category label are joined with a space and matched together.
            query.isBlank() || HomeSearch.matches(query, "${it.name} ${it.cat.label}")
        }

    // Marka kitindeki gövde yazı tipini öğeye uygular.
    fun applyBrandDefault(e: TextEl) {
        // If the kit has no body font, the element is left unchanged.
        val body = BrandKitB.kit.body ?: return
        setFont(e, body)
    }

    // Öğeye yazı tipi ata (null = devral).
    fun setFont(e: TextEl, id: String?, src: String? = null) {
        val x = e.extra ?: org.json.JSONObject()
        // Clearing removes both keys but leaves e.font as it was.
        if (id == null) { x.remove("ff"); x.remove("ffs") } else {
            x.put("ff", id)
            // Yedek yerleşik yazı tipini de güncelle.
            fallbackOf(id)?.let { e.font = it }
            // Kullanıcı yazı tipleri için dosya yolu da saklanır.
            val u = if (id.startsWith("usr:")) user.firstOrNull { it.key == id } else null
            // The registered path wins over src. An unregistered user id with no src keeps any old
            // "ffs", while non-user ids drop it.
            if (u != null) x.put("ffs", u.file)
            else if (id.startsWith("usr:") && src != null) x.put("ffs", src)
            else if (!id.startsWith("usr:")) x.remove("ffs")
        }
        // Empty extras become null, so an element with no font override carries no JSON.
        e.extra = if (x.length() > 0) x else null
    }

    /**
     * Matches either the family id or its key.
     */
    fun lib(id: String): LibFont? = families.firstOrNull { it.id == id || it.key == id }

    // Yerleşik kütüphane; dosyalar /font/lib/<id>_<kalınlık>.ttf kaynaklarındadır.
    val families: List<LibFont> = listOf(
        LibFont("nunito", "Nunito", FontCat.SANS, listOf(400, 700)),
        LibFont("poppins", "Poppins", FontCat.SANS, listOf(400, 700)),
        LibFont("montserrat", "Montserrat", FontCat.SANS, listOf(400, 700)),
        LibFont("rubik", "Rubik", FontCat.SANS, listOf(400, 700)),
        LibFont("worksans", "Work Sans", FontCat.SANS, listOf(400, 700)),
        LibFont("quicksand", "Quicksand", FontCat.SANS, listOf(400, 700)),
        LibFont("lexend", "Lexend", FontCat.SANS, listOf(400, 700)),
        LibFont("raleway", "Raleway", FontCat.SANS, listOf(400, 700)),
        LibFont("comfortaa", "Comfortaa", FontCat.DISPLAY, listOf(400, 700)),
        LibFont("merriweather", "Merriweather", FontCat.SERIF, listOf(400)),
        LibFont("lora", "Lora", FontCat.SERIF, listOf(400, 700)),
        LibFont("playfair", "Playfair Display", FontCat.SERIF, listOf(400, 700)),
        LibFont("bitter", "Bitter", FontCat.SERIF, listOf(400, 700)),
        LibFont("zillaslab", "Zilla Slab", FontCat.SERIF, listOf(400, 700)),
        LibFont("bebasneue", "Bebas Neue", FontCat.DISPLAY, listOf(400)),
        LibFont("lobster", "Lobster", FontCat.DISPLAY, listOf(400)),
        LibFont("righteous", "Righteous", FontCat.DISPLAY, listOf(400)),
        LibFont("alfaslab", "Alfa Slab One", FontCat.DISPLAY, listOf(400)),
        LibFont("abrilfatface", "Abril Fatface", FontCat.DISPLAY, listOf(400)),
        LibFont("pacifico", "Pacifico", FontCat.HAND, listOf(400)),
        LibFont("patrickhand", "Patrick Hand", FontCat.HAND, listOf(400)),
        LibFont("amaticsc", "Amatic SC", FontCat.HAND, listOf(400, 700)),
        LibFont("dancingscript", "Dancing Script", FontCat.HAND, listOf(400, 700)),
        LibFont("courgette", "Courgette", FontCat.HAND, listOf(400)),
        LibFont("spacemono", "Space Mono", FontCat.MONO, listOf(400, 700)),
        LibFont("jetbrainsmono", "JetBrains Mono", FontCat.MONO, listOf(400, 700)),
        LibFont("courierprime", "Courier Prime", FontCat.MONO, listOf(400, 700)),
    )

    // Hazır yazı tipi çiftleri (kütüphane kimlikleriyle).
    val pairs: List<FontPair> = listOf(
        FontPair("playfair", "worksans", "Zarif dergi"),
        FontPair("montserrat", "merriweather", "Kurumsal"),
        FontPair("bebasneue", "rubik", "Afiş"),
        FontPair("lobster", "nunito", "Neşeli"),
        FontPair("abrilfatface", "poppins", "Moda"),
        FontPair("alfaslab", "lexend", "Güçlü"),
        FontPair("pacifico", "quicksand", "Yaz tatili"),
        FontPair("righteous", "poppins", "Retro"),
        FontPair("zillaslab", "worksans", "Teknoloji"),
        FontPair("bitter", "raleway", "Kitap"),
        FontPair("poppins", "nunito", "Çocuk dostu"),
        FontPair("amaticsc", "patrickhand", "El yapımı"),
        FontPair("dancingscript", "lora", "Davetiye"),
        FontPair("courgette", "montserrat", "Kafe menüsü"),
        FontPair("spacemono", "rubik", "Kodlama"),
        FontPair("comfortaa", "lexend", "Yumuşak"),
        FontPair("raleway", "lora", "Sade"),
        FontPair("courierprime", "bitter", "Daktilo hikâye"),
        FontPair("jetbrainsmono", "worksans", "Mühendis"),
    )
}
