/*
 * Keeps the account session and runs two-way sync between the local project and film stores and a
 * remote HTTP API. Every call goes through request, which the test transport can replace and which
 * clears the session on a 401 for the current token. Account calls wrap request in attempt, so
 * null means success and text is a message to show. A sign-in stores the token and user, then
 * refreshes the account and starts a sync. A sync pass runs alone under a Mutex: it sends pending
 * deletes, compares each manifest rev with local updatedAt, then downloads or uploads, while a
 * project open in the editor is parked in pendingRemote.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID

/** Bulut hesabı ve eşitleme: doğrudan HTTPS istekleri. */
object Cloud {
    /**
     * Used when the JOINTO_API environment variable is unset or blank.
     */
    const val DEFAULT_BASE = "https://cloud.example/api/v1"
    /**
     * Marks a content-addressed reference of the form prefix + SHA-256 hex + "." + extension;
     * upload builds it and fetchAsset resolves it.
     */
    private const val ASSET = "asset:"
    private val AUDIO_EXT = setOf("m4a", "mp3", "wav", "aac", "ogg", "flac", "aif", "aiff", "au")
    /**
     * Only files whose lowercase extension is in this set become asset references on upload; for
     * any other path, toAsset returns null. The audio set also routes downloads to the audio
     * folder.
     */
    private val ALLOWED_EXT = setOf("png", "jpg", "jpeg", "webp", "ttf") + AUDIO_EXT + Assets3DDirs.MODEL_EXTS

    /**
     * Restored from prefs in init, then replaced by /me, rename and sign-in responses, and given
     * new storage figures on each manifest.
     */
    var user by mutableStateOf<CloudUser?>(null)
        private set
    /**
     * syncNow uses this flag as a quick early exit; the Mutex in sync is what keeps passes apart.
     */
    var syncing by mutableStateOf(false)
        private set
    /**
     * Wall-clock millis of the last pass that ended with no message, persisted as last_sync; it is
     * 0 before any sync and after the session is cleared.
     */
    var lastSync by mutableLongStateOf(0L)
        private set
    /**
     * Message from the last pass, including the quota warning that upload returns; it is null on
     * success and is reset at the start of each pass.
     */
    var syncError by mutableStateOf<String?>(null)
        private set
    /** Dokunulunca artar: ekranlar ProjectStore/FilmStore listesini yeniden okur. */
    var changes by mutableIntStateOf(0)
        private set
    /** Editörde açık projenin id'si: indirme üzerine yazmaz, pendingRemote'a bırakır. */
    @Volatile var openId: String? = null
    /** Editör açılırken görülen bulut revizyonu. */
    @Volatile var openRev = 0L
    /** Editör açıkken buluttan gelen değişiklik; editör kapanınca uygulanır. */
    class PendingRemote(val id: String, val rev: Long, val deleted: Boolean)
    /**
     * Holds at most one parked change: a later pass overwrites it. clearSession, editorClosed,
     * deleteRemoved, keepRemoved and loadRemote clear it.
     */
    var pendingRemote by mutableStateOf<PendingRemote?>(null)
        private set

    /**
     * Several members check isInitialized before touching prefs; clearSession does not check, so
     * it relies on init having run.
     */
    private lateinit var prefs: Prefs
    /**
     * The SupervisorJob keeps the scope usable after a launched job fails, so later sync and
     * refresh launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * sync takes this lock with tryLock, so a second caller returns at once instead of waiting
     * behind a running pass.
     */
    private val lock = Mutex()
    /** Dosya yolu|boyut|değişim zamanı → SHA-256. */
    private val hashCache = HashMap<String, String>()
    private var base = DEFAULT_BASE
    private var token: String? = null

    /**
     * A token without a user, or a user without a token, does not count as signed in. The state
     * `user` is read first, so a snapshot reader that saw no session is told of a sign-in.
     */
    val signedIn: Boolean get() = user != null && token != null

    internal val apiBase: String
        get() {
            // Runs init on first read, so the configured base is returned even if no one called
            // init yet.
            if (!this::prefs.isInitialized) init()
            return base
        }

    internal val bearer: String? get() = token

    /**
     * Idempotent: only the first call reads prefs and the environment. If the stored user JSON
     * fails to parse, user stays null while the token may remain, so signedIn is false.
     */
    fun init() {
        if (this::prefs.isInitialized) return
        prefs = Prefs.of("cloud")
        base = (System.getenv("JOINTO_API")?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE)
        token = prefs.getString("token", null)
        user = prefs.getString("user", null)?.let { runCatching { CloudUser.from(JSONObject(it)) }.getOrNull() }
        lastSync = prefs.getLong("last_sync", 0L)
    }

    /** Token taşıyan bir isteğe sunucu 401 dönünce oturum düşer. */
    internal fun unauthorized() {
        // Only acts while a token exists, so a call while signed out leaves prefs alone.
        if (token != null) clearSession()
    }

    /** Testlerde ağ yerine kullanılır: (method, path) → (kod, gövde). */
    @Volatile internal var testTransport: ((method: String, path: String) -> Pair<Int, String>)? = null

    /** Puts t in place of the network for every request; null gives the network back. */
    @JvmName("useTestTransport") internal fun setTestTransport(t: ((method: String, path: String) -> Pair<Int, String>)?) { testTransport = t }

    /**
     * A null token clears everything. Otherwise it sets token and user without writing prefs, and
     * zeroes proCheckedAt so the next refreshPro is not throttled.
     */
    internal fun testSession(tokenValue: String?, u: JSONObject?) {
        init()
        if (tokenValue == null) { clearSession(); return }
        token = tokenValue
        user = u?.let { CloudUser.from(it) }
        proCheckedAt = 0L
    }

    /**
     * ok covers 2xx; json is null when the body is not a JSON object.
     */
    private class Resp(val code: Int, val body: ByteArray) {
        val ok get() = code in 200..299
        val json: JSONObject? get() = runCatching { JSONObject(String(body)) }.getOrNull()
    }

    /** [auth] is the token the request carries: the current one unless a caller names an older one. */
    private fun request(method: String, path: String, json: JSONObject? = null, raw: ByteArray? = null, auth: String? = token): Resp {
        // With a transport set, no connection is opened. Its 401 check compares against any
        // current token rather than the auth argument.
        testTransport?.let { t ->
            val (code, body) = t(method, path)
            if (code == 401 && token != null) clearSession()
            return Resp(code, body.toByteArray())
        }
        // base is joined to path directly, so every path passed in begins with "/".
        val c = URL(base + path).openConnection() as HttpURLConnection
        try {
            // HttpURLConnection rejects PATCH; it goes as a POST with the verb in this header.
            c.requestMethod = if (method == "PATCH") "POST" else method
            if (method == "PATCH") c.setRequestProperty("X-HTTP-Method-Override", "PATCH")
            c.connectTimeout = 15_000
            c.readTimeout = 60_000
            c.setRequestProperty("Accept", "application/json")
            // The server gets the app's current language, so the messages it returns match the UI.
            c.setRequestProperty("Accept-Language", I18n.lang.code)
            auth?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            // When both json and raw are given, json is sent and raw is ignored.
            val body = json?.toString()?.toByteArray() ?: raw
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty(
                    "Content-Type",
                    if (json != null) "application/json; charset=utf-8" else "application/octet-stream",
                )
                // Only raw uploads stream with a fixed Content-Length: in streaming mode a 401
                // answer's body is lost, and a JSON body is small enough to buffer.
                if (json == null) c.setFixedLengthStreamingMode(body.size)
                c.outputStream.use { it.write(body) }
            }
            val code = c.responseCode
            // Error bodies are read from errorStream so errorText can parse their codes; when
            // there is no stream, the body is empty.
            val data = (if (code >= 400) c.errorStream else c.inputStream)?.use { it.readBytes() } ?: ByteArray(0)
            // Token taşıyan istekte 401: oturum düşmüş (a later session's token is left alone).
            if (code == 401 && auth != null && auth == token) clearSession()
            return Resp(code, data)
        } finally { c.disconnect() }
    }

    /**
     * Drops the persisted session and its sync bookkeeping (tombstones, conflicts, desk and
     * settings stamps) together with the hash cache, so the next account starts with no
     * carried-over state.
     */
    private fun clearSession() {
        proStale = false
        token = null; user = null
        synchronized(hashCache) { hashCache.clear() }
        prefs.remove("token", "user", "tombstones", "conflicts", "last_sync", "desk_synced", "settings_at")
        lastSync = 0; syncError = null; pendingRemote = null
    }

    // ── Hesap ──
    private fun errorText(r: Resp): String {
        // Message source, in order of priority: first entry of the first field under "errors",
        // then a non-blank "code", then "message". Example: a 422 with
        // {"errors":{"email":["email_taken"]}} gives the email_taken text; an unknown field
        // message on a 422 is shown as is.
        val j = r.json
        val first = j?.optJSONObject("errors")?.let { e ->
            e.keys().asSequence().firstOrNull()?.let { e.optJSONArray(it)?.optString(0) }
        }
        val code = first ?: j?.optString("code")?.takeIf { it.isNotBlank() } ?: j?.optString("message")
        return when {
            code == "email_taken" -> tr("Bu e-posta ile zaten bir hesap var. Giriş yapmayı dene.")
            code == "invalid_credentials" -> tr("E-posta ya da şifre hatalı.")
            code == "account_disabled" -> tr("Bu hesap devre dışı bırakıldı.")
            code == "quota_exceeded" -> tr("Bulut alanın doldu (1 GB).")
            r.code == 429 -> tr("Çok fazla deneme yaptın. Biraz bekleyip tekrar dene.")
            // Doğrulama hatasında sunucunun ilk alan mesajı gösterilir.
            r.code == 422 && first != null -> first
            r.code >= 500 -> tr("Sunucuda bir sorun oluştu. Biraz sonra tekrar dene.")
            else -> tr("Bir şeyler ters gitti. Tekrar dene.")
        }
    }

    private const val NET_ERROR = "Sunucuya ulaşılamadı. İnternet bağlantını kontrol et."

    /** Ağ hataları ayrı mesajla döner; diğer istisnalar genel hata metnine çevrilir. */
    private inline fun attempt(block: () -> String?): String? = try { block() } catch (_: IOException) {
        tr(NET_ERROR)
    } catch (_: Exception) { tr("Bir şeyler ters gitti. Tekrar dene.") }

    /** Oturum açmada sunucuya bildirilen cihaz adı. */
    private fun device(): String = Shell.device()

    /**
     * getString and getJSONObject throw when the fields are missing, and attempt turns that into
     * the generic message. The token is set before refreshPro and syncNow because both return
     * early without one.
     */
    private fun startSession(r: Resp): String? {
        val j = r.json ?: return tr("Bir şeyler ters gitti. Tekrar dene.")
        token = j.getString("token")
        val u = j.getJSONObject("user")
        user = CloudUser.from(u)
        prefs.put("token", token).put("user", u.toString())
        // Eski oturumun bekleyen silmeleri yeni oturuma taşınmaz.
        prefs.remove("tombstones")
        refreshPro(force = true)
        syncNow()
        return null   // başarı
    }

    /** Kayıt. null = başarı, metin = hata. */
    fun register(name: String, email: String, password: String): String? = attempt {
        val r = request("POST", "/auth/register",
            JSONObject().put("name", name).put("email", email).put("password", password)
                .put("locale", I18n.lang.code).put("device", device()))
        if (r.ok) startSession(r) else errorText(r)
    }

    fun login(email: String, password: String): String? = attempt {
        val r = request("POST", "/auth/login",
            JSONObject().put("email", email).put("password", password).put("device", device()))
        if (r.ok) startSession(r) else errorText(r)
    }

    /**
     * Opens no session; null only means the server accepted the request.
     */
    fun forgot(email: String): String? = attempt {
        val r = request("POST", "/auth/forgot", JSONObject().put("email", email))
        if (r.ok) null else errorText(r)
    }

    // ── Pro takibi ──
    @Volatile var proCheckedAt = 0L
        private set
    /** /me tazelenemedi ama oturum hâlâ açık: hesap bilgisi eski olabilir. */
    var proStale by mutableStateOf(false)
        private set
    const val PRO_REFRESH_MS = 60_000L
    /**
     * The timestamp is taken before the request runs, so a failed fetch still uses up the minute.
     * Example: a check at 0 s means a call at 30 s returns, and a call at 61 s launches a new
     * fetch.
     */
    fun refreshPro(force: Boolean = false) {
        if (token == null) return
        // Dakikada en çok bir istek; force ile zorlanır.
        if (!force && System.currentTimeMillis() - proCheckedAt < PRO_REFRESH_MS) return
        proCheckedAt = System.currentTimeMillis()
        scope.launch { fetchMe() }
    }

    /** Hesabı /me'den tazeler; hata olur ve oturum açık kalırsa proStale işaretlenir. */
    fun refreshUser(): String? { proCheckedAt = System.currentTimeMillis(); val e = fetchMe(); proStale = e != null && token != null; return e }

    /**
     * A 2xx without a "user" object leaves the current user unchanged.
     */
    private fun fetchMe(): String? = attempt {
        val r = request("GET", "/me")
        if (!r.ok) errorText(r)
        else {
            r.json?.optJSONObject("user")?.let {
                user = CloudUser.from(it); prefs.put("user", it.toString())
            }
            null
        }
    }

    fun rename(name: String): String? = attempt {
        // PATCH goes out as a POST with the override header, as request arranges.
        val r = request("PATCH", "/me", JSONObject().put("name", name))
        if (!r.ok) errorText(r)
        else {
            r.json?.optJSONObject("user")?.let { user = CloudUser.from(it); prefs.put("user", it.toString()) }
            null
        }
    }

    fun changePassword(current: String, new: String): String? = attempt {
        val r = request("POST", "/me/password",
            JSONObject().put("current_password", current).put("password", new))
        if (r.ok) null else errorText(r)
    }

    /**
     * The token is captured before clearSession nulls it, then passed as auth, so the server call
     * still authenticates. Because the current token is null by then, a 401 does not clear again,
     * and runCatching drops network errors.
     */
    fun logout() {
        val t = token
        clearSession()
        // Sunucudaki oturumu da arka planda düşür (yerel çıkış zaten tamam).
        t?.let { scope.launch { runCatching { request("POST", "/auth/logout", auth = it) } } }
    }

    /**
     * The local session is cleared only after the server confirms; on failure the user stays
     * signed in.
     */
    fun deleteAccount(password: String): String? = attempt {
        val r = request("DELETE", "/me", JSONObject().put("password", password))
        if (r.ok) { clearSession(); null } else errorText(r)
    }

    // ── Ayar senkronu: oturumsuz ya da hatada null döner. ──
    fun getSettings(): JSONObject? {
        // Network failures and non-2xx answers both give null, as do calls while signed out.
        if (token == null) return null
        val r = runCatching { request("GET", "/me/settings") }.getOrNull() ?: return null
        if (!r.ok) return null
        return r.json?.also { noteSettingsAt(it) }
    }

    fun putSettings(values: JSONObject): JSONObject? {
        if (token == null) return null
        val r = runCatching { request("PUT", "/me/settings", JSONObject().put("settings", values)) }
            .getOrNull() ?: return null
        if (!r.ok) return null
        // A 2xx with a non-JSON body gives an empty object, so callers can still tell success from
        // the null of failure.
        return (r.json ?: JSONObject()).also { noteSettingsAt(it) }
    }

    /** Sunucu yanıtındaki updated_at saklanır. */
    private fun noteSettingsAt(o: JSONObject) {
        // isNull is true both for a missing key and for JSON null, so neither overwrites the
        // stored value.
        if (!o.isNull("updated_at")) prefs.put("settings_at", o.optString("updated_at"))
    }

    /**
     * Reads 0 before init and after clearSession removes desk_synced.
     */
    val deskSynced: Long
        get() = if (this::prefs.isInitialized) prefs.getLong("desk_synced", 0L) else 0L

    fun markDeskSynced(modified: Long) {
        if (this::prefs.isInitialized) prefs.put("desk_synced", modified)
    }

    // ── Profil foto ──
    fun avatarBytes(): ByteArray? {
        // Skips the request when the account has no avatar, and treats an empty body as no image.
        if (token == null || user?.avatar == null) return null
        val r = runCatching { request("GET", "/me/avatar") }.getOrNull() ?: return null
        return if (r.ok && r.body.isNotEmpty()) r.body else null
    }

    // ── Eşitleme ──
    fun noteDeleted(id: String) {
        if (!this::prefs.isInitialized || token == null) return
        val t = tombstones()
        t.put(id, System.currentTimeMillis())
        prefs.put("tombstones", t.toString())
        syncNow()
    }

    /** Geri alınan silme: bekleyen silme kaydı düşer, eşitleme tetiklenir. */
    fun noteRestored(id: String) {
        if (!this::prefs.isInitialized || token == null) return
        if (tombstones().has(id)) dropTombstone(id)
        syncNow()
    }

    /**
     * Stored as a JSON string mapping id to deletion millis; unreadable data is treated as no
     * tombstones.
     */
    private fun tombstones(): JSONObject = runCatching { JSONObject(prefs.getString("tombstones", "{}")!!) }.getOrElse { JSONObject() }
    private fun dropTombstone(id: String) {
        val t = tombstones()
        t.remove(id)
        prefs.put("tombstones", t.toString())
    }

    // ── Çakışmalar: hem editörde hem bulutta değişen projeler; sonraki
    //    eşitlemede iki sürüm de korunur. ──
    private fun conflicts(): JSONObject = runCatching { JSONObject(prefs.getString("conflicts", "{}")!!) }.getOrElse { JSONObject() }
    /**
     * Each call re-reads the stored object, adds the id and writes it back.
     */
    private fun noteConflict(id: String) { prefs.put("conflicts", conflicts().put(id, true).toString()) }
    private fun dropConflict(id: String) {
        val c = conflicts(); if (c.has(id)) { c.remove(id); prefs.put("conflicts", c.toString()) }
    }

    /** Editör kapanışı: ertelenen uzak değişiklik uygulanır.
     *  [edited] = editörde gerçekten değişiklik yapıldı. */
    fun editorClosed(p: Project, store: ProjectStore, edited: Boolean) {
        // pendingRemote is cleared even when it belongs to another project.
        val pr = pendingRemote?.takeIf { it.id == p.id }; pendingRemote = null
        if (openId == p.id) openId = null
        if (pr != null) {
            runCatching {
                if (edited) {
                    if (!pr.deleted) noteConflict(p.id)
                } else {
                    // Düzenlenmemiş projede uzak sürüm kazansın diye yerel rev onun altına çekilir.
                    if (pr.deleted) { store.delete(p, record = false); changes++ }
                    else { p.updatedAt = minOf(p.updatedAt, pr.rev - 1); store.save(p, touch = false) }
                }
            }
        }
        syncNow()
    }

    fun deleteRemoved(p: Project, store: ProjectStore) {
        // Acts only when the parked change is a deletion of this project; the store delete records
        // no tombstone.
        pendingRemote?.takeIf { it.id == p.id && it.deleted } ?: return
        pendingRemote = null
        if (openId == p.id) openId = null
        runCatching { store.delete(p, record = false) }; changes++
    }

    /** "Yine de sakla": buluttan silinen proje yerelde kalır. */
    fun keepRemoved(id: String) {
        // Only dismisses the parked deletion; the store is not touched here.
        if (pendingRemote?.takeIf { it.id == id && it.deleted } != null) pendingRemote = null
    }

    /** Bekleyen uzak sürümü yükler; [edited] ise önce yerel sürüm kopya olarak saklanır. */
    fun loadRemote(p: Project, store: ProjectStore, edited: Boolean): String? {
        // Returns null when nothing is parked for this project. When edited, a failed duplicate
        // stops the call before the download can overwrite the local version.
        val pr = pendingRemote?.takeIf { it.id == p.id && !it.deleted } ?: return null
        return attempt {
            if (edited && Backup.duplicate(store, p, p.name + " " + tr("(bu bilgisayar)")) == null)
                tr("Bir şeyler ters gitti. Tekrar dene.")
            else {
                // force lets download write even though this project is still openId.
                download(Remote(pr.id, "project", pr.rev, false), store, FilmStore(), force = true)
                pendingRemote = null
                changes++
                null
            }
        }
    }

    fun syncNow() {
        if (token == null || syncing) return
        scope.launch { sync() }
    }

    /**
     * A concurrent call returns at once because tryLock fails. syncError is reset before the run,
     * and desk layouts sync whatever the outcome, with their errors ignored.
     */
    suspend fun sync() {
        if (token == null) return
        // Aynı anda tek eşitleme.
        if (!lock.tryLock()) return
        try {
            syncing = true
            syncError = null
            syncError = attempt { runSync() }
            runCatching { DeskLayouts.syncWithCloud() }
            if (syncError == null) {
                lastSync = System.currentTimeMillis()
                prefs.put("last_sync", lastSync)
            }
        } finally {
            syncing = false
            lock.unlock()
        }
    }

    /** Bulutta daha yeni olan indirilir, yerelde daha yeni olan yüklenir. */
    private fun runSync(): String? {
        // Any non-2xx manifest answer ends the pass with the server's message before anything
        // local changes.
        val m = request("GET", "/sync/manifest")
        if (!m.ok) return errorText(m)
        val mj = m.json ?: return tr("Bir şeyler ters gitti. Tekrar dene.")
        // Missing storage figures fall back to the user's current ones.
        user?.let { u ->
            user = u.withStorage(mj.optLong("storage_used", u.storageUsed), mj.optLong("storage_quota", u.storageQuota))
        }
        val remote = HashMap<String, Remote>()
        mj.optJSONArray("items")?.let { a ->
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                // A missing kind counts as a project; a missing rev reads as 0.
                remote[o.getString("id")] = Remote(o.getString("id"), o.optString("kind", "project"), o.optLong("rev"), o.optBoolean("deleted"))
            }
        }
        val store = ProjectStore()
        val films = FilmStore()
        val projects = store.list().associateBy { it.id }
        val filmMap = films.list().associateBy { it.id }
        var changed = false
        var warning: String? = null

        // Bekleyen yerel silmeler sunucuya gönderilir.
        val tomb = tombstones()
        for (id in tomb.keys().asSequence().toList()) {
            val rev = tomb.optLong(id)
            val r = remote[id]
            // The delete is sent only if the server has no newer edit. For example, deleted at
            // 1000 against remote rev 800 sends the DELETE with rev 1000; against 1200 no request
            // is made, the tombstone drops, and the item is downloaded below because it is gone
            // locally.
            if (r == null || r.deleted || r.rev <= rev) {
                val res = request("DELETE", "/items/$id", JSONObject().put("rev", rev))
                // Returning here skips dropTombstone, so the tombstone stays for the next pass.
                if (!res.ok) return errorText(res)
                // Marking the entry deleted keeps the loop below from downloading it again.
                remote[id] = Remote(id, r?.kind ?: "project", rev, true)
            }
            dropTombstone(id)
        }

        val conflictIds = conflicts().keys().asSequence().toSet()
        for (r in remote.values) {
            val p = projects[r.id]
            val f = filmMap[r.id]
            val localRev = p?.updatedAt ?: f?.updatedAt
            // Editörde açık proje: değişiklik kapanışa ertelenir.
            if (p != null && r.id == openId) {
                // Nothing is written for the open project. A deletion is parked when the rev seen
                // at open is not newer; a change is parked only when the remote rev is newer.
                if (if (r.deleted) openRev <= r.rev else r.rev > openRev) {
                    pendingRemote = PendingRemote(r.id, r.rev, r.deleted)
                }
                continue
            }
            if (r.deleted) {
                if (localRev == null) continue
                // If the local rev is not newer, the item is removed locally with no tombstone; if
                // it was edited after the deletion, it is uploaded again.
                if (localRev <= r.rev) {
                    if (p != null) store.delete(p, false) else if (f != null) films.delete(f, false)
                    changed = true
                } else {
                    warning = upload(p, f) ?: warning
                }
            } else if (localRev != null && r.rev <= localRev) {
                if (localRev > r.rev) {
                    if (p != null && r.id in conflictIds) {
                        download(r, store, films, copy = true)
                        dropConflict(r.id)
                        changed = true
                    }
                    warning = upload(p, f) ?: warning
                }
            } else {
                // When the remote is newer, a conflicted project is first duplicated with the
                // local-computer suffix, so the download does not lose local edits.
                if (p != null && r.id in conflictIds) {
                    Backup.duplicate(store, p, p.name + " " + tr("(bu bilgisayar)"))
                    dropConflict(r.id)
                }
                download(r, store, films)
                changed = true
            }
            // Whatever branch ran, a conflict on an id seen in the manifest is settled after one
            // pass.
            if (r.id in conflictIds) dropConflict(r.id)
        }
        // Conflicts on ids the server no longer lists have nothing to compare against and are
        // dropped.
        for (id in conflictIds) {
            if (!remote.containsKey(id)) dropConflict(id)
        }
        for (p in projects.values) {
            // Items the server has never seen are uploaded. upload returns text only for a full
            // quota; other failures throw IOException, which ends the pass and becomes the network
            // message in attempt.
            if (!remote.containsKey(p.id)) warning = upload(p, null) ?: warning
        }
        for (f in filmMap.values) {
            if (!remote.containsKey(f.id)) warning = upload(null, f) ?: warning
        }
        if (changed) changes++
        runCatching { refreshUser() }
        return warning
    }

    /**
     * Returns 64 lowercase hex characters, reading the file in 64 KiB blocks. Cached hashes are
     * reused while the path, size and time all match.
     */
    private fun sha256(f: File): String {
        val key = "${f.absolutePath}|${f.length()}|${f.lastModified()}"
        synchronized(hashCache) { hashCache[key] }?.let { return it }
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { s ->
            val buf = ByteArray(65536)
            while (true) {
                val n = s.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }.also { synchronized(hashCache) { hashCache[key] = it } }
    }

    /** Yerel dosya yolları içerik hash'iyle asset: referanslarına çevrilir;
     *  sunucuda eksik olan dosyalar yüklenir, sonra öğe gönderilir. */
    private fun upload(p: Project?, f: Film?): String? {
        // Keyed by asset name, so a file used in many frames is hashed and uploaded once.
        val files = LinkedHashMap<String, File>()
        val toAsset: (String) -> String? = { path ->
            val file = File(path)
            val ext = file.extension.lowercase()
            if (file.isFile && ext in ALLOWED_EXT) {
                // For example, photo.JPG becomes the hash plus ".jpg", and the path is replaced by
                // the asset prefix and that name.
                val n = sha256(file) + "." + ext
                files[n] = file
                ASSET + n
            } else null
        }
        val o: JSONObject
        val kind: String
        val name: String
        val rev: Long
        var frames = 0
        // Projects have every path rewritten and report a frame count. Films rewrite only the
        // music path, keeping "res:" music as is, and send frames as 0.
        if (p != null) {
            o = Json.toJson(p)
            Backup.rewritePaths(o, toAsset)
            kind = "project"
            name = p.name
            rev = p.updatedAt
            frames = p.frames.size
        } else {
            val film = f ?: return null
            o = FilmStore().toJson(film)
            film.music?.takeIf { !it.startsWith("res:") }?.let { o.put("music", toAsset(it) ?: JSONObject.NULL) }
            kind = "film"
            name = film.name
            rev = film.updatedAt
        }
        if (files.isNotEmpty()) {
            val names = files.keys.toList()
            // The server is asked in batches of 400 which hashes it lacks; hashes are sent without
            // extension and compared the same way.
            for (chunk in names.chunked(400)) {
                val r = request("POST", "/assets/missing",
                    JSONObject().put("hashes", JSONArray(chunk.map { it.substringBefore('.') })))
                if (!r.ok) throw IOException("missing ${r.code}")
                val missing = r.json?.optJSONArray("missing")
                    ?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } ?: emptySet()
                for (n in chunk) {
                    if (n.substringBefore('.') in missing) {
                        // The whole file is read into memory. A 413 stops the item with the quota
                        // message, and the item itself is not sent.
                        val put = request("PUT", "/assets/$n", raw = files.getValue(n).readBytes())
                        if (put.code == 413) return tr("Bulut alanın doldu (1 GB). Bazı projeler eşitlenemedi.")
                        if (!put.ok) throw IOException("asset ${put.code}")
                    }
                }
            }
        }
        // rev is the local updatedAt, and a blank name goes out as "Jointo". A 409 answer is
        // treated as no error.
        val r = request("PUT", "/items/" + o.getString("id"),
            JSONObject().put("kind", kind).put("name", name.ifBlank { "Jointo" }).put("rev", rev)
                .put("data", o.toString()).put("frames", frames))
        return if (!r.ok && r.code != 409) {
            if (r.code != 413) throw IOException("item ${r.code}")
            tr("Bulut alanın doldu (1 GB). Bazı projeler eşitlenemedi.")
        } else null
    }

    /** Önce yerelde aynı asset aranır; yoksa indirilip hash'i doğrulanır. */
    private fun fetchAsset(owner: String, ref: String): String {
        // Files are named owner-name, so each project has its own copy. Another owner's copy with
        // the same suffix is copied before any network request is made.
        val name = ref.removePrefix(ASSET)
        val ext = name.substringAfterLast('.', "")
        // The model extension check is case-insensitive, while the audio check uses the extension
        // as written.
        val dir = if (ext.lowercase() in Assets3DDirs.MODEL_EXTS) Assets3DDirs.models
        else File(AppDirs.files, if (ext in AUDIO_EXT) "audio" else "images").apply { mkdirs() }
        val file = File(dir, "$owner-$name")
        if (file.isFile) return file.absolutePath
        dir.listFiles { f -> f.name.endsWith("-$name") }?.firstOrNull()?.let { src ->
            runCatching { src.copyTo(file, overwrite = true) }.onSuccess { return file.absolutePath }
        }
        val r = request("GET", "/assets/$name")
        if (!r.ok) throw IOException("asset ${r.code}")
        val digest = MessageDigest.getInstance("SHA-256").digest(r.body).joinToString("") { "%02x".format(it) }
        // The stem of the name is the expected SHA-256, so bytes that do not match are rejected
        // before anything is written.
        if (digest != name.substringBefore('.')) throw IOException("hash")
        // The bytes go to a .part file first, and AtomicFiles.replace puts them at the final name.
        val tmp = File(dir, file.name + ".part")
        AtomicFiles.replace(tmp, file, r.body)
        return file.absolutePath
    }

    /** [copy] = yeni id ile kopya olarak kaydet; [force] = açık editörü bekleme. */
    private fun download(r: Remote, store: ProjectStore, films: FilmStore, copy: Boolean = false, force: Boolean = false) {
        val res = request("GET", "/items/" + r.id)
        if (!res.ok) throw IOException("item ${res.code}")
        val o = JSONObject(String(res.body))
        val id = if (copy) UUID.randomUUID().toString() else r.id
        val local: (String) -> String? = { path ->
            if (path.startsWith(ASSET)) fetchAsset(id, path) else if (File(path).isFile) path else null
        }
        if (r.kind == "film") {
            if (!o.isNull("music")) {
                o.optString("music").takeIf { it.isNotBlank() && !it.startsWith("res:") }
                    ?.let { o.put("music", local(it) ?: JSONObject.NULL) }
            }
            val film = films.fromJson(o)
            // Setting updatedAt to the remote rev makes the next pass see equal revs and leave the
            // item alone.
            film.updatedAt = r.rev
            films.save(film, false)
        } else {
            Backup.rewritePaths(o, local)
            if (copy) o.put("id", id).put("name", o.optString("name").ifBlank { "Jointo" } + " " + tr("(bulut)"))
            val p = Json.fromJson(o)
            p.updatedAt = r.rev
            // A normal download of the open project is parked rather than saved; copies, forced
            // loads and films are written directly.
            if (!copy && !force && r.id == openId) {
                pendingRemote = PendingRemote(r.id, r.rev, false)
                return
            }
            store.save(p, copy)
        }
    }

    /**
     * One manifest entry; after runSync sends a delete, the entry is replaced by a copy marked
     * deleted.
     */
    private class Remote(val id: String, val kind: String, val rev: Long, val deleted: Boolean)
}
