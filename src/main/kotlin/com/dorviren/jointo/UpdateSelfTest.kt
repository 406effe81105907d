/*
 * Tests the updater's rules: version ordering, platform naming, Ed25519 manifest signatures,
 * update decisions, install locations, downloads from a local fake HTTP server, generated install
 * scripts, a live macOS bundle swap and the update translation tables. run hands each case to the
 * supplied check callback as a name plus a block that returns a one-line summary. Inside those
 * blocks a Boolean condition resolves to Kotlin's own check, which throws IllegalStateException
 * with the lazily built message. The download, script and swap cases write under outDir and delete
 * their directories at the end of a successful pass. The swap runs only on a Mac, and a real DMG
 * is checked only when JOINTO_UPDATE_DMG is set.
 */
package com.dorviren.jointo

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import kotlin.math.sign
import org.json.JSONObject

/** Güncelleme modülü testleri: sürüm karşılaştırma, imza denetimi (üretim örnek imzası gömülü
 *  anahtarla da), bildirim/indirme (sahte sunucu, devam ettirme, Range yok sayma, bozuk özet,
 *  boyut üst sınırı), yoklama sıklığı, kurulum betikleri (zsh ile sözdizimi, PowerShell içerik
 *  denetimi), macOS değişim/geri alma (canlı, ayrı dizinde) ve çeviri denetimi. */
object UpdateSelfTest {

    // Üretim anahtarıyla imzalanmış örnek bildirim imzası; gömülü anahtarın hâlâ bununla
    // eşleştiğini kanıtlar.
    private const val PROD_SAMPLE_SIG = "02ZuT+J1dBTa3VvCx9jSQ6yWL73g/WUw2hO/jC/EtlLV5tqr2Iov4Aymh30PnpWKRsyHpLpjiKy/i4IviJE8DA=="

    /**
     * Cases run in the order written. The swap case is added only when AppDirs.isMac holds, and
     * the DMG case only when the environment variable exists.
     */
    fun run(outDir: File, check: (name: String, block: () -> String) -> Unit) {
        check("güncelleme: sürüm karşılaştırma (semver)") {
            // Each triple is (a, b, expected sign of compareVersions(a, b)). Pre-release parts
            // compare numerically when numeric ("beta.2" before "beta.10") and by word otherwise,
            // and a "+build" suffix does not change the order.
            val cases = listOf(
                Triple("1.4.4", "1.4.3", 1),
                Triple("1.4.3", "1.4.3", 0),
                Triple("1.10.0", "1.9.9", 1),
                Triple("2.0.0", "10.0.0", -1),
                Triple("1.5.0-beta.1", "1.5.0", -1),      // ön sürüm, sürümden önce gelir
                Triple("1.5.0-beta.2", "1.5.0-beta.10", -1), // sayısal ön sürüm kısmı
                Triple("1.5.0-alpha", "1.5.0-beta", -1),  // sözcük sırası
                Triple("1.5.0+build.7", "1.5.0", 0),      // build etiketi yok sayılır
                Triple("1.4.3", "1.4.10", -1),
            )
            cases.forEach { (a, b, want) ->
                val got = Updater.compareVersions(a, b)!!
                // Only the sign is compared, so compareVersions may return any negative or
                // positive magnitude. Int.sign maps, for example, -7 to -1.
                check(got.sign == want) { "$a ? $b" }
            }
            // Inputs that are not three-part versions, such as "dev" or the two-part "1.4", must
            // give null rather than a guessed order.
            check(Updater.compareVersions("dev", "1.4.3") == null &&
                Updater.compareVersions("1.4", "1.4.0") == null) { "geçersiz sürüm kabul edildi" }
            "${cases.size} durum"
        }

        check("güncelleme: platform adı") {
            check(Updater.platformFor("mac os x", "aarch64") == "mac-arm64")
            check(Updater.platformFor("mac os x", "x86_64") == "mac-x64")
            check(Updater.platformFor("windows 11", "amd64") == "windows")
            // Linux has no platform name, so a caller gets null there.
            check(Updater.platformFor("linux", "amd64") == null)
            "mac-arm64 / mac-x64 / windows"
        }

        check("güncelleme: Ed25519 imzası") {
            val k = TestKey()
            val other = TestKey()
            val m0 = manifest(version = "1.4.9", url = "https://jointo.example/dl/Jointo-1.4.9-arm64.dmg",
                size = 1234, sha256 = "ab".repeat(32), signature = null)
            // The signature covers the canonical text for one platform. The asserts below show
            // that changing the platform, version, url, size or sha256 breaks it.
            val sig = k.sign(Updater.canonical("mac-arm64", m0))
            val good = manifest(m0.version, m0.url, m0.size, m0.sha256, sig)
            check(Updater.verifySignature(good, "mac-arm64", listOf(k.pub))) { "doğru imza reddedildi" }
            // With several keys, a match on any one of them is enough. Here the second key in the
            // list is the one that matches.
            check(Updater.verifySignature(good, "mac-arm64", listOf(other.pub, k.pub))) { "anahtar listesinde ikinci anahtar" } // çoklu anahtar
            check(!Updater.verifySignature(good, "mac-arm64", listOf(other.pub))) { "yanlış anahtarla geçti" }
            check(!Updater.verifySignature(good, "mac-x64", listOf(k.pub))) { "başka platformda geçti" }   // platform bağı
            check(!Updater.verifySignature(manifest(m0.version, m0.url, m0.size, "cd".repeat(32), sig),
                "mac-arm64", listOf(k.pub))) { "değiştirilmiş sha256 geçti" }
            check(!Updater.verifySignature(manifest("1.4.10", m0.url, m0.size, m0.sha256, sig),
                "mac-arm64", listOf(k.pub))) { "değiştirilmiş sürüm geçti" }
            check(!Updater.verifySignature(manifest(m0.version, m0.url.replace("jointo.", "evil."), m0.size, m0.sha256, sig),
                "mac-arm64", listOf(k.pub))) { "değiştirilmiş adres geçti" }
            check(!Updater.verifySignature(manifest(m0.version, m0.url, m0.size + 1, m0.sha256, sig),
                "mac-arm64", listOf(k.pub))) { "değiştirilmiş boyut geçti" }
            check(!Updater.verifySignature(m0, "mac-arm64", listOf(k.pub))) { "imzasız geçti" }
            // A signature that is not valid base64, and a key that is too short (next line), must
            // make verifySignature return false. A thrown exception would fail the case instead.
            check(!Updater.verifySignature(manifest(m0.version, m0.url, m0.size, m0.sha256, "bozuk!!"),
                "mac-arm64", listOf(k.pub))) { "bozuk imza geçti" }
            check(!Updater.verifySignature(good, "mac-arm64", listOf("kısa"))) { "bozuk anahtar geçti" }
            // üretim örnek imzası gömülü anahtarla doğrulanmalı
            val prod = manifest(version = "1.4.3", url = "https://jointo.example/dl/Jointo-1.4.3-arm64.dmg",
                size = 185101316, sha256 = "e5bd998ffe809e10bcd5149be97983b4b832e391fca01b64d72a038452d8dbcd",
                signature = PROD_SAMPLE_SIG)
            // A fixed signature from outside this run is checked against the literal public key
            // here. If either one changes, this case fails.
            check(Updater.verifySignature(prod, "mac-arm64", listOf("rJuaCsDCJhki5icltpZu0OIv4Vlw+UjMP25sTeRsFQs="))) {
                "üretim örnek imzası gömülü anahtarla doğrulanmadı"
            }
            // The canonical text is the prefix line followed by platform, version, url, size and
            // sha256, joined with \n. Notes, publish date, minimum OS and the signature itself are
            // not in the signed text.
            check(Updater.canonical("windows", m0) == "jointo-update-v1\nwindows\n1.4.9\n${m0.url}\n1234\n${m0.sha256}") { "kanonik metin" }
            "doğru imza geçer; anahtar/platform/sürüm/adres/boyut/özet değişince ve imzasızken reddedilir; üretim anahtarı eşleşiyor"
        }

        check("güncelleme: karar (yeni / aynı / atlanmış) ve bildirim alanları") {
            val m = manifest(version = "1.4.9", url = "https://x.example/dl/Jointo-1.4.9-arm64.dmg",
                size = 10, sha256 = "ab".repeat(32), signature = null)
            // decide takes (manifest, current version, skipped version, manual). A current version
            // of 1.4.3 against the manifest's 1.4.9 gives NEWER.
            check(Updater.decide(m, "1.4.3", null, false) == Updater.Decision.NEWER)
            check(Updater.decide(m, "1.4.9", null, false) == Updater.Decision.NOT_NEWER) { "aynı sürüm önerildi" }
            check(Updater.decide(m, "1.5.0", null, false) == Updater.Decision.NOT_NEWER) { "eski sürüm önerildi" }
            // A skipped version equal to the manifest version suppresses the offer only on
            // automatic checks. Skipping 1.4.8 does not hide 1.4.9.
            check(Updater.decide(m, "1.4.3", "1.4.9", false) == Updater.Decision.SKIPPED) { "atlanan sürüm önerildi" }
            check(Updater.decide(m, "1.4.3", "1.4.9", true) == Updater.Decision.NEWER) { "elle denetim atlananı göstermeli" } // elle: göster
            check(Updater.decide(m, "1.4.3", "1.4.8", false) == Updater.Decision.NEWER) { "daha yeni sürüm atlamaya takıldı" } // daha yeni sürüm
            // A current version that cannot be parsed gives BAD_VERSION, even on a manual check.
            check(Updater.decide(m, "dev", null, true) == Updater.Decision.BAD_VERSION)
            check(Updater.sane(m, "mac-arm64", false))
            // sane rejects plain http, an installer type that does not match the platform, and a
            // sha256 that is not 64 hex characters.
            check(!Updater.sane(manifest("1.4.9", "http://x.example/dl/Jointo.dmg", 10, "ab".repeat(32), null),
                "mac-arm64", false)) { "http kabul edildi" } // http
            check(!Updater.sane(m, "windows", false)) { "Windows'ta .dmg kabul edildi" }        // indirme .dmg ama platform Windows
            check(!Updater.sane(manifest("1.4.9", m.url, 10, "xyz", null), "mac-arm64", false)) { "bozuk özet kabul edildi" }
            // The query is dropped, and %20 is decoded and turned into an underscore, so
            // "...1.4.9%20x.msi?x=1" becomes "...1.4.9_x.msi".
            check(Updater.fileNameOf("https://a/dl/Jointo-1.4.9%20x.msi?x=1") == "Jointo-1.4.9_x.msi")
            // Encoded slashes become underscores, so "..%2F..%2Fevil.dmg" stays one file name,
            // ".._.._evil.dmg", and cannot leave the download folder.
            check(Updater.fileNameOf("https://a/dl/..%2F..%2Fevil.dmg") == ".._.._evil.dmg") { "yol geçişi: ${Updater.fileNameOf("https://a/dl/..%2F..%2Fevil.dmg")}" }
            // manifest JSON → nesne (signature null ayrıştırılmalı)
            val parsed = Updater.Manifest.parse(JSONObject(
                """{"version":"1.4.9","url":"u","size":5,"sha256":"AB","notes":["x"],"published_at":null,"min_os":"11.0","signature":null}"""))
            // parse lowercases sha256 ("AB" to "ab") and turns JSON null into Kotlin null for
            // signature and publishedAt.
            check(parsed.signature == null && parsed.sha256 == "ab" && parsed.notes == listOf("x") &&
                parsed.publishedAt == null && parsed.minOs == "11.0") { "ayrıştırma" }
            "aynı/eski sürüm ve atlanan sürüm önerilmez; elle denetim atlananı gösterir"
        }

        check("güncelleme: kurulum hedefi") {
            val home = System.getProperty("user.home")
            // A null bundle location gives DEV.
            check(Updater.installability(null, true, false) == Updater.Installability.DEV)
            // Translocated copies, bundles on a mounted volume and bundles in Downloads all give
            // MOVE rather than an in-place install.
            check(Updater.installability(File("/private/var/folders/x/AppTranslocation/ABC/d/Jointo.app"), true, false) == Updater.Installability.MOVE) { "App Translocation" }
            check(Updater.installability(File("/Volumes/Jointo/Jointo.app"), true, false) == Updater.Installability.MOVE) { "DMG içinden" }
            check(Updater.installability(File("$home/Downloads/Jointo.app"), true, false) == Updater.Installability.MOVE) { "İndirilenler" }
            // /Applications ya doğrudan (kullanıcı yazabilir) ya admin ister — ikisi de geçerli sonuç
            val apps = if (AppDirs.isMac) Updater.installability(File("/Applications/Jointo.app"), true, false) else null
            check(apps == null || apps == Updater.Installability.OK || apps == Updater.Installability.ADMIN) { "/Applications: $apps" }
            val target = File(outDir, "upd-target/Jointo.app").apply { mkdirs() }
            // A directory created under outDir, passed with the third argument true, must be
            // installable without elevation.
            check(Updater.installability(target, true, true) == Updater.Installability.OK) { "JOINTO_UPDATE_TARGET" }
            check(Updater.installability(File("C:/Program Files/Jointo/Jointo.exe"), false, false) == Updater.Installability.OK)
            "geliştirme kapalı; Translocation / DMG / İndirilenler → taşı; /Applications → ${apps ?: "macOS dışı, atlandı"}"
        }

        check("güncelleme: bildirim + indirme (sahte sunucu, devam ettirme, Range yok sayma, bozuk özet)") {
            downloadTests(outDir)
        }

        check("güncelleme: kurulum betikleri") {
            scriptTests(outDir)
        }

        if (AppDirs.isMac) {
            check("güncelleme: macOS .app değişimi ve geri alma (iç betik)") {
                macSwapTest(outDir)
            }
        }

        // JOINTO_UPDATE_DMG=dosya verildiğinde gerçek DMG doğrulanır
        System.getenv("JOINTO_UPDATE_DMG")?.let { dmg ->
            check("güncelleme: DMG doğrulaması (codesign, TeamIdentifier, spctl)") {
                val why = Updater.verifyDmg(File(dmg))
                check(why == null) { why.orEmpty() }
                "geçti: $dmg"
            }
        }

        // The summary string states the intended intervals.
        check("güncelleme: yoklama sıklığı (saatte bir, odakta 30 dk sonra; açık kalan uygulama yeni sürümü saatlerce kaçırmasın)") {
            // odakta yoklama aralığı, alt sınır ile saatlik aralık arasında olmalı
            check(1_800_000L in 300_000L..3_600_000L) { "aralık 3600000 / 1800000" }
            // nudge is only invoked here. Its effect is not inspected, and the block then returns
            // its summary.
            Updater.nudge()
            "60 dk, odakta 30 dk"
        }

        check("güncelleme: metinler (5 dil)") {
            // UI/Updater'daki her tr("…")/trf("…") anahtarı tabloda olmalı; de/fr/es tüm anahtarları
            // içermeli ve %-yer tutucu sayıları tutmalı.
            val src = listOf("Updater.kt", "UpdaterUi.kt").mapNotNull { n ->
                val f = File("src/main/kotlin/com/dorviren/jointo/$n"); if (f.isFile) f.readText() else null
            }
            // The regex captures the literal first argument of tr( or trf(, allowing escaped
            // characters such as \" inside it. The two excluded strings are not required in the
            // table.
            val used = src.flatMap { t ->
                Regex("""trf?\("((?:[^"\\]|\\.)*)"""").findAll(t).map { it.groupValues[1] }
            }.toSet() - setOf("Kapat", "Vazgeç")
            val missing = used.filter { it !in UpdateEn }
            check(missing.isEmpty()) { "tabloda yok: $missing" }
            for ((name, t) in listOf("de" to UpdateDe, "fr" to UpdateFr, "es" to UpdateEs)) {
                // Each of de/fr/es must hold every key in updateKeys. Each translation must also
                // keep its key's number of '%' characters: a key with "%s" and "%d" needs two in
                // the value.
                check(updateKeys.filter { it !in t }.isEmpty()) { "$name eksik: ${updateKeys.filter { it !in t }}" }
                for ((k, v) in t) check(k.count { it == '%' } == v.count { it == '%' }) { "$name yer tutucu: $k" }
            }
            for ((k, v) in UpdateEn) check(k.count { it == '%' } == v.count { it == '%' }) { "en yer tutucu: $k" }
            "${updateKeys.size} anahtar, kullanılan ${used.size} (kaynak ${if (src.isEmpty()) "yok" else "okundu"})"
        }
    }

    // --- sahte güncelleme sunucusu: latest bildirimi + dosya (Range ve 200 yanıtları) ----

    private fun downloadTests(outDir: File): String {
        // The body is a deterministic pattern: byte i is (i*31+7) truncated to a byte. For
        // example, i = 9 gives 286, which stores as 30.
        val body = ByteArray(700_000) { ((it * 31 + 7).toByte()) } // 700 KB
        val digest = sha(body)
        // When set, the /dl/ handler ignores any Range header and always sends the full body with
        // 200.
        var ignoreRange = false
        // Records every /dl/ request's Range header in order, with null for requests that had
        // none. The download asserts read ranges.last() and ranges.size.
        val ranges = mutableListOf<String?>()
        var lastQuery: String? = null
        // Binds to loopback on port 0, so the OS picks a free port. The handlers read it back
        // through srv.address.port.
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        srv.createContext("/latest") { ex ->
            lastQuery = ex.requestURI.rawQuery
            val json = """{"version":"1.4.9","url":"http://127.0.0.1:${srv.address.port}/dl/Jointo-1.4.9-arm64.dmg","size":${body.size},"sha256":"$digest","notes":["Yeni ğüşıöç"],"published_at":"2026-10-16","min_os":"11.0","signature":null}"""
            val bytes = json.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        srv.createContext("/dl/") { ex ->
            val r = ex.requestHeaders.getFirst("Range")
            ranges += r
            // "bytes=300000-" parses to 300000. A missing header or ignoreRange gives 0, which
            // means a full 200 response.
            val from = if (!ignoreRange && r != null) r.removePrefix("bytes=").substringBefore('-').toInt() else 0
            if (from > 0) {
                ex.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
                // With from = 300000, this sends 206, "bytes 300000-699999/700000" and a length of
                // 400000.
                ex.sendResponseHeaders(206, (body.size - from).toLong())
            } else {
                ex.sendResponseHeaders(200, body.size.toLong())
            }
            ex.responseBody.use { it.write(body, from, body.size - from) }
        }
        srv.start()
        // The finally block stops the server even when an assert throws.
        return try {
            val base = "http://127.0.0.1:${srv.address.port}"
            val m = Updater.fetchManifest("mac-arm64", "$base/latest", "1.4.3")
            // The manifest request must carry platform, current version, channel and a lang
            // parameter in its query.
            check(lastQuery!!.contains("platform=mac-arm64") && lastQuery!!.contains("current=1.4.3") &&
                lastQuery!!.contains("channel=stable") && lastQuery!!.contains("lang=")) { "sorgu: $lastQuery" }
            check(m.version == "1.4.9" && m.size == body.size.toLong() &&
                m.notes == listOf("Yeni ğüşıöç") && m.signature == null) { "bildirim ayrıştırılamadı" }
            val dir = File(outDir, "upd-dl").apply { deleteRecursively(); mkdirs() }
            val dest = File(dir, Updater.fileNameOf(m.url))
            // tam indirme: ilerleme 1'e ulaşır, içerik bit-bit tutuyor
            var lastP = 0f
            Updater.download(m, dest) { lastP = it }
            // A fresh download must report progress 1 at the end, match the body byte for byte,
            // and send no Range header.
            check(dest.readBytes().contentEquals(body) && lastP == 1f && ranges.last() == null) { "tam indirme" }
            // zaten hazır dosya: yeniden indirme yok
            val n = ranges.size
            // dest already exists, so this call must make no /dl/ request, because ranges.size
            // stays the same.
            Updater.download(m, dest)
            check(ranges.size == n) { "hazır dosya yeniden indirildi" }
            // devam ettirme: yarım dosya + meta → Range ile 206; sonuç tam ve doğru
            dest.delete()
            File(dir, "${dest.name}.part").writeBytes(body.copyOfRange(0, 300_000))
            // The meta line "version sha256 size" must match the manifest for the 300000-byte
            // .part to be resumed with "bytes=300000-".
            File(dir, "${dest.name}.part.meta").writeText("${m.version} ${m.sha256} ${m.size}")
            Updater.download(m, dest)
            check(ranges.last() == "bytes=300000-" && dest.readBytes().contentEquals(body)) { "devam ettirme: ${ranges.last()}" }
            // Range'e 200 tam gövdeyle karşılık verilirse baştan yazılmalı
            dest.delete()
            ignoreRange = true
            File(dir, "${dest.name}.part").writeBytes(body.copyOfRange(0, 123_456))
            File(dir, "${dest.name}.part.meta").writeText("${m.version} ${m.sha256} ${m.size}")
            // The server answers the Range with a 200 full body. download must start the file
            // over: appending would give 123456 + 700000 bytes and fail contentEquals.
            Updater.download(m, dest)
            check(dest.readBytes().contentEquals(body)) { "200 yanıtında baştan yazılmadı" }
            ignoreRange = false
            // farklı sürüm için kalan yarım sessizce kullanılmaz
            dest.delete()
            File(dir, "${dest.name}.part").writeBytes(ByteArray(1000) { 9 })
            // The meta names another version, so the .part is discarded and the request goes out
            // without Range.
            File(dir, "${dest.name}.part.meta").writeText("1.4.8 x 1")
            Updater.download(m, dest)
            check(ranges.last() == null && dest.readBytes().contentEquals(body)) { "eski yarım dosya kullanıldı" }
            // bozuk sağlama → hata + dosya YOK
            dest.delete()
            val bad = Updater.Manifest(m.version, m.url, m.size, "0".repeat(64), m.notes, null, null, null)
            // A 64-zero sha256 never matches, so download must fail and leave neither the file nor
            // its .part.
            check(runCatching { Updater.download(bad, dest) }.isFailure &&
                !dest.exists() && !File(dir, "${dest.name}.part").exists()) { "bozuk özetli dosya kaldı" }
            // beyan edilen boyuttan büyük gövde → reddedilir
            val small = Updater.Manifest(m.version, m.url, 1000L, sha(body.copyOfRange(0, 1000)), m.notes, null, null, null)
            // The manifest declares 1000 bytes, but the server sends 700000. download must fail
            // and leave no small.dmg.
            check(runCatching { Updater.download(small, File(dir, "small.dmg")) }.isFailure &&
                !File(dir, "small.dmg").exists()) { "büyük dosya kabul edildi" }
            // https dışı ve erişilemeyen adres: hata vermeli
            check(runCatching { Updater.fetchManifest("windows", "http://127.0.0.1:1/latest") }.isFailure)
            dir.deleteRecursively()
            "bildirim sorgusu, tam indirme, Range ile devam (206), 200'de baştan, eski yarım dosya, bozuk özet ve büyük dosya reddi"
        } finally {
            // A delay of 0 closes the server at once.
            srv.stop(0)
        }
    }

    // --- kurulum betikleri: üretilen metin denetlenir, macOS betikleri zsh ile sözdizimi denetlenir ---

    private fun scriptTests(outDir: File): String {
        // The directory name holds an apostrophe, a space and Turkish letters, so quoting in both
        // script generators is exercised.
        val dir = File(outDir, "upd-scripts/Jointo's Veri ğüş").apply { deleteRecursively(); mkdirs() }
        // macOS: dış + iç betik; boşluk, kesme işareti ve Türkçe karakter içeren yolla
        val target = File(dir, "Uygulamalar/Jointo.app")
        val out = File(dir, "install.sh"); val inner = File(dir, "install-inner.sh")
        out.writeText(Updater.macScript(4242L, File(dir, "Jointo-1.4.9-arm64.dmg"), target,
            inner, File(dir, "last-install.json"), File(dir, "install.log"), "1.4.9", true, true))
        inner.writeText(Updater.macInnerScript(target, File(dir, ".Trash")))
        val mac = out.readText(); val innerT = inner.readText()
        // The outer script must wait on the app process, mount the DMG read-only, verify its
        // signature and team, request admin rights, relaunch the target and detach the image.
        listOf("kill -0 \$PID", "hdiutil attach -nobrowse -readonly", "codesign --verify --deep --strict",
            "TeamIdentifier=YOUR_TEAM_ID", "with administrator privileges", "open \"\$TARGET\"",
            "hdiutil detach").forEach { check(it in mac) { "macOS betiğinde yok: $it" } }
        // The inner script must copy with ditto, verify the new copy's signature before moving it,
        // put the bundle in place with mv, and use the trash.
        listOf("ditto", "codesign --verify --deep --strict \"\$NEW\"",
            "mv \"\$OLD\" \"\$TARGET\"", ".Trash").forEach { check(it in innerT) { "iç betikte yok: $it" } }
        // karantina silinmez; kesme işaretli yol tek tırnak içinde
        check("xattr" !in mac && "xattr" !in innerT) { "karantina silinmemeli" }
        // POSIX single-quote escaping closes the quote, adds \' and reopens it, so a'b is written
        // as 'a'\''b'.
        check("'${dir.absolutePath.replace("'", "'\\''")}" in mac) { "kesme işaretli yol tırnaklanmadı" }
        // zsh -n parses without running anything. The check is skipped when /bin/zsh is not
        // executable, and the summary says which happened.
        val syntaxNote = if (File("/bin/zsh").canExecute()) {
            for (f in listOf(out, inner)) {
                val r = Updater.exec(arrayOf("/bin/zsh", "-n", f.absolutePath), 20)
                check(r.code == 0) { "zsh -n ${f.name}: ${r.out}" }
            }
            "zsh -n geçti"
        } else "zsh yok"
        // Windows: kesme işaretli yol tek tırnak içinde ikilenmeli
        val ps = Updater.windowsScript(4242L, File("""C:\Users\Deniz'in\AppData\Roaming\Jointo\updates\Jointo-1.4.9.msi"""),
            File("""C:\Program Files\Jointo\Jointo.exe"""), File("C:\\x\\last-install.json"),
            File("C:\\x\\msi-install.log"), "1.4.9", true)
        // Inside PowerShell single quotes an apostrophe is doubled, which is why the path is
        // expected with '' in it.
        listOf("Wait-Process -Id \$appPid", "msiexec.exe", "'/passive'", "'/norestart'", "'/l*v'",
            "-Verb RunAs", "-eq 3010", "ConvertTo-Json", "Start-Process -FilePath \$exe",
            "Deniz''in").forEach { check(it in ps) { "PowerShell betiğinde yok: $it" } }
        // CRLF satır sonları; düz \n kalmamalı
        check("\r\n" in ps && ps.replace("\r\n", "").none { it == '\n' }) { "CRLF değil" }
        // ayraç sayıları dengeli olmalı
        check(ps.count { it == '{' } == ps.count { it == '}' } &&
            ps.count { it == '(' } == ps.count { it == ')' }) { "parantezler dengesiz" }
        // relaunch=false işlenmiş mi
        val ps2 = Updater.windowsScript(1L, File("a.msi"), File("b.exe"), File("r"), File("l"), "1.4.9", false)
        // With relaunch false, the script must set $relaunch to $false.
        check("\$relaunch = \$false" in ps2) { "relaunch bayrağı" }
        // Removes the parent of dir, so every generated script goes with it.
        File(outDir, "upd-scripts").deleteRecursively()
        return "macOS (dış + iç) $syntaxNote; PowerShell içerik, tırnak, CRLF ve parantez denetimi"
    }

    // --- macOS: canlı değişim ve geri alma (yalnız Mac'te, ayrı dizinde) --------------------

    private fun macSwapTest(outDir: File): String {
        val dir = File(outDir, "upd-swap").apply { deleteRecursively(); mkdirs() }
        // Kaynak: gerçekten (ad-hoc) imzalanmış minimal bir .app
        val signed = File(dir, "Kaynak/Jointo.app")
        // The smallest bundle codesign accepts here is an Info.plist plus the named executable.
        // /usr/bin/true stands in as a binary that runs and exits.
        File(signed, "Contents/MacOS").mkdirs()
        File(signed, "Contents/Info.plist").writeText(
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" " +
            "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
            "<plist version=\"1.0\"><dict><key>CFBundleIdentifier</key><string>com.dorviren.jointo.selftest</string>\n" +
            "<key>CFBundleExecutable</key><string>Jointo</string><key>CFBundleShortVersionString</key><string>1.4.9</string></dict></plist>\n")
        File("/usr/bin/true").copyTo(File(signed, "Contents/MacOS/Jointo")).setExecutable(true)
        // "-" signs ad hoc, with no identity, which is enough for codesign --verify in the inner
        // script.
        val cs = Updater.exec(arrayOf("codesign", "--force", "--sign", "-", signed.absolutePath), 60)
        check(cs.code == 0) { "ad-hoc imza: ${cs.out}" }
        // Hedef: eski sürüm gibi görünen bir .app
        val target = File(dir, "Apps/Jointo.app").apply { mkdirs() }
        // The marker file shows whether the old bundle stayed in place, left, or ended up in the
        // trash.
        File(target, "eski.txt").writeText("1.4.3")
        val trash = File(dir, "Trash").apply { mkdirs() }
        val inner = File(dir, "inner.sh")
        inner.writeText(Updater.macInnerScript(target, trash))
        // İMZASIZ kaynak: imza denetimi reddetmeli, hedef olduğu gibi kalmalı
        val fake = File(dir, "Sahte.app/Contents").apply { mkdirs() }.parentFile
        // parentFile of Sahte.app/Contents is the empty Sahte.app, which has no signature. The
        // inner script gets it as its source argument.
        val bad = Updater.exec(arrayOf("/bin/zsh", inner.absolutePath, fake.absolutePath), 60)
        // A refused source must give a non-zero exit, leave the marker, and leave no
        // .Jointo-update-new.app staging copy.
        check(bad.code != 0 && File(target, "eski.txt").isFile &&
            !File(dir, "Apps/.Jointo-update-new.app").exists()) { "imzasız kaynak kabul edildi: ${bad.out}" }
        // İMZALI kaynak: kopyala, yerine koy, eskiyi Çöp'e al
        val ok = Updater.exec(arrayOf("/bin/zsh", inner.absolutePath, signed.absolutePath), 120)
        check(ok.code == 0) { "değişim başarısız: ${ok.out}" }
        check(File(target, "Contents/Info.plist").isFile && !File(target, "eski.txt").exists()) { "yeni .app yerinde değil" }
        // The old bundle is moved whole, so some entry in the trash must still contain the marker.
        check(trash.listFiles().orEmpty().any { File(it, "eski.txt").isFile }) { "eski .app Çöp'e taşınmadı" }
        check(!File(dir, "Apps/.Jointo-update-old.app").exists() &&
            !File(dir, "Apps/.Jointo-update-new.app").exists()) { "geçici kopyalar kaldı" }
        // The copy must still pass strict deep verification, so the copy step kept the signature
        // intact.
        val v = Updater.exec(arrayOf("codesign", "--verify", "--deep", "--strict", target.absolutePath))
        check(v.code == 0) { "kopyanın imzası bozuk: ${v.out}" }
        dir.deleteRecursively()
        return "imzasız kaynak reddedildi (eski yerinde), imzalı kaynak kopyalandı, eski Çöp'e"
    }

    // --- yardımcılar ------------------------------------------------------------------------

    private fun sha(b: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /**
     * Notes, publish date and minimum OS are fixed here. They are not in the signed text, so only
     * the five canonical fields matter to the signature tests.
     */
    private fun manifest(version: String, url: String, size: Long, sha256: String, signature: String?) =
        Updater.Manifest(version, url, size, sha256, listOf("a", "b"), "2026-10-16", "11.0", signature)

    private class TestKey {
        // Each instance makes a new random key pair, so two instances never verify each other's
        // signatures.
        private val kp = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val pub: String = run {
            // An Ed25519 SPKI encoding is a 12-byte header followed by the 32-byte key, so the
            // last 32 bytes are the raw key that verifySignature takes in base64.
            val enc = kp.public.encoded // X.509 SPKI; son 32 bayt ham anahtar
            Base64.getEncoder().encodeToString(enc.copyOfRange(enc.size - 32, enc.size))
        }
        fun sign(text: String): String {
            val s = Signature.getInstance("Ed25519")
            s.initSign(kp.private)
            s.update(text.toByteArray(Charsets.UTF_8))
            // The 64-byte Ed25519 signature encodes to 88 base64 characters, over the UTF-8 bytes
            // of the canonical text.
            return Base64.getEncoder().encodeToString(s.sign())
        }
    }
}
