/*
 * Keeps one collaboration session on the desktop side: it wraps a CollabCore, mirrors the core's
 * members, presence, class flags and join requests into Compose state, and connects the core to an
 * open EditorState. A Swing timer ticks every 50 ms on the event thread. Each tick runs any
 * scheduled reconnect, diffs the editor's project against the last shared document and submits the
 * ops, reloads the editor when the core's version moves, publishes presence and flushes the core.
 * Local file paths and `asset:` names are swapped in both directions at the project boundary.
 * Sessions are built only through the companion's host, join and joinUrl entry points.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.util.UUID
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlin.concurrent.thread
import org.json.JSONObject

/** Ortak çalışma oturumu: [CollabCore] üzerine Compose durumunu burada tutar. */
class CollabSession private constructor(
    val isHost: Boolean,
    val code: String,
    val me: CollabMe,
    private val api: CollabApi,
) : CollabEvents, UndoDelegate {

    /**
     * Asset cache for this session; both path rewriters resolve names through it.
     */
    val assets = CollabAssets(Collab.assetsDir)
    /**
     * The core receives this session as its callback target, so every override below is driven by
     * core events.
     */
    val core = CollabCore(isHost, me, Collab.edt, assets, this)

    // --- gözlenen durum ---
    var status by mutableStateOf(CollabStatus.CONNECTING); private set
    /**
     * Each roster change replaces these with fresh snapshot lists rather than editing them, so
     * Compose sees a new value.
     */
    var members by mutableStateOf<List<CollabMember>>(emptyList()); private set
    /**
     * A new HashMap is assigned each time, because mutating the core's own map would not trigger
     * recomposition.
     */
    var presence by mutableStateOf<Map<String, CollabPresence>>(emptyMap()); private set
    /**
     * Holds only the on, locked and follow flags copied from the core by sync.
     */
    var cls by mutableStateOf(CollabClass()); private set
    /** Son bildirim. */
    var notice by mutableStateOf<String?>(null)
    /**
     * Refilled from the core on every joinRequestsChanged; the tick expires stale entries only
     * while this list is non-empty.
     */
    var joinRequests by mutableStateOf<List<CollabCore.JoinRequest>>(emptyList()); private set
    /**
     * Starts as the inverse of classMode in startHost, and later follows requireJoinApproval.
     */
    var approveJoins by mutableStateOf(false); private set
    /**
     * Set by the "waiting_approval" notice and cleared once the status reaches LIVE.
     */
    var waitingApproval by mutableStateOf(false); private set

    /** LAN adresleri ve portu. */
    var lanHosts by mutableStateOf<List<String>>(emptyList()); private set
    /**
     * Zero means no LAN server is running; inviteUrl leaves out the LAN part unless this is above
     * zero.
     */
    var lanPort by mutableStateOf(0); private set
    /**
     * True once a relay ticket is used; it adds the remote flag to the invite and makes end()
     * close the room on the server.
     */
    var remote by mutableStateOf(false); private set
    /**
     * Empty until a join path sets it; connectGuest falls back to "relay" when it is empty.
     */
    var via by mutableStateOf(""); private set           // relay | lan
    /**
     * Set from the project name on the host, and from the discovery result or relay ticket on a
     * guest.
     */
    var title by mutableStateOf(""); private set         // proje adı (misafir başlıkta)

    // --- imleç (Compose state'i değil) ---
    @Volatile var cursorX = Float.NaN
    /**
     * Both coordinates start as NaN and are sent unchanged with each presence update, so whatever
     * value is written last goes out.
     */
    @Volatile var cursorY = Float.NaN

    /**
     * LAN server and discovery responder exist only on a host started with LAN; end() closes both
     * and sets them to null.
     */
    private var lan: LanServer? = null
    private var responder: LanDiscovery.Responder? = null
    /**
     * Stored from the ticket but not read anywhere in this class.
     */
    private var relayUrl: String? = null
    /**
     * Guest target address; reconnectNow may replace it with a newly discovered LAN address or a
     * new relay ticket.
     */
    private var guestUrl: URI? = null
    /**
     * Swing Timer, so tick() runs on the event dispatch thread together with every Compose state
     * write.
     */
    private var timer: Timer? = null
    /**
     * Wall-clock deadline for the next reconnect attempt; zero means none is scheduled.
     */
    private var reconnectAt = 0L
    /**
     * Counts failed attempts for backoff; reset to zero when the status becomes LIVE.
     */
    private var reconnectTry = 0
    /**
     * Guards against scheduling twice until the pending attempt actually starts.
     */
    private var reconnecting = false
    /**
     * Once set, end() and linkClosed return early and queued reconnect callbacks do nothing.
     */
    private var ended = false

    // --- düzenleyici köprüsü ---
    var editor: EditorState? = null; private set
    /** Son gönderilen ya da yüklenen paylaşımlı belge — fark buradan çıkar. */
    private var base: JSONObject? = null
    /**
     * Editor tick and undo counters at the last diff, so pushLocal skips ticks with no local
     * change.
     */
    private var lastTick = -1
    /**
     * Minus one differs from any real counter, so the first comparison always counts as changed.
     */
    private var lastPushes = -1
    /**
     * Core version last loaded or confirmed equal; minus one forces the first tick to check.
     */
    private var lastLoaded = -1L
    /**
     * True only when the previous submit returned non-null, so an edit in the same undo step may
     * be merged into it.
     */
    private var mergeOk = false

    /** Misafir editörü bir kez açar; sonraki durumlar canlı olarak uygulanır. */
    private var openedOnce = false
    /**
     * Asset names already offered to peers, so each name is offered at most once per session.
     */
    private val offered = HashSet<String>()
    private var lastPresenceAt = 0L
    /**
     * True between opening the guest project and the next bind, so the UI can tell an editor is on
     * its way.
     */
    var awaitingEditor = false; private set

    // ===================================================================
    // YAŞAM DÖNGÜSÜ
    // ===================================================================

    private fun startHost(e: EditorState, withLan: Boolean, ticket: RoomTicket?, classMode: Boolean) {
        // Ids must be ensured before serialising, so the initial shared document carries stable
        // element ids for later diffs.
        Ids.ensure(e.project)
        val doc = toShared(Json.toJson(e.project), null)
        core.startHost(doc, classMode = classMode)
        // Approval is on by default outside class mode and off in class mode.
        approveJoins = !classMode
        core.requireApproval = approveJoins

        // withLan is true for every mode except REMOTE; see host().
        if (withLan) {
            val limiter = AttemptLimiter()
            val l = LanServer(code, me.nick, core.listener("lan"),
                DebugArgs.arg("-collabPort")?.toIntOrNull() ?: 0, guard = limiter)
            lan = l; core.attach(l)
            val hosts = PadAddress.localIPv4()
            // Falls back to loopback so the invite still carries a host when no IPv4 address is
            // found.
            lanHosts = hosts.ifEmpty { listOf("127.0.0.1") }
            lanPort = l.port
            // The server and the responder share one AttemptLimiter, so attempts through either
            // count against the same guard.
            responder = LanDiscovery.Responder(code, l.port, PadAddress.getDeviceName(), e.project.name, guard = limiter)
        }
        // With a ticket, the host also joins its own relay room as a client link.
        if (ticket != null) {
            relayUrl = ticket.relayUrl
            connectRelay(URI(ticket.url))
            remote = true
        }
        // The session is registered before bind, so code run during the first load can already
        // find it.
        Collab.session = this
        bind(e)
        startTimer()
        // Publishes the initial roster and class flags, since no rosterChanged may have fired yet.
        sync()
    }

    private fun startGuest() {
        Collab.session = this
        connectGuest()
        startTimer()
    }

    private fun connectRelay(url: URI) {
        // The "relay" tag is what linkClosed checks to decide whether the host reconnects.
        val l = WsClientLink(url, "relay", core.listener("relay"))
        core.attach(l); l.connect()
    }

    private fun connectGuest() {
        val url = guestUrl ?: return
        // The same tag is passed to both the link and the core listener, so the core can tell LAN
        // traffic from relay traffic.
        val l = WsClientLink(url, via.ifEmpty { "relay" }, core.listener(via.ifEmpty { "relay" }))
        core.attach(l); l.connect()
    }

    private fun startTimer() {
        // Stops any previous timer first, so restarting never leaves two timers ticking.
        timer?.stop()
        timer = Timer(50) {
            // Throwable is caught so one failing tick never stops the timer, and later ticks keep
            // syncing.
            try { tick() } catch (e: Throwable) {
                // Hata günlüğe yazılır; zamanlayıcı durmaz.
                System.err.println("Jointo: ortak çalışma tıkı: $e"); e.printStackTrace()
            }
        }.also { it.start() }
    }

    // ===================================================================
    // OLAYLAR
    // ===================================================================

    override fun docChanged() { /* tık her seferinde sürüme bakıyor */ }
    /**
     * Roster changes rebuild both members and cls through sync.
     */
    override fun rosterChanged() = sync()
    override fun joinRequestsChanged() { joinRequests = core.joinRequests.values.toList() }
    override fun presenceChanged() { presence = HashMap(core.presence) }
    override fun status(s: CollabStatus) {
        status = s
        // A LIVE status clears the backoff counter, any pending reconnect flag and the approval
        // wait.
        if (s == CollabStatus.LIVE) { reconnectTry = 0; reconnecting = false; waitingApproval = false }
        // A guest opens its editor only on the first LIVE with no editor bound; openedOnce stops
        // later reconnects from opening a second window.
        if (!isHost && s == CollabStatus.LIVE && editor == null && !openedOnce) openGuestEditor()
    }

    /**
     * Maps core notice codes to user-facing text; an unknown code is shown as it is.
     */
    override fun notice(code: String) {
        notice = when (code) {
            "rejected_assign" -> tr("Bu bölüm sana atanmadı; yalnızca sana atanan karede / katmanda düzenleyebilirsin.")
            "rejected_locked" -> if (cls.follow) tr("Öğretmen ekranına bakmanı istiyor; şu an düzenleme kapalı.")
                else tr("Öğretmen düzenlemeyi kilitledi.")
            "denied" -> tr("Ev sahibi katılma isteğini kabul etmedi.")
            "rejected_viewer" -> tr("İzleyicisin: yalnızca yorum yazabilirsin.")
            "kicked" -> tr("Ev sahibi seni oturumdan çıkardı.")
            "host_ended" -> tr("Ev sahibi oturumu bitirdi. İstersen bir kopyasını kaydedebilirsin.")
            "host_gone" -> tr("Ev sahibi geri dönmedi; oturum kapandı.")
            "rejected_role" -> tr("Bu oturumda düzenleme iznin yok.")
            "waiting_approval" -> { waitingApproval = true; tr("Ev sahibinin onayı bekleniyor…") }
            else -> code
        }
        // These four codes mean the guest cannot continue, so the timer stops; the session itself
        // is not ended here.
        when (code) { "denied", "kicked", "host_ended", "host_gone" -> stopTimer() }
    }

    override fun template(name: String, doc: JSONObject) {
        // The incoming document is copied through a string round-trip first, because toLocal
        // rewrites paths in place and may ask the core for assets.
        val local = toLocal(JSONObject(doc.toString()))
        val proj = runCatching {
            // A fresh random id keeps the saved template from colliding with an existing project,
            // and a blank name gets a default.
            val j = local.put("id", UUID.randomUUID().toString())
                .put("name", name.ifBlank { tr("Şablon") })
            // If parsing fails, the template is dropped without any notice.
            Json.fromJson(j)
        }.getOrNull() ?: return
        // Gelen şablon projelere otomatik kaydedilir.
        Collab.store.save(proj)
        notice = trf("Öğretmenin gönderdiği şablon projelerine eklendi: %s", proj.name)
        Collab.toast = notice
    }

    override fun assetArrived(name: String) {
        // Yeni varlık geldi: düzenleyiciyi yeniden çizdir.
        editor?.touchAll()
    }

    /**
     * After end() no reconnect is scheduled.
     */
    override fun linkClosed(link: CollabLink, code: Int, reason: String) {
        if (ended) return
        if (isHost) {
            // Ev sahibi yalnız relay bağlantısını yeniden kurar.
            if (link.tag == "relay") scheduleReconnect()
        } else {
            // For a guest, close codes 4012 and 4010 and the ENDED or KICKED states are final; any
            // other close triggers a retry.
            if (code == 4012 || code == 4010 || core.status == CollabStatus.ENDED
                || core.status == CollabStatus.KICKED) return
            scheduleReconnect()
        }
    }

    /**
     * Exponential backoff: attempt n waits 1000 ms shifted left by min(n-1, 5) and is capped at
     * 30000 ms. Attempt 1 waits 1 s and attempt 4 waits 8 s; attempt 6 would be 32 s but is capped
     * to 30 s. Attempt 13 sets FAILED instead.
     */
    private fun scheduleReconnect() {
        if (reconnecting || ended) return
        reconnecting = true
        reconnectTry++
        if (reconnectTry > 12) { status = CollabStatus.FAILED; notice = tr("Bağlantı yeniden kurulamadı."); reconnecting = false; return }
        val wait = minOf(30_000L, 1_000L shl (reconnectTry - 1).coerceAtMost(5))
        // Only records the deadline; tick() starts the attempt when the deadline passes.
        reconnectAt = System.currentTimeMillis() + wait
    }

    /**
     * The flag is cleared before the thread starts, so a failure inside the thread can schedule
     * the next attempt.
     */
    private fun reconnectNow() {
        reconnecting = false
        // The attempt runs on a daemon thread because the API call and LAN discovery block, and
        // the event thread must stay free.
        thread(name = "jointo-collab-reconnect", isDaemon = true) {
            try {
                if (isHost) {
                    val ticket = api.joinRoom(code, me.nick)   // ev sahibi de odasına bağlanır
                    // Link setup goes back onto the event thread and is skipped if the session
                    // ended in the meantime.
                    Collab.edt { if (!ended) connectRelay(URI(ticket.url)) }
                } else if (via == "lan") {
                    // Aynı ağ oturumunda önce ortamı yeniden yokla, bulunursa yerel adresi yenile.
                    val found = LanDiscovery.find(code).firstOrNull()
                    // If LAN discovery finds nothing, the old guestUrl is kept and reused.
                    if (found != null) guestUrl = URI("ws://${found.host}:${found.port}/ws?code=$code"
                        + "&nick=${URLEncoder.encode(me.nick, Charsets.UTF_8)}")
                    Collab.edt { if (!ended) connectGuest() }
                } else {
                    val ticket = api.joinRoom(code, me.nick)   // yeni bilet, adres değişmiş olabilir
                    guestUrl = URI(ticket.url)
                    Collab.edt { if (!ended) connectGuest() }
                }
            } catch (_: Exception) { Collab.edt { if (!ended) scheduleReconnect() } }
        }
    }

    /**
     * Copies the core's mutable member records into plain CollabMember values for Compose.
     */
    private fun sync() {
        members = core.members.values.map {
            CollabMember(it.uid, it.nick, it.color, it.role, it.online, it.assign)
        }
        cls = CollabClass(core.cls.on, core.cls.locked, core.cls.follow)
    }

    // ===================================================================
    // DÜZENLEYİCİ KÖPRÜSÜ — paylaşımlı yol ↔ yerel yol dönüşümü
    // ===================================================================

    /** Düzenleyiciyi oturuma bağla. Misafirde düzenleyici başta donuktur. */
    fun bind(e: EditorState) {
        // Clears the waiting flag that openGuestEditor set.
        awaitingEditor = false
        editor = e
        // The guest starts frozen so no edit happens before a role allows it.
        if (!isHost) e.frozen = true   // rol izin vermeden düzenleme kapalı başlasın
        // Routes the editor's undo and redo through the core's shared history, via the overrides
        // below.
        e.undoDelegate = this
        // Resetting base and lastLoaded means no stale diff state from an earlier editor survives.
        lastLoaded = -1L
        base = null
        lastTick = -1
        // Aligns with the editor's counter, so the first push is not treated as a new undo step.
        lastPushes = e.undoPushes
        // Sunucudaki belgeyi yükleyip temeli kur.
        loadIntoEditor(e, force = true)
    }

    fun unbind(e: EditorState) {
        // Ignores editors that are not the bound one, so closing an unrelated window leaves the
        // session alone.
        if (editor !== e) return
        e.undoDelegate = null
        editor = null
        // Closing the bound editor ends the whole session.
        end()   // editör kapandıysa oturum da biter
    }

    private fun openGuestEditor() {
        // Without a view from the core there is nothing to open, and openedOnce stays false, so a
        // later LIVE tries again.
        val state = core.view ?: return
        openedOnce = true
        awaitingEditor = true
        // Works on a copy, because toLocal rewrites in place and the view's JSON must stay as it
        // is.
        val local = toLocal(JSONObject(state.json.toString()))
        runCatching { Json.fromJson(local) }
            .onSuccess { Collab.openProject?.invoke(it) }
            .onFailure { notice = tr("Oturum projesi açılamadı.") }
    }

    /** Periyodik tık: yeniden bağlanma + yerel düzenlemeyi gönder + uzaktakini içeri al. */
    private fun tick() {
        // The deadline is reset to zero before the call, so one expiry starts exactly one attempt.
        if (reconnectAt > 0 && System.currentTimeMillis() >= reconnectAt) { reconnectAt = 0; reconnectNow() }
        // Only the host has join requests to expire, and only when some are pending.
        if (isHost && joinRequests.isNotEmpty()) core.expireJoins()
        val e = editor
        if (e != null && core.ready) {
            // During a gesture or text edit, neither push nor load runs, so half-finished edits
            // are not sent and remote loads cannot overwrite them. Follow mode and presence still
            // run.
            val busy = e.gestureActive || e.textEdit != null

            if (!busy) {
                pushLocal(e)                       // yerel → ağ
                // The push runs before the load, so local edits are submitted before a remote
                // version replaces the editor's project.
                if (core.version != lastLoaded) loadIntoEditor(e)   // ağ → yerel
            }
            // Öğretmen ekranını izleme modu: öğretmenin izlediği kareye zorla zıpla.
            if (!isHost && cls.on && cls.follow) {
                // The first member with the teacher or host role is followed; the jump happens
                // only when that member's presence names a frame found in this project.
                val t = core.members.values.firstOrNull { it.role == "teacher" || it.role == "host" }?.uid
                val frame = t?.let { presence[it]?.frame }
                if (frame != null) {
                    val idx = e.project.frames.indexOfFirst { it.id == frame }
                    if (idx >= 0 && idx != e.frameIndex) e.frameIndex = idx
                }
            }
            // Görünüm katmanı (en çok 60 ms'de bir).
            val now = System.currentTimeMillis()
            // Presence is throttled to 60 ms. With 50 ms ticks, it usually goes out on every
            // second tick: a tick at 50 ms is skipped and the one at 100 ms sends.
            if (now - lastPresenceAt >= 60) {
                lastPresenceAt = now
                // The text selection's id comes first, then the selected items; empty ids and
                // duplicates are removed.
                val sel = (listOfNotNull(e.selectedText?.id) + e.selection.map { it.id }).filter { it.isNotEmpty() }.distinct()
                val frame = e.project.frames.getOrNull(e.frameIndex)?.id
                val layer = e.project.layers.getOrNull(e.layerIndex)?.id
                core.setPresence(CollabPresence(cursorX, cursorY, frame, sel, layer))
            }
            e.refreshUndoFlags()
        }
        // The core is flushed on every tick, even without an editor, so queued outgoing messages
        // still leave.
        core.flush()
    }

    /**
     * Equality is compared key by key over the union of keys, so a key missing on one side
     * compares against null.
     */
    private fun sameDoc(a: JSONObject, b: JSONObject): Boolean {
        // Bu alanlar karşılaştırmaya katılmaz.
        val transient = setOf("updatedAt", "app")
        // Keys such as updatedAt and app would differ after every save, so they are left out;
        // otherwise every load would count as a change.
        val keys = (a.keySet() + b.keySet()) - transient
        return keys.all { Ops.same(a.opt(it), b.opt(it)) }
    }

    /** Yerel düzenlemeyi temel belgeyle farkına göre sunucuya gönderir ve temeli ilerletir. */
    private fun pushLocal(e: EditorState) {
        // Nothing changed since the last diff when both the edit tick and the undo counter are
        // unchanged.
        if (e.tick == lastTick && e.undoPushes == lastPushes) return
        val view = core.view ?: return
        // Without a base, as before the first load, there is nothing to diff against.
        val b = base ?: return
        // Yeni geri alma adımı başladıysa önceki gönderimle birleştirilmez.
        val newStep = e.undoPushes != lastPushes
        // lastTick advances even if the diff below fails, so that failed tick is not retried by
        // itself.
        lastTick = e.tick
        Ids.ensure(e.project)
        val offers = HashSet<String>()
        val cur = toShared(Json.toJson(e.project), offers)
        val ops = runCatching {
            // The base and the view keys are passed as copies, so the diff cannot change the
            // stored base or the core's key map.
            OpsDiff.diff(OpsDoc(DocKind.PROJECT, JSONObject(b.toString()), HashMap(view.keys)), cur)
        }.onFailure { System.err.println("Jointo: ortak çalışma farkı: $it") }.getOrNull() ?: return
        lastPushes = e.undoPushes
        // An empty op list means the project matches base, and there is nothing to send.
        if (ops.length() == 0) return

        // Yerel önden kontrol: reddedilirse sunucudaki belge yeniden yüklenir.
        val rej = core.localCheck(ops)
        // A rejected edit shows the notice, with "rejected_" added when missing so notice() can
        // map it, and force-reloads the core's document over the local change.
        if (rej != null) { notice(if (rej.startsWith("rejected_")) rej else "rejected_$rej"); loadIntoEditor(e, force = true); return }

        val res = core.submit(ops, "", mergeUndo = mergeOk && !newStep)
        mergeOk = res != null
        // The base moves to what was just sent, so the next diff contains only newer edits.
        base = cur
        // Only assets not offered before are announced; the rest are dropped from this batch.
        offers -= offered
        if (offers.isNotEmpty()) { offered += offers; core.offer(offers) }
    }

    /** Sunucudaki paylaşımlı belgeyi düzenleyiciye yükler; [force] yoksa değişmediyse atlar. */
    private fun loadIntoEditor(e: EditorState, force: Boolean = false) {
        val view = core.view ?: return
        // Rölantide hiç dokunma: ancak gerçekten bir şey değiştiyse yükle.
        val b = base
        // When not forced and the view equals base, the editor keeps its state; the version is
        // still recorded, so the comparison is not repeated every tick.
        if (!force && b != null && sameDoc(view.json, b)) { lastLoaded = core.version; return }
        val local = toLocal(JSONObject(view.json.toString()))
        e.loadRemoteJson(local.toString())
        // Temel, yüklenen projeden paylaşımlı biçimde yeniden kurulur (fark aynı biçimde çıksın).
        Ids.ensure(e.project)
        base = toShared(Json.toJson(e.project))
        // Counters are synced after loading, so the load itself is never pushed back as a local
        // edit.
        lastTick = e.tick
        lastPushes = e.undoPushes
        lastLoaded = core.version
        // The next local edit starts a fresh undo entry instead of merging across a remote load.
        mergeOk = false
    }

    // ===================================================================
    // GERİ AL / YİNELE
    // ===================================================================

    override val canUndo get() = core.canUndo
    override val canRedo get() = core.canRedo

    override fun undo() {
        // Pending local changes are submitted first, so undo acts on the latest state instead of
        // dropping it.
        editor?.let { pushLocal(it) }          // bekleyen değişikliği de kayda al
        // The editor reloads only when the core reports that an undo happened.
        if (core.undo()) editor?.let { loadIntoEditor(it) }
    }

    override fun redo() {
        // Same order as undo: push first, then reload only on success.
        editor?.let { pushLocal(it) }
        if (core.redo()) editor?.let { loadIntoEditor(it) }
    }

    // ===================================================================
    // VARLIK YOLLARI
    // ===================================================================

    /** Yerel dosya yollarını `asset:ad` biçimine çevirir. [fresh] verilirse, oturum
     *  önbelleği dışındaki dosyaların adları ona eklenir. */
    fun toShared(o: JSONObject, fresh: MutableSet<String>? = null): JSONObject {
        // Rewrites the object in place and returns the same instance.
        Backup.rewritePaths(o) { p ->
            if (p.startsWith("asset:")) return@rewritePaths p
            val f = File(p)
            // Paths the asset cache cannot name are left unchanged.
            val nm = runCatching { assets.nameOf(f) }.getOrNull() ?: return@rewritePaths p
            // Önbellekte olmayan dosya başkalarına sunulmak üzere işaretlenir.
            if (f.parentFile?.canonicalPath != assets.dir.canonicalPath) fresh?.add(nm)
            "asset:$nm"
        }
        return o
    }

    /** `asset:ad` başvurularını yerel dosya yoluna çevirir; önbellekte yoksa ister. */
    fun toLocal(o: JSONObject): JSONObject {
        // Like toShared, this mutates its argument; callers pass copies.
        Backup.rewritePaths(o) { p ->
            if (!p.startsWith("asset:")) return@rewritePaths p
            val nm = p.removePrefix("asset:")
            // Names that fail validation stay as `asset:` text instead of being turned into a
            // path.
            if (!CollabAssets.valid(nm)) return@rewritePaths p
            // A missing asset is requested from the core, and the path it will be cached at is
            // used now; assetArrived then redraws the editor.
            assets.file(nm)?.absolutePath ?: run {
                core.need(nm); assets.cachePath(nm).absolutePath
            }
        }
        return o
    }

    // ===================================================================
    // OTURUM KAPATMA / KOPYA
    // ===================================================================

    /** Bağlantıyı düşürür; ev sahibiyse uzak odayı sunucudan da kapatır. Düzenleyici kalır. */
    fun end() {
        // The ended flag makes repeat calls, such as from unbind after end, do nothing.
        if (ended) return
        ended = true
        stopTimer()
        // The editor's undo goes back to local handling, while the editor itself stays open.
        editor?.undoDelegate = null
        core.end()
        lan?.close(); lan = null
        responder?.close(); responder = null
        // Only a host with a relay room asks the server to close it, on a daemon thread; failures
        // are ignored.
        if (isHost && remote) thread(name = "jointo-collab-close", isDaemon = true) {
            runCatching { api.closeRoom(code) }   // ağ işi arka planda; EDT bekletilmez
        }
        // The global session is cleared only if it still points here, so a newer session is not
        // removed.
        if (Collab.session === this) Collab.session = null
    }

    private fun stopTimer() { timer?.stop(); timer = null }

    /** Çalışmanın oturumdan bağımsız bir kopyasını projelere kaydeder. */
    fun saveCopy(): Project? {
        val e = editor
        // The bound editor's project is preferred; without one, the core's view is converted to
        // local paths. Returns null when neither exists.
        val src = e?.project?.let { Json.toJson(it) } ?: core.view?.json?.let { toLocal(JSONObject(it.toString())) }
            ?: return null
        // The copy gets a new random id and a name suffix, so it is saved as a separate project.
        val copy = JSONObject(src.toString()).put("id", UUID.randomUUID().toString())
            .put("name", (src.optString("name").ifBlank { "Jointo" }) + " " + tr("(ortak)"))
        val proj = Json.fromJson(copy)
        Collab.store.save(proj)
        return proj
    }

    // ===================================================================
    // KAPI KONTROLÜ (ev sahibi)
    // ===================================================================

    fun setRole(uid: String, role: String) = core.setRole(uid, role)
    fun setAssign(uid: String, a: CollabAssign?) = core.setAssign(uid, a)
    /**
     * Each parameter defaults to the current value, so callers can change one flag and keep the
     * others.
     */
    fun setClass(on: Boolean = cls.on, locked: Boolean = cls.locked, follow: Boolean = cls.follow) =
        core.setClass(on, locked, follow)
    fun kick(uid: String) = core.kick(uid)
    fun admit(uid: String) = core.admit(uid)
    fun deny(uid: String) = core.deny(uid)
    fun admitAll() = core.admitAll()

    fun requireJoinApproval(on: Boolean) {
        // Only the host can change approval; turning it off also admits everyone still waiting.
        if (!isHost) return
        approveJoins = on
        core.requireApproval = on
        if (!on) core.admitAll()
    }

    /** Şablonu paylaşımlı biçimde odaya gönderir. */
    fun sendTemplate(p: Project, only: String? = null) {
        // Ids are ensured before serialising, so the recipients receive stable element ids.
        Ids.ensure(p)
        core.sendTemplate(p.name, toShared(Json.toJson(p)), only)
    }

    // ===================================================================
    // DAVET BAĞLANTISI
    // ===================================================================

    /** Davet adresi: `jointo://collab?c=482931`, varsa LAN adresleri, portu ve uzak bayrağıyla. */
    val inviteUrl: String
        get() = buildString {
            append("jointo://collab?c=").append(code)
            if (lanHosts.isNotEmpty() && lanPort > 0)
                append("&h=").append(lanHosts.joinToString(",")).append("&p=").append(lanPort)
            if (remote) append("&r=1")
        }

    // ===================================================================
    // BAŞLATMA ÇATALLARI
    // ===================================================================

    companion object {
        /** Odayı aç ve [editor]'ü bağla. [mode] hangi yolların açılacağını belirler;
         *  internet yolu için hesaba giriş gerekir. */
        fun host(
            editor: EditorState, mode: CollabMode, classMode: Boolean,
            nick: String,
            api: CollabApi = CollabApi.default,
        ): Result<CollabSession> = runCatching {
            // A non-blank nick is stored as the saved identity nick before the identity is built.
            if (nick.isNotBlank()) CollabIdentity.nick = nick
            val me = CollabIdentity.me(nick)
            var warn: String? = null
            // LAN mode never asks for a ticket. Other modes ask only when signed in, and keep the
            // failure or sign-in text as a warning.
            val ticket = if (mode != CollabMode.LAN) {
                if (Cloud.signedIn) runCatching {
                    api.createRoom(editor.project.name, me.nick)
                }.getOrElse { warn = it.message; null }
                else { warn = tr("İnternet üzerinden davet için hesabına giriş yap."); null }
            } else null
            // REMOTE cannot work without a ticket, so it fails here; AUTO goes on with LAN only
            // and shows the warning.
            if (ticket == null && mode == CollabMode.REMOTE)
                throw CollabApiError(warn ?: tr("Bir şeyler ters gitti. Tekrar dene."), null, 0)

            // JOINTO_COLLAB_CODE (6 hane) yalnızca sunucu odası alınamadıysa kullanılır.
            val code = ticket?.code
                ?: System.getenv("JOINTO_COLLAB_CODE")?.takeIf { it.length == 6 && it.all(Char::isDigit) }
                ?: Collab.randomCode()
            // The code comes from the ticket, else a six-digit JOINTO_COLLAB_CODE, else a random
            // code.
            val s = CollabSession(true, code, me, api)
            s.title = editor.project.name
            s.notice = warn
            // Startup runs on the event thread. A failure there ends the half-started session, and
            // the error is rethrown on the calling thread.
            var started: Throwable? = null
            onEdt {
                try {
                    s.startHost(editor, mode != CollabMode.REMOTE, ticket, classMode)
                } catch (e: Throwable) {
                    started = e
                    runCatching { s.end() }
                }
            }
            // EDT'deki hata çağıran iş parçacığında yeniden fırlatılır.
            started?.let { throw it }
            s
        }

        /** Kodla katıl: önce aynı ağda ara, yoksa internetten bilet al. */
        fun join(
            code0: String,
            nick: String,
            mode: CollabMode,
            api: CollabApi = CollabApi.default,
        ): Result<CollabSession> = runCatching {
            // Non-digits are removed and the rest is cut to six, so "48-29 31x7" becomes 482931;
            // anything shorter is rejected.
            val code = code0.filter(Char::isDigit).take(6)
            if (code.length != 6) throw CollabApiError(tr("Kod 6 haneli olmalı."), null, 0)
            if (nick.isBlank())
                throw CollabApiError(tr("Bir takma ad yaz."), "nickname_required", 422)
            CollabIdentity.nick = nick
            val me = CollabIdentity.me(nick)
            val s = CollabSession(false, code, me, api)
            var lanUrl: URI? = null
            // Unless the mode is REMOTE, same-network discovery is tried first, with the nick
            // URL-encoded into the query.
            if (mode != CollabMode.REMOTE) LanDiscovery.find(code).firstOrNull()?.let {
                lanUrl = URI("ws://${it.host}:${it.port}/ws?code=$code&nick=" +
                    URLEncoder.encode(me.nick, Charsets.UTF_8))
                s.via = "lan"; s.title = it.title
            }
            if (lanUrl == null) {
                // LAN-only mode fails when discovery finds nothing; other modes fall back to a
                // relay ticket.
                if (mode == CollabMode.LAN) throw CollabApiError(
                    tr("Bu kodla aynı ağda oturum bulunamadı."), null, 0)
                val t = api.joinRoom(code, me.nick)
                lanUrl = URI(t.url); s.via = "relay"; s.title = t.title
            }
            s.guestUrl = lanUrl
            // Startup must run on the event thread; invokeAndWait blocks until it is done, so the
            // caller gets a started session.
            if (SwingUtilities.isEventDispatchThread()) s.startGuest()
            else SwingUtilities.invokeAndWait { s.startGuest() }
            s
        }

        /** Verilen adrese doğrudan misafir olarak bağlan. */
        fun joinUrl(url: URI, code: String, nick: String, via: String): CollabSession {
            // Uses the given address and via as they are, with the default API for any relay
            // reconnects.
            val s = CollabSession(false, code, CollabIdentity.me(nick), CollabApi.default)
            s.guestUrl = url; s.via = via
            if (SwingUtilities.isEventDispatchThread()) s.startGuest()
            else SwingUtilities.invokeAndWait { s.startGuest() }
            return s
        }

        private fun onEdt(f: () -> Unit) {
            if (SwingUtilities.isEventDispatchThread()) f()
            else SwingUtilities.invokeAndWait { f() }
        }
    }

    /**
     * Before the core knows this member, the role falls back to "host" on the host and "editor" on
     * a guest.
     */
    val role get() = core.self?.role ?: if (isHost) "host" else "editor"
    /**
     * A guest is restricted when class mode is on and either locked or follow is set, or when the
     * role is viewer.
     */
    val restricted get() = !isHost && (cls.on && (cls.locked || cls.follow) || role == "viewer")
    val myAssign get() = core.self?.assign
}
