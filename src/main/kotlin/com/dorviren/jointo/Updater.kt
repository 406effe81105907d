/*
 * Keeps the desktop app up to date: it fetches a signed update manifest, checks its Ed25519
 * signature and fields, downloads the installer with resume and SHA-256 checking, and installs it
 * through a platform script launched when the app exits. start() runs once: it reads the previous
 * install result, registers a shutdown hook that calls onQuit, and starts an hourly loop that
 * calls check(false); nudge and checkNowInteractive start extra check threads. check runs under a
 * lock and moves phase through CHECKING, DOWNLOADING, VERIFYING and READY, and Compose UI reads
 * that state. restartAndInstall sets a flag and quits, onQuit launches the script, and the script
 * writes last-install.json for readLastResult at the next start. Preference keys
 * (update.lastCheck, skip, failed, notified, installing) carry decisions from one run to the next.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.LocalDateTime
import java.util.Base64
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Jointo masaüstünün kendi kendini güncellemesi: imzalı bildirimi denetler, kurucuyu
 * indirip doğrular ve uygulama kapanırken kurulum betiğini başlatır.
 */
object Updater {

    // ══════════════════════════════════════════════════════════════
    //  Yapılandırma
    // ══════════════════════════════════════════════════════════════

    // Bildirim imzasını doğrulayan Ed25519 açık anahtarı (Base64, 32 bayt).
    const val PUBLIC_KEY = "rJuaCsDCJhki5icltpZu0OIv4Vlw+UjMP25sTeRsFQs="

    // DMG'deki Jointo.app'in `codesign -dv` çıkışında beklenen TeamIdentifier ve Identifier.
    const val TEAM_ID = "RLS4FD73A6"
    /**
     * Also used as the bundle identifier fallback in the macOS script, which runs `open -b` with
     * it when reopening the app by path fails.
     */
    const val BUNDLE_ID = "com.dorviren.jointo.desktop"

    /**
     * First line of the signed canonical text. Changing it makes every existing manifest signature
     * fail to verify, because the signer's bytes would no longer match.
     */
    private const val CANON_TAG = "jointo-update-v1"

    /** Arka plan denetim aralığı; odak dürtmesi son denetimden en az NUDGE_MS sonra çalışır. */
    const val PERIOD_MS = 3_600_000L
    /**
     * 1,800,000 ms is 30 minutes, half of the 3,600,000 ms (one hour) loop period. A focus nudge
     * can therefore only add checks between the hourly ones.
     */
    const val NUDGE_MS = 1_800_000L

    /** Ed25519 SPKI öneki (X.509): 32 baytlık açık anahtarın önüne eklenip JCA'ya verilir. */
    private val X509_PREFIX = byteArrayOf(
        0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00,
    )

    // ══════════════════════════════════════════════════════════════
    //  Durum
    // ══════════════════════════════════════════════════════════════

    enum class Phase { IDLE, CHECKING, UP_TO_DATE, DOWNLOADING, VERIFYING, READY, MOVE_APP, ERROR }

    /**
     * Written only inside this object, mostly by check on background threads. nudge,
     * checkNowInteractive, restartAndInstall and onQuit read it to decide whether to start work.
     */
    var phase by mutableStateOf(Phase.IDLE)
        private set
    /**
     * Set only after the manifest passes decide, the signature, sane and the failed-version check.
     * onQuit does nothing while it is null.
     */
    var available by mutableStateOf<Manifest?>(null)
        private set
    /**
     * Download fraction from 0 to 1 fed by the download callback, for example 30,000,000 of
     * 120,000,000 bytes gives 0.25.
     */
    var progress by mutableStateOf(0f)
        private set
    /**
     * Translated message set only on manual-check failure paths. check resets it to null before
     * each fetch.
     */
    var error by mutableStateOf<String?>(null)
        private set

    /** Hazır güncelleme bandı kapatıldı mı. */
    var bannerDismissed by mutableStateOf(false)

    /** Güncelleme penceresi açık mı. */
    var dialogOpen by mutableStateOf(false)

    /** Sürüm notları açık mı. */
    var notesOpen by mutableStateOf(false)

    /** Önceki başarısız kurulumun sonucu. */
    var lastResult by mutableStateOf<InstallResult?>(null)

    /** İndirilip doğrulanmış, kurulmayı bekleyen dosya. */
    private var readyFile: File? = null

    /** Kullanıcı "yeniden başlat ve kur"a bastı mı; basmadıysa kurulum yine kapanışta yapılır. */
    @Volatile private var restartRequested = false

    /**
     * started makes start() install the hook and loop once. launched lets onQuit launch an
     * installer at most once per process, even if the launch failed.
     */
    @Volatile private var started = false
    @Volatile private var launched = false
    /**
     * Serializes check across the hourly, nudge and manual threads. A second caller blocks until
     * the first finishes, including any download and DMG check.
     */
    private val lock = Any()

    // ══════════════════════════════════════════════════════════════
    //  Ortam
    // ══════════════════════════════════════════════════════════════

    /** Sürüm sistem özelliklerinden; bulunmazsa "dev". */
    val currentVersion: String
        get() = System.getProperty("jointo.version")
            ?: System.getProperty("jpackage.app-version")
            ?: "dev"

    /** jpackage ile kurulmuş mu (app-path özelliği var mı). */
    val packaged: Boolean get() = System.getProperty("jpackage.app-path") != null

    /** Bildirimde kullanılan platform adı; desteklenmeyen sistemde `null`. */
    val platform: String? get() = platformFor(AppDirs.os, System.getProperty("os.arch") ?: "")

    /**
     * Any arch other than aarch64 or arm64 maps to mac-x64, for example ("mac os x", "x86_64")
     * gives "mac-x64". Systems matching neither branch get null, and then start and check do
     * nothing.
     */
    fun platformFor(os: String, arch: String): String? = when {
        os.contains("win") -> "windows"
        os.contains("mac") -> if (arch == "aarch64" || arch == "arm64") "mac-arm64" else "mac-x64"
        else -> null
    }

    // ══════════════════════════════════════════════════════════════
    //  Ayarlar (Prefs)
    // ══════════════════════════════════════════════════════════════

    var auto: Boolean
        get() = Prefs.of("jointo").getBoolean("update.auto", true)
        set(v) { Prefs.of("jointo").put("update.auto", v) }

    /** Atlanan sürüm (elle denetim yine de sunar). */
    val skipped: String? get() = Prefs.of("jointo").getString("update.skip", null)

    /**
     * Written by check only after a manifest is received. The default 0 lets the first nudge pass
     * the NUDGE_MS gate.
     */
    val lastCheck: Long get() = Prefs.of("jointo").getLong("update.lastCheck", 0L)

    /**
     * Stores a single version, so a later skip replaces the earlier one. decide honours it only
     * for automatic checks, and onQuit ignores it when restart was requested.
     */
    fun skip(version: String) {
        Prefs.of("jointo").put("update.skip", version)
        bannerDismissed = true
        log("sürüm atlandı: $version")
    }

    // ══════════════════════════════════════════════════════════════
    //  Uç nokta ve dizinler
    // ══════════════════════════════════════════════════════════════

    /** Bildirim adresi; `JOINTO_UPDATE_URL` ile değiştirilebilir. */
    private val endpoint: String
        get() = System.getenv("JOINTO_UPDATE_URL")?.takeIf { it.isNotBlank() }
            ?: "https://updates.example/api/v1/desktop/latest"

    /** Güncelleme dosyalarının tutulduğu klasör. */
    val dir: File get() = File(AppDirs.data, "updates").also { it.mkdirs() }

    /** Kabul edilen imza anahtarları; paketlenmemiş çalışmada `JOINTO_UPDATE_TEST_PUBKEY` de eklenir. */
    private val signingKeys: List<String>
        get() = listOf(PUBLIC_KEY) + if (packaged) emptyList()
        else listOfNotNull(System.getenv("JOINTO_UPDATE_TEST_PUBKEY")?.takeIf { it.isNotBlank() })

    /** Hem stderr'e hem updater.log dosyasına yazar. */
    fun log(msg: String) {
        // The stderr line is written first. The file append is wrapped in runCatching so a logging
        // failure never throws into the caller. Reading dir also creates the folder.
        System.err.println("Jointo güncelleme: $msg")
        runCatching { File(dir, "updater.log").appendText("${LocalDateTime.now()} $msg\n") }
    }

    // ══════════════════════════════════════════════════════════════
    //  Sürüm karşılaştırma (semver)
    // ══════════════════════════════════════════════════════════════

    /** a<b ise negatif, eşitse 0, a>b ise pozitif; semver değilse null. */
    fun compareVersions(a: String, b: String): Int? {
        // Either side failing to parse gives null, for example "dev" in an unpackaged run. check
        // treats that as BAD_VERSION and readLastResult skips its failure inference.
        val pa = parseSemver(a) ?: return null
        val pb = parseSemver(b) ?: return null
        // Major, minor and patch are compared as numbers, so "1.10.0" against "1.9.0" differs at
        // index 1 and gives a positive result. Build metadata was already dropped by parseSemver.
        for (i in 0..2) if (pa.first[i] != pb.first[i]) return pa.first[i].compareTo(pb.first[i])
        // With equal cores, only pre-release tags decide. For example "2.0.0-rc.1" and
        // "2.0.0-rc.2" go to comparePre, while "2.0.0" and "2.0.0-rc.1" are settled by which side
        // lacks a tag.
        val (ra, rb) = pa.second to pb.second
        return when {
            ra == null && rb == null -> 0
            ra == null -> 1         // kararlı sürüm ön sürümden büyüktür
            rb == null -> -1
            else -> comparePre(ra, rb)
        }
    }

    /**
     * Each core part is limited to 1–9 digits, so toLong cannot overflow, and a leading "v" is
     * rejected. For example "1.2.3-beta.2+abc" yields ([1, 2, 3], "beta.2"), and an absent tag
     * becomes null.
     */
    private fun parseSemver(v: String): Pair<List<Long>, String?>? {
        val m = Regex("""^(\d{1,9})\.(\d{1,9})\.(\d{1,9})(?:-([0-9A-Za-z.-]+))?(?:\+[0-9A-Za-z.-]+)?$""")
            .matchEntire(v.trim()) ?: return null
        return listOf(m.groupValues[1].toLong(), m.groupValues[2].toLong(), m.groupValues[3].toLong()) to
            m.groupValues[4].ifEmpty { null }
    }

    /** semver ön sürüm karşılaştırması: sayısal parçalar sayı olarak, diğerleri metin olarak karşılaştırılır. */
    private fun comparePre(a: String, b: String): Int {
        // Both tags are split on dots and compared part by part up to the shorter length.
        val xa = a.split('.'); val xb = b.split('.')
        for (i in 0 until minOf(xa.size, xb.size)) {
            val na = xa[i].toLongOrNull(); val nb = xb[i].toLongOrNull()
            val c = when {
                na != null && nb != null -> na.compareTo(nb)
                na != null -> -1            // sayısal parça metin parçadan önce gelir
                nb != null -> 1
                else -> xa[i].compareTo(xb[i])
            }
            // The first differing part decides. For example "rc.2" against "rc.10" compares 2 with
            // 10 as numbers and returns negative.
            if (c != 0) return c
        }
        // When one tag is a prefix of the other, the longer wins, so "alpha" is less than
        // "alpha.1" (1 part against 2).
        return xa.size.compareTo(xb.size)
    }

    // ══════════════════════════════════════════════════════════════
    //  İmza
    // ══════════════════════════════════════════════════════════════

    /** İmzalanan metin: etiket, platform, sürüm, url, boyut ve sha256, satır satır. */
    fun canonical(platform: String, m: Manifest): String =
        listOf(CANON_TAG, platform, m.version, m.url, m.size.toString(), m.sha256).joinToString("\n")

    /** Bildirimin Ed25519 imzası verilen anahtarlardan biriyle doğrulanıyor mu? */
    fun verifySignature(m: Manifest, platform: String, keys: List<String> = signingKeys): Boolean {
        // A manifest without a signature fails before any key is tried.
        val sig = m.signature ?: return false
        // Malformed Base64 gives false. Ed25519 signatures are 64 bytes, so any other length is
        // rejected without a verification attempt.
        val sigBytes = runCatching { Base64.getDecoder().decode(sig) }.getOrNull() ?: return false
        if (sigBytes.size != 64) return false
        // The verifier must see exactly the UTF-8 bytes of the newline-joined canonical text.
        // Because the platform is part of it, a signature for one platform does not verify a
        // manifest for another.
        val msg = canonical(platform, m).toByteArray(Charsets.UTF_8)
        // Accepts when any key verifies. Each key's exceptions become false inside runCatching, so
        // a broken key only makes that key fail and the next one is still tried.
        return keys.any { key ->
            runCatching {
                val raw = Base64.getDecoder().decode(key)
                // A raw key must be 32 bytes. Otherwise require throws, and the surrounding
                // runCatching turns that into false.
                require(raw.size == 32)
                // The fixed prefix wraps the raw key in the X.509 SubjectPublicKeyInfo form that
                // X509EncodedKeySpec expects. A runtime without the Ed25519 algorithm throws here,
                // and the key counts as not matching.
                val pub = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(X509_PREFIX + raw))
                Signature.getInstance("Ed25519").run {
                    // The block's value is verify's boolean, which becomes this key's result.
                    initVerify(pub); update(msg); verify(sigBytes)
                }
            }.getOrDefault(false)
        }
    }

    // ══════════════════════════════════════════════════════════════
    //  Manifest
    // ══════════════════════════════════════════════════════════════

    /** Sunucunun döndürdüğü güncelleme bildirimi. */
    class Manifest(
        val version: String,
        val url: String,
        val size: Long,
        val sha256: String,
        val notes: List<String>,
        val publishedAt: String?,
        val minOs: String?,
        val signature: String?,
    ) {
        companion object {
            /**
             * version, url, size and sha256 are required: a missing key throws from getString or
             * getLong through fetchManifest into check's catch. sha256 is lowercased to match
             * sane's regex and the lowercase hex from sha256(). Blank notes are dropped, and the
             * isNull checks keep JSON null out of publishedAt, minOs and signature.
             */
            fun parse(o: JSONObject): Manifest = Manifest(
                version = o.getString("version"),
                url = o.getString("url"),
                size = o.getLong("size"),
                sha256 = o.getString("sha256").lowercase(),
                notes = o.optJSONArray("notes")?.let { a ->
                    (0 until a.length()).mapNotNull { a.optString(it).takeIf { s -> s.isNotBlank() } }
                } ?: emptyList(),
                publishedAt = o.optString("published_at").takeIf { it.isNotBlank() && !o.isNull("published_at") },
                minOs = o.optString("min_os").takeIf { it.isNotBlank() && !o.isNull("min_os") },
                signature = if (o.isNull("signature")) null else o.optString("signature").takeIf { it.isNotBlank() },
            )
        }
    }

    /**
     * Result of decide. Only NEWER lets check continue to signature checking and download.
     */
    enum class Decision { NEWER, NOT_NEWER, SKIPPED, BAD_VERSION }

    /** Bildirimdeki sürüm kurulmalı mı? */
    fun decide(m: Manifest, current: String, skipped: String?, manual: Boolean): Decision {
        // BAD_VERSION also covers a non-semver current version such as "dev". An unpackaged build
        // therefore never proceeds past this point.
        val c = compareVersions(m.version, current) ?: return Decision.BAD_VERSION
        // Equal or older versions stop here, so a manifest offering a downgrade is never
        // installed.
        if (c <= 0) return Decision.NOT_NEWER
        // Checked after the version comparison. A manual check still offers a skipped version.
        if (!manual && skipped == m.version) return Decision.SKIPPED
        return Decision.NEWER
    }

    /**
     * Bildirim alanlarının denetimi: https (izin verilirse http), platforma uygun uzantı,
     * boyut, sha256 biçimi ve semver sürüm.
     */
    fun sane(m: Manifest, platform: String, allowHttp: Boolean = !packaged): Boolean {
        // A URL that fails URI parsing fails sane outright.
        val uri = runCatching { URI(m.url) }.getOrNull() ?: return false
        // Plain http is allowed only when allowHttp is true, which by default holds only for
        // unpackaged runs.
        val schemeOk = uri.scheme == "https" || (allowHttp && uri.scheme == "http")
        // Windows expects .msi, and both mac platform names expect .dmg.
        val expectedExt = if (platform == "windows") ".msi" else ".dmg"
        // Size must be 1 to 2,000,000,000 bytes and the hash exactly 64 lowercase hex characters.
        // The extension is tested on the sanitized name, so "Jointo%201.2.dmg" becomes
        // "Jointo_1.2.dmg" and still ends with .dmg.
        return schemeOk
            && uri.host != null
            && fileNameOf(m.url).endsWith(expectedExt)
            && m.size in 1..2_000_000_000L
            && Regex("^[0-9a-f]{64}$").matches(m.sha256)
            && parseSemver(m.version) != null
    }

    /** URL'nin son parçasından güvenli bir dosya adı üretir. */
    fun fileNameOf(url: String): String {
        val raw = url.substringBefore('?').substringAfterLast('/')
        // Percent escapes and '+' are decoded first, so encoded characters are sanitized too.
        val decoded = URLDecoder.decode(raw, "UTF-8")
        // Every character outside letters, digits, dot, underscore and hyphen becomes '_', so a
        // decoded '/' or '\' cannot add path levels under dir. The result is capped at 120
        // characters, with a fixed fallback when blank.
        return decoded.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120).ifBlank { "Jointo-update" }
    }

    // ══════════════════════════════════════════════════════════════
    //  Ağ: bildirim + indirme (resume + SHA-256)
    // ══════════════════════════════════════════════════════════════

    fun fetchManifest(platform: String, url: String = endpoint, current: String = currentVersion): Manifest {
        // Each value is URL-encoded, and the channel is fixed to "stable".
        val q = listOf(
            "platform" to platform,
            "lang" to I18n.lang.code,
            "current" to current,
            "channel" to "stable",
        ).joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
        // Uses '&' when the endpoint, possibly set through JOINTO_UPDATE_URL, already carries a
        // query, and '?' otherwise.
        val conn = (URI("$url${if ('?' in url) "&" else "?"}$q").toURL().openConnection() as HttpURLConnection)
        try {
            // 15 s to connect and 20 s per read keep a hung server from holding the check lock
            // indefinitely.
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "Jointo-Desktop/$currentVersion ($platform)")
            // Any status other than 200 throws with the code in its message, and check maps that
            // to its unreachable-server handling.
            if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
            // Reads at most 256 KiB. A longer body is cut off and then fails JSON parsing instead
            // of being read without bound.
            val body = conn.inputStream.use { it.readNBytes(256 * 1024) }.toString(Charsets.UTF_8)
            return Manifest.parse(JSONObject(body))
        } finally {
            // Runs on both the success and the throwing path.
            conn.disconnect()
        }
    }

    /**
     * Kurucuyu `.part` dosyasına indirir, yarım kalan indirmeyi `Range` başlığıyla sürdürür,
     * boyut ve SHA-256'yı denetleyip `dest`e taşır. `dest` zaten doğruysa yeniden indirilmez.
     */
    fun download(m: Manifest, dest: File, onProgress: (Float) -> Unit = {}): File {
        // Creates the updates folder if needed, since .part and .part.meta live beside dest.
        dest.parentFile.mkdirs()
        // Fast path: a complete file whose hash matches is returned without network access, and
        // onProgress is not called.
        if (dest.isFile && dest.length() == m.size && sha256(dest) == m.sha256) return dest
        // Any stale or mismatching copy is removed before the verified .part is moved into place.
        dest.delete()

        // For example "Jointo-2.0.0.dmg.part". Bytes accumulate here until size and hash are
        // confirmed.
        val part = File(dest.parentFile, dest.name + ".part")
        // .part.meta yarım dosyanın hangi sürüme ait olduğunu tutar; uyuşmazsa yarım dosya silinir.
        val meta = File(dest.parentFile, dest.name + ".part.meta")
        // For example "2.0.0 <hash> 123456". A new build published under the same file name has a
        // different tag, so its bytes are never appended to the old partial file.
        val tag = "${m.version} ${m.sha256} ${m.size}"
        // A missing meta file, a different tag or a partial file longer than expected resets the
        // download. The tag is written before any bytes arrive.
        if (!meta.isFile || meta.readText() != tag || part.length() > m.size) {
            part.delete()
            meta.writeText(tag)
        }

        // Bytes already on disk. A missing .part reports length 0, so a reset starts from zero.
        var have = part.length()
        // When the partial file already holds size bytes, no request is made and verification
        // follows directly.
        if (have < m.size) {
            val conn = URI(m.url).toURL().openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 15_000
                // 60 s per read, longer than the manifest timeout, because installer transfers are
                // large.
                conn.readTimeout = 60_000
                conn.setRequestProperty("User-Agent", "Jointo-Desktop/$currentVersion")
                // Only sent when resuming, for example have = 1048576 sends "bytes=1048576-".
                if (have > 0) conn.setRequestProperty("Range", "bytes=$have-")
                when (conn.responseCode) {
                    // A 206 response is accepted only if it starts at have. Otherwise the partial
                    // file is dropped and the call throws, so the next attempt starts at zero.
                    206 -> {
                        val cr = conn.getHeaderField("Content-Range").orEmpty() // "bytes X-Y/total"
                        if (!cr.startsWith("bytes $have-")) {
                            have = 0
                            part.delete()
                            error("Content-Range uyuşmuyor: $cr")
                        }
                    }
                    200 -> have = 0L   // Range dikkate alınmadı; baştan yazılır
                    else -> error("HTTP ${conn.responseCode}")
                }
                // setLength(have) truncates to the resume point; for a 200 response that is 0,
                // which discards old bytes. seek then appends after them.
                RandomAccessFile(part, "rw").use { raf ->
                    raf.setLength(have)
                    raf.seek(have)
                    conn.inputStream.use { input ->
                        val buf = ByteArray(64 * 1024)
                        var n: Int
                        var last = 0L
                        while (input.read(buf).also { n = it } >= 0) {
                            // Stops as soon as the server sends more than the manifest size,
                            // deleting the partial file rather than keeping oversized data.
                            if (have + n > m.size) {
                                part.delete()
                                error("dosya beklenenden büyük")
                            }
                            raf.write(buf, 0, n)
                            have += n
                            // Progress is reported at most about every 150 ms. last starts at 0,
                            // so the first chunk always reports.
                            val now = System.currentTimeMillis()
                            if (now - last > 150) {
                                last = now
                                onProgress(have.toFloat() / m.size)
                            }
                        }
                    }
                }
            } finally {
                conn.disconnect()
            }
        }
        // Reported even when no request was made, before the size and hash checks.
        onProgress(1f)

        // A short transfer throws but keeps .part and its meta, so the next call resumes with
        // Range.
        if (part.length() != m.size) error("eksik indirme: ${part.length()} / ${m.size}")

        // The hash covers the whole file, including bytes from earlier resumed sessions.
        val got = sha256(part)
        if (got != m.sha256) {
            // On mismatch both files go, so the next call restarts from zero instead of resuming
            // corrupt bytes.
            part.delete()
            meta.delete()
            error("SHA-256 uyuşmuyor")
        }
        // Taşınamazsa kopyalanır.
        if (!part.renameTo(dest)) {
            // Copy-then-delete fallback when rename fails, so the partial file is not left behind.
            part.copyTo(dest, overwrite = true)
            part.delete()
        }
        // Removing meta last means that, after success, the next download of another file starts
        // clean.
        meta.delete()
        return dest
    }

    /**
     * Streams the file in 1 MiB chunks and returns 64 lowercase hex characters, the same form
     * Manifest.parse produces.
     */
    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { inp ->
            val b = ByteArray(1 shl 20)
            var n: Int
            while (inp.read(b).also { n = it } >= 0) md.update(b, 0, n)
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // ══════════════════════════════════════════════════════════════
    //  Doğrulama ve kurucu betikleri
    // ══════════════════════════════════════════════════════════════

    class Exec(val code: Int, val out: String)

    /** Komutu çalıştırır; çıkış kodu ve birleşik çıktı döner. Süre dolarsa süreç öldürülür. */
    fun exec(cmd: Array<String>, timeoutSec: Long = 180): Exec {
        /**
         * stderr is merged into stdout, and stdin comes from /dev/null, so a tool that asks for
         * input reads end-of-file instead of waiting until the timeout.
         */
        val p = ProcessBuilder(*cmd).redirectErrorStream(true)
            .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null"))).start()
        val out = StringBuilder()
        /**
         * A daemon thread drains the output while the process runs, so a process with much output
         * cannot stall on a full pipe before waitFor returns.
         */
        val reader = Thread {
            runCatching { p.inputStream.bufferedReader(Charsets.UTF_8).forEachLine { out.appendLine(it) } }
        }.apply { isDaemon = true; start() }
        /**
         * On timeout the process is killed and the result is code -1 with a timeout message in
         * place of its output.
         */
        if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) {
            p.destroyForcibly()
            return Exec(-1, "zaman aşımı: ${cmd.joinToString(" ")}")
        }
        /**
         * Gives the reader up to 2 s to collect output still buffered after the process exits.
         */
        reader.join(2000)
        return Exec(p.exitValue(), out.toString())
    }

    /**
     * DMG'yi salt okunur bağlar ve içindeki Jointo.app'i denetler: codesign, TeamIdentifier,
     * paket kimliği ve spctl. Sorun yoksa null, varsa nedeni döner.
     */
    fun verifyDmg(dmg: File): String? {
        // Mount point named after this process's pid under the updates folder.
        val mnt = File(dir, "mnt-${ProcessHandle.current().pid()}").also { it.mkdirs() }
        // Mounts read-only, hidden from the Finder sidebar, without auto-opening. A failure
        // returns at most 300 characters of hdiutil output.
        val a = exec(arrayOf("hdiutil", "attach", "-nobrowse", "-readonly", "-noautoopen", "-mountpoint", mnt.absolutePath, dmg.absolutePath))
        if (a.code != 0) return "hdiutil attach: ${a.out.trim().take(300)}"
        // Every return after a successful attach passes through the finally block, which unmounts.
        try {
            val app = File(mnt, "Jointo.app")
            if (!app.isDirectory) return "DMG içinde Jointo.app yok"
            // --deep --strict also checks nested code and rejects a bundle with extra or altered
            // content.
            val v = exec(arrayOf("codesign", "--verify", "--deep", "--strict", app.absolutePath))
            if (v.code != 0) return "codesign --verify: ${v.out.trim().take(300)}"
            // Details go to stderr, which exec merged into out, so the key=value lines can be
            // searched.
            val d = exec(arrayOf("codesign", "-dv", "--verbose=2", app.absolutePath))
            // A missing TeamIdentifier line gives null, which fails the comparison and appears as
            // "null" in the reason.
            val team = d.out.lines().firstOrNull { it.startsWith("TeamIdentifier=") }?.substringAfter('=')
            if (team != TEAM_ID) return "TeamIdentifier beklenmiyor: $team"
            val ident = d.out.lines().firstOrNull { it.startsWith("Identifier=") }?.substringAfter('=')
            if (ident != BUNDLE_ID) return "paket kimliği beklenmiyor: $ident"
            // Gatekeeper assessment for execution, run after the team and bundle checks pass.
            val s = exec(arrayOf("spctl", "-a", "-t", "exec", "-vv", app.absolutePath))
            if (s.code != 0) return "spctl: ${s.out.trim().take(300)}"
            return null
        } finally {
            // Forced detach with a 60 s limit. mnt.delete then removes the mount folder once it is
            // empty.
            exec(arrayOf("hdiutil", "detach", mnt.absolutePath, "-force"), 60)
            mnt.delete()
        }
    }

    /** Kurulacak hedef: `JOINTO_UPDATE_TARGET` ya da çalışan uygulamanın yolu. */
    fun target(): File? {
        // The environment override wins over the property, as an absolute path.
        System.getenv("JOINTO_UPDATE_TARGET")?.takeIf { it.isNotBlank() }?.let { return File(it).absoluteFile }
        // Without the app-path property there is no target, and installability returns DEV.
        val p = System.getProperty("jpackage.app-path") ?: return null
        val f = File(p).absoluteFile
        // Outside macOS the app path itself is the target, and it is passed to windowsScript as
        // the exe to reopen.
        if (!AppDirs.isMac) return f
        // macOS'ta app-path .app paketinin içindedir; üst klasörlerden .app aranır.
        return generateSequence(f) { it.parentFile }.firstOrNull { it.name.endsWith(".app") }
    }

    /**
     * OK and ADMIN let onQuit launch an installer, while DEV and MOVE make it skip with a log
     * line.
     */
    enum class Installability { OK, ADMIN, MOVE, DEV }

    /**
     * OK: doğrudan kurulabilir. ADMIN: yönetici izni gerekir. MOVE: uygulama önce
     * Uygulamalar'a taşınmalı. DEV: kurulum hedefi yok.
     */
    fun installability(
        t: File? = target(), mac: Boolean = AppDirs.isMac,
        overridden: Boolean = System.getenv("JOINTO_UPDATE_TARGET") != null,
    ): Installability {
        // A null target means DEV, for example an unpackaged run without JOINTO_UPDATE_TARGET.
        if (t == null) return Installability.DEV
        if (mac) {
            val path = t.absolutePath
            // A translocated copy or one run from a mounted volume, such as
            // "/Volumes/Jointo/Jointo.app", must be moved first.
            if ("/AppTranslocation/" in path || path.startsWith("/Volumes/")) return Installability.MOVE
            // Accepts /Applications and the user's own ~/Applications. An overridden target skips
            // this location test.
            val apps = path.startsWith("/Applications/")
                || path.startsWith("${System.getProperty("user.home")}/Applications/")
            if (!apps && !overridden) return Installability.MOVE
            // The target must be an .app bundle for the inner script to replace it.
            if (!t.name.endsWith(".app")) return Installability.MOVE
            val parent = t.parentFile
            // OK needs a writable parent and a target that is absent or writable. For example, a
            // user who cannot write to /Applications gets ADMIN, and the script then asks for
            // administrator rights through osascript.
            return if (parent != null && parent.canWrite() && (!t.exists() || t.canWrite())) Installability.OK
            else Installability.ADMIN
        }
        // Outside macOS it is always OK. The Windows script runs msiexec with RunAs elevation.
        return Installability.OK
    }

    /**
     * zsh single quoting: each ' becomes '\'' so, for example, a'b turns into 'a'\''b'.
     */
    private fun sq(s: String) = "'" + s.replace("'", "'\\''") + "'"
    /**
     * PowerShell single quoting doubles quotes: a'b becomes 'a''b'.
     */
    private fun psq(s: String) = "'" + s.replace("'", "''") + "'"

    /**
     * macOS kurulum betiği: uygulamanın kapanmasını bekler, DMG'yi bağlayıp imzayı denetler,
     * iç betikle .app'i değiştirir ve sonucu JSON olarak yazar.
     */
    fun macScript(
        pid: Long, dmg: File, target: File, inner: File, result: File, logFile: File,
        version: String, relaunch: Boolean, admin: Boolean,
    ) = """
        |#!/bin/zsh
        |# Jointo güncelleme kurucusu (Updater.kt üretti; uygulama kapandıktan sonra çalışır, işi bitince kendini siler)
        |set -u
        |PID=$pid
        |DMG=${sq(dmg.absolutePath)}
        |TARGET=${sq(target.absolutePath)}
        |INNER=${sq(inner.absolutePath)}
        |RESULT=${sq(result.absolutePath)}
        |LOG=${sq(logFile.absolutePath)}
        |NEWVER=${sq(version)}
        |RELAUNCH=${if (relaunch) 1 else 0}
        |ADMIN=${if (admin) 1 else 0}
        |MNT="${'$'}(mktemp -d /tmp/jointo-update.XXXXXX)"
        |exec >>"${'$'}LOG" 2>&1
        |echo "=== ${'$'}(date) Jointo ${'$'}NEWVER kurulumu: ${'$'}TARGET"
        |result() { /usr/bin/printf '{"ok":%s,"version":"%s","log":"%s","error":"%s"}\n' "${'$'}1" "${'$'}NEWVER" "${'$'}LOG" "${'$'}2" > "${'$'}RESULT"; }
        |fail() {
        |  echo "HATA: ${'$'}1"
        |  hdiutil detach "${'$'}MNT" -force >/dev/null 2>&1
        |  rmdir "${'$'}MNT" 2>/dev/null
        |  result false "${'$'}1"
        |  rm -f "${'$'}INNER" "${'$'}0"
        |  exit 1
        |}
        |i=0
        |while kill -0 ${'$'}PID 2>/dev/null; do
        |  sleep 0.5; i=${'$'}((i + 1))
        |  [ ${'$'}i -gt 360 ] && fail "uygulama kapanmadı"
        |done
        |hdiutil attach -nobrowse -readonly -noautoopen -mountpoint "${'$'}MNT" "${'$'}DMG" || fail "hdiutil attach"
        |SRC="${'$'}MNT/Jointo.app"
        |[ -d "${'$'}SRC" ] || fail "DMG içinde Jointo.app yok"
        |codesign --verify --deep --strict "${'$'}SRC" || fail "codesign --verify"
        |codesign -dv "${'$'}SRC" 2>&1 | grep -qx 'TeamIdentifier=$TEAM_ID' || fail "TeamIdentifier"
        |if [ ${'$'}ADMIN = 1 ]; then
        |  /usr/bin/osascript -e 'on run argv' -e 'do shell script "/bin/zsh " & quoted form of (item 1 of argv) & " " & quoted form of (item 2 of argv) with administrator privileges' -e 'end run' "${'$'}INNER" "${'$'}SRC" || fail "yönetici onayı alınamadı ya da kopyalama başarısız"
        |else
        |  /bin/zsh "${'$'}INNER" "${'$'}SRC" || fail "kopyalama başarısız (eski sürüm geri kondu)"
        |fi
        |hdiutil detach "${'$'}MNT" -force >/dev/null 2>&1
        |rmdir "${'$'}MNT" 2>/dev/null
        |result true ""
        |echo "tamam: ${'$'}NEWVER"
        |rm -f "${'$'}INNER"
        |# ayrı veri klasörüyle çalışan (deneme) uygulamada yeni sürüm de aynı klasörle açılır
        |if [ ${'$'}RELAUNCH = 1 ]; then
        |  if [ -n "${'$'}{JOINTO_DATA:-}" ]; then open --env "JOINTO_DATA=${'$'}JOINTO_DATA" "${'$'}TARGET"; else open "${'$'}TARGET" || open -b $BUNDLE_ID; fi
        |fi
        |rm -f "${'$'}0"
        |exit 0
        |""".trimMargin()

    /**
     * `.app` değişimi (bağımsız değişken: bağlı DMG'deki Jointo.app): yeni kopya imza
     * denetiminden geçerse eski sürüm çöp kutusuna taşınır; başarısızlıkta eski sürüm geri konur.
     */
    fun macInnerScript(target: File, trash: File) = """
        |#!/bin/zsh
        |# Jointo güncelleme: .app değişimi (bağımsız değişken: bağlı DMG'deki Jointo.app)
        |set -u
        |SRC="${'$'}1"
        |TARGET=${sq(target.absolutePath)}
        |TRASH=${sq(trash.absolutePath)}
        |PARENT="${'$'}(dirname "${'$'}TARGET")"
        |NEW="${'$'}PARENT/.Jointo-update-new.app"
        |OLD="${'$'}PARENT/.Jointo-update-old.app"
        |rm -rf "${'$'}NEW" "${'$'}OLD"
        |ditto "${'$'}SRC" "${'$'}NEW" || { rm -rf "${'$'}NEW"; exit 1; }
        |codesign --verify --deep --strict "${'$'}NEW" || { echo "kopya imza denetiminden geçmedi"; rm -rf "${'$'}NEW"; exit 1; }
        |if [ -e "${'$'}TARGET" ]; then mv "${'$'}TARGET" "${'$'}OLD" || { rm -rf "${'$'}NEW"; exit 1; }; fi
        |if ! mv "${'$'}NEW" "${'$'}TARGET"; then
        |  echo "yeni sürüm yerine konamadı, eski sürüm geri konuyor"
        |  [ -e "${'$'}OLD" ] && mv "${'$'}OLD" "${'$'}TARGET"
        |  rm -rf "${'$'}NEW"
        |  exit 1
        |fi
        |if [ -e "${'$'}OLD" ]; then
        |  mv "${'$'}OLD" "${'$'}TRASH/Jointo ${'$'}(date +%Y%m%d-%H%M%S).app" 2>/dev/null || rm -rf "${'$'}OLD"
        |fi
        |exit 0
        |""".trimMargin()

    /**
     * Windows kurulum betiği: uygulamanın kapanmasını bekler, msiexec'i yönetici olarak çalıştırır,
     * sonucu JSON olarak yazar ve istenirse uygulamayı yeniden açar.
     */
    fun windowsScript(pid: Long, msi: File, exe: File, result: File, msiLog: File, version: String, relaunch: Boolean) = """
        |# Jointo güncelleme kurucusu (Updater.kt üretti; uygulama kapandıktan sonra çalışır)
        |${'$'}ErrorActionPreference = 'Continue'
        |${'$'}appPid = $pid
        |${'$'}msi = ${psq(msi.absolutePath)}
        |${'$'}exe = ${psq(exe.absolutePath)}
        |${'$'}result = ${psq(result.absolutePath)}
        |${'$'}msiLog = ${psq(msiLog.absolutePath)}
        |${'$'}ver = ${psq(version)}
        |${'$'}relaunch = ${if (relaunch) "${'$'}true" else "${'$'}false"}
        |try { Wait-Process -Id ${'$'}appPid -Timeout 180 -ErrorAction SilentlyContinue } catch { }
        |Start-Sleep -Milliseconds 500
        |${'$'}code = -1
        |try {
        |    ${'$'}msiArgs = @('/i', ('"' + ${'$'}msi + '"'), '/passive', '/norestart', '/l*v', ('"' + ${'$'}msiLog + '"'))
        |    ${'$'}p = Start-Process -FilePath (Join-Path ${'$'}env:SystemRoot 'System32\msiexec.exe') -ArgumentList ${'$'}msiArgs -Verb RunAs -Wait -PassThru
        |    if (${'$'}p) { ${'$'}code = ${'$'}p.ExitCode }
        |} catch {
        |    ${'$'}code = 1602
        |}
        |${'$'}ok = (${'$'}code -eq 0 -or ${'$'}code -eq 3010)
        |${'$'}err = if (${'$'}ok) { '' } else { "msiexec ${'$'}code" }
        |@{ ok = ${'$'}ok; version = ${'$'}ver; log = ${'$'}msiLog; error = ${'$'}err; code = ${'$'}code } | ConvertTo-Json -Compress | Set-Content -LiteralPath ${'$'}result -Encoding UTF8
        |if (${'$'}ok -and ${'$'}relaunch) {
        |    if (Test-Path -LiteralPath ${'$'}exe) { Start-Process -FilePath ${'$'}exe }
        |    else {
        |        ${'$'}reg = Get-ItemProperty 'HKLM:\Software\Microsoft\Windows\CurrentVersion\Uninstall\*' -ErrorAction SilentlyContinue | Where-Object { ${'$'}_.DisplayName -eq 'Jointo' -and ${'$'}_.InstallLocation } | Select-Object -First 1
        |        if (${'$'}reg) { ${'$'}alt = Join-Path ${'$'}reg.InstallLocation 'Jointo.exe'; if (Test-Path -LiteralPath ${'$'}alt) { Start-Process -FilePath ${'$'}alt } }
        |    }
        |}
        |Remove-Item -LiteralPath ${'$'}MyInvocation.MyCommand.Path -ErrorAction SilentlyContinue
        |""".trimMargin().replace("\n", "\r\n")

    // ══════════════════════════════════════════════════════════════
    //  Yaşam döngüsü
    // ══════════════════════════════════════════════════════════════

    /** Açılışta bir kez: önceki kurulumun sonucunu okur, kapanış kancasını kurar ve arka plan denetimini başlatır. */
    fun start() {
        // Unsupported platforms never install the hook or start the loop.
        if (started || platform == null) return
        started = true
        // Runs before any check, so a failed version recorded here already blocks the first
        // automatic retry.
        readLastResult()
        // Kapanışta hazır sürüm varsa kurulur.
        Runtime.getRuntime().addShutdownHook(Thread({ onQuit() }, "jointo-updater-quit"))
        // İlk denetimden önceki bekleme (saniye); `JOINTO_UPDATE_DELAY` ile değiştirilebilir.
        val delay = System.getenv("JOINTO_UPDATE_DELAY")?.toLongOrNull() ?: 30L
        // Waits the delay (30 s if the variable is missing or not a number), then loops forever:
        // check(false) when auto is on, then sleeps an hour. Turning auto off only makes the loop
        // skip checks. The daemon flag keeps the loop from holding the JVM open at exit.
        Thread({
            runCatching { Thread.sleep(delay * 1000) }
            while (true) {
                if (auto) runCatching { check(false) }.onFailure { log("denetim: $it") }
                runCatching { Thread.sleep(PERIOD_MS) }
            }
        }, "jointo-updater").apply { isDaemon = true }.start()
    }

    /** Odağa gelince denetim: son denetimden beri NUDGE_MS geçtiyse ve başka iş sürmüyorsa. */
    fun nudge() {
        // Nothing happens before start(), with auto off, or on an unsupported platform.
        if (!started || !auto || platform == null) return
        // Skips while a check is running or an update is already READY.
        if (phase == Phase.CHECKING || phase == Phase.DOWNLOADING || phase == Phase.VERIFYING || phase == Phase.READY) return
        // For example, a last check 20 minutes ago gives 1,200,000 < 1,800,000 and returns.
        if (System.currentTimeMillis() - lastCheck < NUDGE_MS) return
        Thread({ runCatching { check(false) }.onFailure { log("odak denetimi: $it") } },
            "jointo-updater-nudge").apply { isDaemon = true }.start()
    }

    /** Elle denetim: pencereyi açar ve denetim sürmüyorsa başlatır. */
    fun checkNowInteractive() {
        // The dialog opens even if a check is running, so the current phase is shown.
        dialogOpen = true
        // READY is not excluded here, so a manual check re-fetches and may reuse the ready file.
        if (phase == Phase.CHECKING || phase == Phase.DOWNLOADING || phase == Phase.VERIFYING) return
        Thread({ runCatching { check(true) }.onFailure { log("elle denetim: $it") } },
            "jointo-updater-manual").apply { isDaemon = true }.start()
    }

    /**
     * Bildirimi alır; yeni ve imzalıysa indirip doğrular ve [Phase.READY] durumuna geçer.
     * Otomatik denetimde her sürüm için bir kez OS bildirimi ([OsNotify.show]) gösterilir.
     */
    fun check(manual: Boolean) {
        // Nothing runs on an unsupported platform.
        val plat = platform ?: return
        // The whole check, including download and DMG verification, runs under the lock.
        synchronized(lock) {
            if (phase == Phase.READY && !manual) return // hazırken yalnız elle denetim yeniden bakar
            // Remembered so fetch failures can fall back to READY and a ready file can be reused.
            val prev = phase
            phase = Phase.CHECKING
            error = null
            val m = try {
                fetchManifest(plat)
            } catch (e: Exception) {
                log("bildirim alınamadı: $e")
                // otomatik denetimde hata gösterilmez; hazır sürüm varsa korunur
                phase = when {
                    !manual -> if (prev == Phase.READY) Phase.READY else Phase.IDLE
                    // A manual check also keeps an existing READY state. Only without one does it
                    // show an error.
                    prev == Phase.READY -> Phase.READY
                    else -> {
                        error = tr("Güncelleme sunucusuna ulaşılamadı. İnternet bağlantını denetle.")
                        Phase.ERROR
                    }
                }
                return
            }
            // Recorded only after a manifest arrives, so a failed fetch does not hold back the
            // next nudge.
            Prefs.of("jointo").put("update.lastCheck", System.currentTimeMillis())

            // Automatic checks fall quietly to IDLE, while manual ones show UP_TO_DATE.
            when (decide(m, currentVersion, skipped, manual)) {
                Decision.BAD_VERSION -> { log("sürüm karşılaştırılamadı: ${m.version} / $currentVersion"); phase = if (manual) Phase.UP_TO_DATE else Phase.IDLE; return }
                Decision.NOT_NEWER, Decision.SKIPPED -> { phase = if (manual) Phase.UP_TO_DATE else Phase.IDLE; return }
                Decision.NEWER -> {}
            }

            // İmzasız bildirim kurulmaz.
            if (m.signature == null) {
                // An unsigned manifest is treated as "nothing to install", not as an error, even
                // for a manual check.
                log("imzasız bildirim (${m.version}): güncellenmiyor")
                phase = if (manual) Phase.UP_TO_DATE else Phase.IDLE
                return
            }
            // The signature is checked before the field checks and before any network download.
            if (!verifySignature(m, plat)) {
                log("İMZA DOĞRULANAMADI (${m.version}, ${m.url}): hiçbir şey indirilmedi")
                phase = if (manual) { error = tr("Güncelleme doğrulanamadı; güvenliğin için indirilmedi."); Phase.ERROR } else Phase.IDLE
                return
            }
            // sane runs after the signature, so its URL, size and hash rules apply only to signed
            // data.
            if (!sane(m, plat)) {
                log("bildirim alanları geçersiz: ${m.url}")
                phase = if (manual) { error = tr("Güncelleme doğrulanamadı; güvenliğin için indirilmedi."); Phase.ERROR } else Phase.IDLE
                return
            }
            // Kurulumu daha önce başarısız olan sürüm kendiliğinden yeniden denenmez.
            if (!manual && Prefs.of("jointo").getString("update.failed", null) == m.version) {
                log("${m.version} kurulumu daha önce başarısız oldu; kendiliğinden yeniden denenmiyor")
                phase = Phase.IDLE
                return
            }
            // Set before the MOVE test so the UI can name the version while asking for the app to
            // be moved.
            available = m

            // Uygulama kurulabilecek yerde değilse önce taşınmalı.
            if (installability() == Installability.MOVE) {
                // Nothing is downloaded until the app is relocated.
                phase = Phase.MOVE_APP
                return
            }

            // Aynı dosya zaten hazırsa yeniden indirilmez.
            if (prev == Phase.READY) {
                // The file is reused only when its name, size and hash match the new manifest.
                // Otherwise download handles the new file.
                readyFile?.let { if (it.isFile && it.name == fileNameOf(m.url) && it.length() == m.size && sha256(it) == m.sha256) { phase = Phase.READY; return } }
            }

            // Progress is reset, then updated from the download callback on this thread.
            phase = Phase.DOWNLOADING
            progress = 0f
            val file = try {
                download(m, File(dir, fileNameOf(m.url))) { progress = it }
            } catch (e: Exception) {
                log("indirme: $e")
                // Automatic failures go back to IDLE silently, and manual ones show an error.
                phase = if (manual) {
                    error = tr("Güncelleme indirilemedi. Daha sonra yeniden dene.")
                    Phase.ERROR
                } else Phase.IDLE
                return
            }

            // Only macOS gets a code-signature check before READY. On Windows the manifest
            // signature and hash are the gates here.
            if (AppDirs.isMac) {
                phase = Phase.VERIFYING
                val bad = verifyDmg(file)
                if (bad != null) {
                    log("DMG REDDEDİLDİ (${m.version}): $bad")
                    // A rejected DMG is deleted, so a later check downloads again instead of
                    // taking download's fast path.
                    file.delete()
                    phase = if (manual) { error = tr("Güncelleme doğrulanamadı; güvenliğin için indirilmedi."); Phase.ERROR } else Phase.IDLE
                    return
                }
            }
            // Older installers and partial downloads are removed, keeping only this file.
            cleanup(keep = file)
            readyFile = file
            // Shows the banner again for the new ready version even if an earlier one was
            // dismissed.
            bannerDismissed = false
            phase = Phase.READY
            log("hazır: ${m.version} (${file.name})")
            // update.notified limits the OS notification to once per version. Manual checks do not
            // notify because the dialog is already open.
            if (!manual && Prefs.of("jointo").getString("update.notified", null) != m.version) {
                Prefs.of("jointo").put("update.notified", m.version)
                OsNotify.show(
                    tr("Jointo güncellemesi hazır"),
                    trf("%s sürümü indirildi. Yeniden başlatınca kurulur.", m.version),
                )
            }
        }
    }

    /** Tutulacak dosya dışındaki kurucu ve yarım indirme dosyalarını siler. */
    private fun cleanup(keep: File) {
        // listFiles can return null, so orEmpty makes the filter run on an empty list. Logs, JSON
        // and scripts are kept.
        dir.listFiles().orEmpty()
            .filter { it.isFile && it != keep &&
                (it.name.endsWith(".dmg") || it.name.endsWith(".msi") ||
                 it.name.endsWith(".part") || it.name.endsWith(".meta")) }
            .forEach { it.delete() }
    }

    /** "Yeniden başlat ve kur": uygulamayı kapatır; kurulum onQuit'te başlar. */
    fun restartAndInstall(quit: () -> Unit) {
        // Only valid when READY. The flag makes onQuit reopen the app and install even a skipped
        // version.
        if (phase != Phase.READY) return
        restartRequested = true
        quit()
    }

    /** Kapanış kancası (bir kez): hazır sürüm varsa kurulum betiğini başlatır. */
    @Synchronized
    fun onQuit() {
        // @Synchronized on the object plus launched ensure one launch per process.
        if (launched) return
        val m = available ?: return
        val f = readyFile ?: return
        if (phase != Phase.READY || !f.isFile) return
        // Atlanan sürüm yalnız "yeniden başlat ve kur" ile kurulur.
        if (!restartRequested && skipped == m.version) return
        // Re-evaluated at quit time, so a move made since the check counts.
        val inst = installability()
        when (inst) {
            Installability.DEV, Installability.MOVE -> {
                log("kurulum atlandı ($inst)")
                return
            }
            else -> {}
        }
        // Set before the attempt, so a failed launch is not retried during the same shutdown.
        launched = true
        runCatching { launchInstaller(m, f, inst, relaunch = restartRequested) }
            .onFailure { log("kurulum başlatılamadı: $it") }
    }

    private fun launchInstaller(m: Manifest, f: File, inst: Installability, relaunch: Boolean) {
        // No target means nothing to install; installability would already have returned DEV.
        val t = target() ?: return
        // Hazır dosya indirmeden sonra değiştiyse kurulmaz.
        if (f.length() != m.size || sha256(f) != m.sha256) { log("hazır dosya değişmiş, kurulmadı"); f.delete(); return }
        // Both scripts wait on this pid: the zsh script polls every 0.5 s for up to 360 rounds
        // (about 180 s), and PowerShell waits up to 180 s.
        val pid = ProcessHandle.current().pid()
        // A result left from an earlier run is deleted so it cannot be read as this install's
        // outcome.
        val result = File(dir, "last-install.json")
        result.delete()
        // Lets readLastResult detect an install that never wrote a result file.
        Prefs.of("jointo").put("update.installing", m.version)
        // Two scripts are written. The outer one waits, mounts, rechecks the signature and team,
        // runs the inner one (through osascript when ADMIN) and writes the result JSON. The inner
        // one copies with ditto, verifies the copy, swaps it in, moves the old app to the trash
        // and puts the old app back on failure.
        if (AppDirs.isMac) {
            val inner = File(dir, "install-inner.sh")
            val outer = File(dir, "install.sh")
            // Çöp kutusu yalnız hedef de ortamdan verilmişse `JOINTO_UPDATE_TRASH` ile değiştirilebilir.
            val trash = System.getenv("JOINTO_UPDATE_TRASH")
                ?.takeIf { System.getenv("JOINTO_UPDATE_TARGET") != null }
                ?.let { File(it).also(File::mkdirs) }
                ?: File(System.getProperty("user.home"), ".Trash")
            // Written before the outer script, which receives its path and runs it.
            inner.writeText(macInnerScript(t, trash))
            outer.writeText(macScript(pid, f, t, inner, result, File(dir, "install.log"), m.version,
                relaunch, admin = inst == Installability.ADMIN))
            // Execute permission for the owner only.
            inner.setExecutable(true, true)
            outer.setExecutable(true, true)
            // Started without waiting. The script outlives this JVM, and its output is appended to
            // install.log.
            ProcessBuilder("/bin/zsh", outer.absolutePath)
                .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
                .redirectOutput(ProcessBuilder.Redirect.appendTo(File(dir, "install.log")))
                .redirectErrorStream(true).start()
        } else if (AppDirs.isWindows) {
            // The script runs msiexec elevated with a passive UI and no restart, and logs
            // verbosely to msi-install.log. Exit code 0 or 3010 counts as success, and a failed
            // start records 1602.
            val ps1 = File(dir, "install.ps1")
            // PowerShell betiği UTF-8 BOM ile yazılır.
            ps1.writeBytes(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) +
                windowsScript(pid, f, t, result, File(dir, "msi-install.log"), m.version, relaunch).toByteArray(Charsets.UTF_8))
            // No profile, no prompts, execution policy bypassed for this file only, and a hidden
            // window.
            ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-WindowStyle", "Hidden", "-File", ps1.absolutePath)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(File(dir, "install.log")))
                .redirectErrorStream(true).start()
        }
        // Logged once the script process has been started.
        log("kurulum betiği başlatıldı: ${m.version} → $t (yeniden aç: $relaunch, yönetici: ${inst == Installability.ADMIN})")
    }

    /**
     * Önceki kurulumun sonucunu okur. Sonuç dosyası yoksa ve sürüm hâlâ kurulması beklenen
     * sürümden eskiyse kurulum başarısız sayılır; başarılıysa eski kurucular silinir.
     */
    private fun readLastResult() {
        // The same path launchInstaller deletes and the scripts write.
        val f = File(dir, "last-install.json")
        val p = Prefs.of("jointo")
        val installing = p.getString("update.installing", null)
        // Without a result file, a current version still older than the one being installed counts
        // as a failure. For example, running 1.4.0 with installing 1.5.0 gives cmp < 0. An equal
        // or newer version is taken as installed.
        if (!f.isFile) {
            if (installing != null) {
                val cmp = compareVersions(currentVersion, installing)
                if (cmp != null && cmp < 0) {
                    lastResult = InstallResult(false, installing, File(dir, "install.log").absolutePath, null)
                    p.put("update.failed", installing)
                }
            }
            // Cleared in both cases, so the inference runs only once.
            p.remove("update.installing")
            return
        }
        runCatching {
            // trim and BOM removal let a result written by Windows PowerShell with a byte-order
            // mark still parse.
            val o = JSONObject(f.readText(Charsets.UTF_8).trim().removePrefix("\uFEFF"))
            val r = InstallResult(
                o.optBoolean("ok"), o.optString("version"),
                o.optString("log").takeIf { it.isNotBlank() },
                o.optString("error").takeIf { it.isNotBlank() },
            )
            // A failure is shown through lastResult and recorded in update.failed to block
            // automatic retries of that version.
            if (!r.ok) {
                lastResult = r
                p.put("update.failed", r.version)
                log("önceki kurulum başarısız: ${r.version} ${r.error} (${r.log})")
            } else {
                log("önceki kurulum başarılı: ${r.version}")
                p.remove("update.failed")
                // After success, the failed mark is cleared and leftover installers are deleted.
                dir.listFiles().orEmpty().filter { it.name.endsWith(".dmg") || it.name.endsWith(".msi") }
                    .forEach { it.delete() }
            }
        }
        // Deleted even when parsing failed, so each result is read once.
        f.delete()
        p.remove("update.installing")
    }

    /**
     * Fields mirror the result JSON keys. log and error are null when blank.
     */
    class InstallResult(val ok: Boolean, val version: String, val log: String?, val error: String?)
}
