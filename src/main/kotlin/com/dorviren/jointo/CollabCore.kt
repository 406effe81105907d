/*
 * Runs one shared-editing session in either the host or the guest role, chosen once by isHost.
 * Channel events come in through listener(tag) and are replayed through post. Events from an
 * outdated channel generation are dropped, and the rest reach message() or binary(). The host
 * applies each guest's operation batch to its own document and queues numbered sequence entries in
 * outSeq. Guests keep the host-confirmed document plus their pending, unacknowledged batches and
 * rebuild an optimistic local view from those. Nothing leaves the core until the caller invokes
 * flush(), which sends the batched operations, presence, roster and asset requests. The caller
 * must call listener() before attach() for the same tag, and a host must call startHost() before
 * guests can receive a snapshot.
 */
package com.dorviren.jointo

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

/** Ortak düzenleme çekirdeği: konuk ve ev sahibi rollerini birleştirir.
 *  Çağıran kanal olaylarını `listener()` ile besler; giden mesajlar `CollabLink` üzerinden gider. */
class CollabCore(
    val isHost: Boolean,
    val me: CollabMe,
    val post: ((() -> Unit) -> Unit),
    val assets: CollabAssets,
    val events: CollabEvents,
    var defaultRole: String = "editor",
) {
    companion object {
        /** Protokol sürümü. */
        const val V = 1
        /**
         * Threshold in characters and UTF-8 bytes at or above which sendVia gzips a message and
         * splits it into binary 'M' parts.
         */
        const val BIG = 200 * 1024
        /**
         * Payload size of each binary part; binary() accepts at most 4096 parts, which is why the
         * reassembly limit is 4096 * CHUNK, that is 768 MiB of decompressed text.
         */
        const val CHUNK = 192 * 1024
        /**
         * The undo stack is trimmed from the oldest end once it grows past this count; redo is not
         * capped.
         */
        const val UNDO_MAX = 200
        /** Bekleyen erişim isteği üst sınırı ve süresi. */
        const val MAX_JOIN_REQUESTS = 5
        /**
         * A join request waits 90 seconds before expireJoins denies it.
         */
        const val JOIN_TIMEOUT_MS = 90_000L

        /**
         * Deep copy made by reserialising the JSON and copying the key map, so operations replayed
         * on the copy leave the source document untouched.
         */
        fun copy(d: OpsDoc) = OpsDoc(d.kind, JSONObject(d.json.toString()), HashMap(d.keys))

        /** Toplu uygulama hata verirse işlemleri tek tek dener; uygulanabilenleri ve
         *  onların ters sıradaki terslerini döner. Hiçbiri uygulanmazsa null. */
        fun tolerant(
            doc: OpsDoc,
            ops: JSONArray,
            validate: ((JSONObject) -> Unit)?,
        ): OpsResult? {
            try {
                // A batch that applies but changes nothing (count 0) is reported as null, the same
                // as a total failure.
                return Ops.apply(doc, ops, false, validate).takeIf { it.count > 0 }
            } catch (e: OpsError) {
                val applied = JSONArray()
                val invs = ArrayList<JSONArray>()
                // Fallback path: the batch is flattened into single operations, and each one is
                // tried alone against the document as it stands after the earlier successes.
                for (op in CollabRules.flatten(ops)) {
                    // A failing operation is skipped, so later operations still get their chance.
                    val r = runCatching { Ops.apply(doc, JSONArray().put(op), false, validate) }
                        .getOrNull() ?: continue
                    for (i in 0 until r.applied.length()) applied.put(r.applied.get(i))
                    invs.add(r.inverse)
                }
                if (applied.length() == 0) return null
                val inverse = JSONArray()
                // Inverses are concatenated newest first, so undo unwinds in reverse order;
                // applied ops a then b give the inverse inv(b), inv(a).
                for (a in invs.asReversed()) for (i in 0 until a.length()) inverse.put(a.get(i))
                return OpsResult(applied, inverse, emptyList())
            }
        }

        fun gzip(s: String): ByteArray {
            val bos = ByteArrayOutputStream()
            // The string is compressed as UTF-8; gunzip decodes with the same charset.
            GZIPOutputStream(bos).use { it.write(s.toByteArray(Charsets.UTF_8)) }
            return bos.toByteArray()
        }

        /**
         * This overload reads the whole stream without any size limit.
         */
        fun gunzip(b: ByteArray): String =
            String(GZIPInputStream(ByteArrayInputStream(b)).use { it.readBytes() }, Charsets.UTF_8)

        /** Açılan veri [max] baytı aşarsa null döner. */
        private fun gunzip(b: ByteArray, max: Long): String? {
            // The bounded variant counts bytes as they are read, so it gives up after buffering at
            // most max bytes plus one 8 KiB read.
            GZIPInputStream(ByteArrayInputStream(b)).use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(8192)
                var total = 0L
                while (true) {
                    val r = input.read(buf)
                    if (r < 0) break
                    total += r
                    // The limit is checked before the chunk is copied to the output.
                    if (total > max) return null
                    out.write(buf, 0, r)
                }
                return String(out.toByteArray(), Charsets.UTF_8)
            }
        }
    }

    // ---- Durum ----
    private var _status = CollabStatus.CONNECTING
    val status get() = _status
    var version = 0L                 // her belge değişikliğinde artar
        private set
    /**
     * Keyed by uid in insertion order; the host fills it from hellos, and a guest replaces it
     * wholesale from roster messages.
     */
    val members = LinkedHashMap<String, CollabMember>()
    /**
     * Cursor state keyed by uid; on a guest it never holds the guest's own uid.
     */
    val presence = LinkedHashMap<String, CollabPresence>()
    var cls = CollabClass()
        private set

    /** Son uygulanan işlem sırası. */
    var seq = 0L
        /**
         * On the host it rises by one per applied batch; on a guest it is taken from the snapshot
         * and then advanced by sequence entries.
         */
        private set
    /**
     * Each entry holds the inverse operations of one edit; undo pops from the end, and the
     * result's inverse is pushed onto redo, and vice versa.
     */
    private val undo = ArrayDeque<UndoEntry>()
    private val redo = ArrayDeque<UndoEntry>()

    /** Giden imleç: aynı durum tekrar postalanmaz. */
    private var myPresence: CollabPresence? = null
    /**
     * The last presence actually sent; flush compares against it with same() so that an unchanged
     * cursor is not sent again.
     */
    private var sentPresence: CollabPresence? = null
    /** Bekleyen varlık duyurusu: sonraki flush'a binecek. */
    private val offers = LinkedHashSet<String>()
    /** Konuk tarafı: sonraki flush'ta istenecek varlık adları. */
    private val needs = LinkedHashSet<String>()
    /** İstenmiş ama henüz gelmemiş adlar: ardışık isteği önlemek için. */
    private val asked = HashSet<String>()

    /** Parçalı büyük mesajların birleştiricisi (kanal|gönderen|kimlik başına). */
    private var bigId = 0
    /**
     * Keyed by tag|sender|id and sized to the announced part count; a slot stays null until that
     * part arrives.
     */
    private val bigIn = HashMap<String, Array<ByteArray?>>()
    /** Varlık parçalarının birleştiricisi (ad başına). */
    private val assetIn = HashMap<String, Array<ByteArray?>>()

    // ---- Ev sahibi durumu ----
    private val links = LinkedHashMap<String, CollabLink>()

    /**
     * One remote peer on one link; uid stays null until completeHello accepts the peer's hello.
     */
    private class Conn(val link: CollabLink, val peer: String, val nick: String) {
        var uid: String? = null
    }

    private val conns = LinkedHashMap<String, Conn>()        // tag|peer -> bağlantı
    private var doc: OpsDoc? = null                          // ev sahibinin asıl belgesi
    /**
     * The highest client id accepted from each uid; hostApply treats ids at or below it as
     * duplicates, and the snapshot reports it as acked.
     */
    private val lastCid = HashMap<String, Long>()            // uid başına istek kimliği
    private val outSeq = JSONArray()                         // bir sonraki flush'a binecek işlem sırası nesneleri
    /** Bu parçayı bekleyen bağlantılar: varlık geldiği anda yalnızca bunlara yollanır. */
    private val wants = HashMap<String, MutableSet<String>>() // ad -> bağlantı anahtarları
    /**
     * Uids are added by kick() and never removed, so their later hellos are refused for the life
     * of this core.
     */
    private val kicked = HashSet<String>()

    /** Açıkken onaylanmamış uid'ler katılım isteği olarak bekletilir. */
    @Volatile
    var requireApproval = false
    /** Onay bekleyen katılım istekleri (uid başına). */
    val joinRequests = LinkedHashMap<String, JoinRequest>()
    /**
     * Uids that completed a hello; they skip the approval queue when they reconnect.
     */
    private val approved = HashSet<String>()
    /**
     * Both dirty flags are consumed by the host's flush, which then broadcasts the roster or the
     * presence map.
     */
    private var rosterDirty = false
    private var presDirty = false

    /** Açıkken varlıklar kuyruğa alınmadan hemen gönderilir. */
    var syncAssets = false

    /** Bekleyen katılım isteği. */
    class JoinRequest(val uid: String, val nick: String, val tag: String, val addr: String?, val at: Long,
                      internal val conn: String, internal val hello: JSONObject)

    // ---- Konuk durumu ----
    private var link: CollabLink? = null
    /**
     * Set by a "wait" message and cleared by "snap"; while set, a kick or close 4012 is reported
     * as "denied".
     */
    private var waitingApproval = false
    private var confirmed: OpsDoc? = null      // ev sahibinin onayladığı belge
    private var local: OpsDoc? = null          // onaylı belge üzerine bekleyen işlemler (iyimser arayüz)
    /**
     * Batches submitted locally that the host has not yet acknowledged through a sequence entry or
     * the snapshot's acked value.
     */
    private val pending = ArrayList<Pend>()
    /**
     * Only grows; a snapshot raises it to acked so that new ids exceed every id the host has
     * already counted.
     */
    private var nextCid = 0L

    /**
     * Kanal kuşağı: yeniden bağlanmada eski kanaldan kalan olaylar yok sayılır.
     * listener() bekleyen kuşağı, attach() canlı kuşağı belirler.
     */
    private var gens = 0
    private val pendingGen = HashMap<String, Int>()
    private val liveGen = HashMap<String, Int>()

    /**
     * The sent flag is reset on channel close and on each snapshot, so flush resends those
     * batches.
     */
    private class Pend(val cid: Long, val ops: JSONArray) {
        var sent = false
    }

    /**
     * The inverse is var so that a merged edit can prepend its own inverse to the top entry.
     */
    private class UndoEntry(var inverse: JSONArray, val label: String)

    // ---- Görünen durum ----
    val canUndo get() = undo.isNotEmpty()
    val canRedo get() = redo.isNotEmpty()
    /**
     * The host edits its authoritative doc directly; a guest sees the confirmed document with its
     * pending batches replayed on top.
     */
    val view: OpsDoc?
        get() = if (isHost) doc else local
    /**
     * Gives an empty string before the first snapshot or startHost.
     */
    fun viewJson(): String = view?.json?.toString() ?: ""
    val ready get() = view != null
    val self get() = members[me.uid]
    val pendingCount get() = pending.size

    // ---- Yaşam döngüsü ----

    fun startHost(json: JSONObject, keys: Map<String, String> = emptyMap(), classMode: Boolean = false) {
        // Throws IllegalStateException when called on a guest core.
        check(isHost)
        doc = OpsDoc(DocKind.PROJECT, json, HashMap(keys))
        cls = CollabClass(classMode)
        // In class mode newly seen uids default to the student role, and the host is listed as
        // teacher.
        if (classMode) defaultRole = "student"
        members[me.uid] = CollabMember(me.uid, me.nick, me.color, if (classMode) "teacher" else "host")
        setStatus(CollabStatus.LIVE)
        // changed() bumps version and signals docChanged, so the UI reads the new document.
        changed()
    }

    /** Kanal olaylarını post üzerinden çekirdeğe aktarır; eski kuşağın olayları atılır. */
    fun listener(tag: String): CollabLinkListener {
        // The counter starts at 1, and pendingGen is locked here and in attach so that a
        // generation number is never handed out twice.
        val g = synchronized(pendingGen) { (++gens).also { pendingGen[tag] = it } }
        // Each callback hops onto post, and each one drops the event unless its generation is the
        // live one for the tag.
        return object : CollabLinkListener {
        override fun onOpen(
            self: String,
            hostOnline: Boolean,
            peers: List<Triple<String, String, String>>
        ) =
            post { if (listenerOk(tag, g)) opened(tag, hostOnline, peers) }

        /**
         * Peer join and leave are tracked only by the host.
         */
        override fun onPeerJoin(peer: String, nick: String, role: String) =
            post { if (listenerOk(tag, g) && isHost) peerJoin(tag, peer, nick) }

        override fun onPeerLeave(peer: String) =
            post { if (listenerOk(tag, g) && isHost) peerLeave(tag, peer) }

        override fun onMessage(from: String, data: JSONObject) =
            post { if (listenerOk(tag, g)) message(tag, from, data) }

        override fun onBinary(from: String, payload: ByteArray) =
            post { if (listenerOk(tag, g)) binary(tag, from, payload) }

        /**
         * The grace period is ignored; a guest only switches to waiting.
         */
        override fun onHostLeft(graceMs: Long) = post {
            if (listenerOk(tag, g) && !isHost) setStatus(CollabStatus.WAITING_HOST)
        }

        /**
         * Re-sending hello makes the host reply with a fresh snapshot.
         */
        override fun onHostBack() = post { if (listenerOk(tag, g) && !isHost) hello() }
        override fun onError(code: String) = post {
            // Only the "host_offline" code is handled, and only by a guest.
            if (listenerOk(tag, g) && code == "host_offline" && !isHost) setStatus(CollabStatus.WAITING_HOST)
        }
        override fun onClosed(code: Int, reason: String) =
            post { if (listenerOk(tag, g)) closed(tag, code, reason) }
    }
    }

    fun attach(l: CollabLink) {
        // Marks the newest listener for this tag as live. Example: listener("a") returns
        // generation 3, a second listener("a") returns 4, and attach then sets liveGen["a"] to 4,
        // so callbacks of generation 3 fail listenerOk. Attaching without any listener stores 0,
        // which no listener ever holds.
        liveGen[l.tag] = synchronized(pendingGen) { pendingGen[l.tag] ?: 0 }
        if (isHost) links[l.tag] = l else link = l
    }

    fun detach(tag: String) {
        // With liveGen cleared, events still queued for this tag fail listenerOk.
        liveGen.remove(tag)
        if (isHost) {
            links.remove(tag)
            // The matching keys are collected into a list first because dropConn removes entries
            // from conns.
            conns.keys.filter { it.startsWith("$tag|") }.forEach { key -> conns[key]?.let { dropConn(key, it) } }
        } else if (link?.tag == tag) link = null
    }

    private fun opened(tag: String, hostOnline: Boolean, peers: List<Triple<String, String, String>>) {
        if (isHost) {
            setStatus(CollabStatus.LIVE)
            val l = links[tag] ?: return
            for ((peer, nick, role) in peers) {
                // The host's own entry is skipped.
                if (role == "host" || peer == "host") continue
                // getOrPut keeps an existing Conn, including a uid it already has.
                val c = conns.getOrPut(connKey(tag, peer)) { Conn(l, peer, nick) }
                // Asking each guest to resync makes it send hello again, which rebinds its uid to
                // this connection.
                toConn(c, JSONObject().put("k", "resync"))
            }
        } else if (hostOnline) hello() else setStatus(CollabStatus.WAITING_HOST)
    }

    private fun closed(tag: String, code: Int, reason: String) {
        // The link is captured before detach or the reset clears it, so linkClosed still receives
        // it.
        val l = if (isHost) links[tag] else link?.takeIf { it.tag == tag }
        if (isHost) {
            detach(tag)
        } else {
            link = null
            pending.forEach { it.sent = false }   // yeniden bağlanınca tekrar gönderilsin
            when (code) {
                // 4010 means the host is gone and 4012 means removal; any other code leads to
                // reconnecting unless the session already ended or this guest was kicked.
                4010 -> { setStatus(CollabStatus.ENDED); events.notice("host_gone") }
                4012 -> { setStatus(CollabStatus.KICKED); events.notice(if (waitingApproval) "denied" else "kicked") }
                else -> if (status != CollabStatus.ENDED && status != CollabStatus.KICKED) setStatus(CollabStatus.RECONNECTING)
            }
        }
        if (l != null) events.linkClosed(l, code, reason)
    }

    // ---- Giden ----

    /** Sınırı aşan mesajlar gzip'lenip 'M' başlıklı parçalı ikili akış olarak gider. */
    private fun sendVia(l: CollabLink, to: String, data: JSONObject) {
        val s = data.toString()
        // The direct send needs both the character count and the UTF-8 size under BIG, and the
        // size must also stay 1024 bytes below the link's maxPayload.
        if (s.length < BIG && s.toByteArray(Charsets.UTF_8).size < minOf(BIG, l.maxPayload - 1024)) {
            l.send(to, data); return
        }
        val z = gzip(s)
        // Ids count up per core; the receiver keys parts by tag, sender and id.
        val id = ++bigId
        // Ceiling division: a 500,000-byte gzip gives (500000 + 196607) / 196608 = 3 parts of
        // 196608, 196608 and 106784 bytes.
        val n = (z.size + CHUNK - 1) / CHUNK
        for (i in 0 until n) {
            val part = z.copyOfRange(i * CHUNK, minOf(z.size, (i + 1) * CHUNK))
            // The 13-byte header is the 'M' tag followed by id, index and count as big-endian
            // ints, which is ByteBuffer's default order.
            val b = ByteBuffer.allocate(13 + part.size)
                .put('M'.code.toByte()).putInt(id).putInt(i).putInt(n).put(part).array()
            l.sendBinary(to, b)
        }
    }

    private fun toConn(c: Conn, data: JSONObject) = sendVia(c.link, c.peer, data)
    private fun broadcast(data: JSONObject) {
        // Without approval each link is sent the message once with recipient "*"; with approval it
        // goes to greeted connections one at a time.
        if (!requireApproval) {
            links.values.forEach { sendVia(it, "*", data) }
        } else {
            // onay modunda yayın yalnız uid'si olan bağlantılara
            conns.values.toList().forEach { c -> if (c.uid != null) toConn(c, data) }
        }
    }

    private fun toHost(data: JSONObject) {
        // With no link the message is silently dropped.
        val l = link ?: return
        sendVia(l, "host", data)
    }

    // ---- Gelen ikili: parça (büyük mesaj) / varlık teslimi ----

    private fun binary(tag: String, from: String, p: ByteArray) {
        if (p.isEmpty()) return
        // In approval mode the host ignores binary data from connections with no uid, including
        // unknown senders.
        if (isHost && requireApproval && conns[connKey(tag, from)]?.uid == null) return
        val bb = ByteBuffer.wrap(p)
        when (bb.get().toInt().toChar()) {
            'A' -> { // varlık teslim parçası: 'A', ad uzunluğu, ad, i, n, bayt
                // The name length is read as an unsigned byte, so 0 to 255.
                val nl = bb.get().toInt() and 0xFF
                // The header is the tag byte, the length byte, the name and two ints, which gives
                // 2 + nl + 8 bytes.
                if (p.size < 2 + nl + 8) return
                val name = String(p, 2, nl, Charsets.US_ASCII)
                bb.position(2 + nl)
                val i = bb.getInt(); val n = bb.getInt()
                // Part counts above 100,000, indexes out of range and invalid names are dropped.
                if (!CollabAssets.valid(name) || n <= 0 || n > 100_000 || i !in 0 until n) return
                if (assets.has(name)) return  // zaten var
                // The buffer is sized by the first part that arrives; a later part announcing a
                // different count is ignored.
                val parts = assetIn.getOrPut(name) { arrayOfNulls(n) }
                if (parts.size != n) return
                // A repeated index overwrites the earlier bytes.
                parts[i] = p.copyOfRange(2 + nl + 8, p.size)
                if (parts.any { it == null }) return
                assetIn.remove(name)
                // The parts are concatenated in index order.
                val all = ByteArrayOutputStream().also { b -> parts.forEach { b.write(it!!) } }.toByteArray()
                if (!assets.store(name, all)) return
                asked.remove(name)
                events.assetArrived(name)
                if (isHost) {  // bekleyen bağlantılara yolla
                    // Peers that asked for this asset before it existed get it now, and the
                    // waiting list for the name is cleared.
                    wants.remove(name)?.forEach { key ->
                        conns[key]?.let { c -> sendAsset(c.link, c.peer, name) }
                    }
                }
            }
            'M' -> { // büyük mesaj parçası: 'M', kimlik, i, n, bayt
                if (p.size < 13) return
                val id = bb.getInt(); val i = bb.getInt(); val n = bb.getInt()
                // Part counts are limited to 1 through 4096.
                if (n <= 0 || n > 4096 || i !in 0 until n) return
                val key = "$tag|$from|$id"
                // Starting a new id from a sender discards that sender's unfinished messages, so
                // at most one partial message per tag and sender is buffered.
                val parts = bigIn[key] ?: arrayOfNulls<ByteArray>(n).also {
                    // aynı göndericinin yarım kalmış eski mesajları atılır
                    bigIn.keys.removeAll { k -> k.startsWith("$tag|$from|") }
                    bigIn[key] = it
                }
                if (parts.size != n) return
                parts[i] = p.copyOfRange(13, p.size)
                if (parts.any { it == null }) return
                bigIn.remove(key)
                val all = ByteArrayOutputStream().also { b -> parts.forEach { b.write(it!!) } }.toByteArray()
                // Bad gzip data, output over the size limit, or invalid JSON drops the whole
                // message without notice.
                val o = runCatching { gunzip(all, 4096L * CHUNK) }.getOrNull()?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return
                // A reassembled message is handled exactly like a text message.
                message(tag, from, o)
            }
        }
    }

    private fun message(tag: String, from: String, d: JSONObject) {
        if (isHost) hostMessage(tag, from, d) else guestMessage(d)
    }

    // ---- Ev sahibi: peer yaşam döngüsü ----

    private fun peerJoin(tag: String, peer: String, nick: String) {
        val s = "$tag|$peer"
        val link = links[tag] ?: return
        // A repeated join replaces the Conn, so any uid it had is lost until the next hello.
        conns[s] = Conn(link, peer, nick)
    }

    private fun peerLeave(tag: String, peer: String) {
        val k = "$tag|$peer"
        conns[k]?.let { dropConn(k, it) }
    }

    private fun dropConn(k: String, c: Conn) {
        conns.remove(k)
        // Join requests waiting on this connection are removed.
        if (joinRequests.values.removeAll { it.conn == k }) events.joinRequestsChanged()
        // The connection is also taken off every asset waiting list.
        wants.values.forEach { it.remove(k) }

        val uid = c.uid ?: return
        // aynı uid'nin başka bağlantısı kalmadıysa çevrimdışı say
        val none = conns.values.none { it.uid == uid }
        // The member is marked offline only when this was the uid's last connection; the member
        // entry itself remains.
        if (none) {
            members[uid]?.online = false
            presence.remove(uid)
            presDirty = true; rosterDirty = true
            events.rosterChanged()
            events.presenceChanged()
        }
    }

    private fun connKey(tag: String, peer: String) = "$tag|$peer"

    // ---- Ev sahibi: mesaj işleme ----

    private fun hostMessage(tag: String, from: String, d: JSONObject) {
        val k = connKey(tag, from)
        // A message from an unregistered peer creates a Conn on the fly, using the nick carried in
        // the message.
        val c = conns[k] ?: run {
            val link = links[tag] ?: return
            Conn(link, from, d.optString("nick")).also { conns[k] = it }
        }
        when (d.optString("k")) {
            "hello" -> {
                val uid = d.optString("uid")
                // The uid must be 4 to 40 characters from letters, digits, underscore and hyphen;
                // otherwise the hello is ignored.
                if (!Regex("^[A-Za-z0-9_-]{4,40}$").matches(uid)) return
                if (kicked.contains(uid)) { toConn(c, JSONObject().put("k", "kicked")); c.link.kick(c.peer); return }
                // A uid that is not yet approved is queued, and its Conn keeps a null uid until
                // admit.
                if (requireApproval && uid !in approved) {
                    queueJoin(k, c, uid, d); return
                }
                completeHello(c, uid, d)
            }
            "ops" -> {
                // Operations from a peer without a uid are not applied; the peer is asked to
                // resync, which makes it send hello.
                val uid = c.uid ?: run { toConn(c, JSONObject().put("k", "resync")); return }
                val items = d.optJSONArray("items")
                // Items are applied in array order, each one under its own client id.
                if (items != null) for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    hostApply(uid, item.optLong("c"), item.optJSONArray("ops") ?: JSONArray())
                }
                d.optJSONObject("pres")?.let {
                    // A guest's cursor is stored and marked dirty so the next flush rebroadcasts
                    // the presence map.
                    presence[uid] = CollabPresence.from(it)
                    presDirty = true
                    events.presenceChanged()
                }
                // konuğun sahip olup bizde olmayan varlıkları iste
                d.optJSONArray("have")?.let { a ->
                    val miss = (0 until a.length()).map(a::optString)
                        .filter { CollabAssets.valid(it) && !assets.has(it) && it !in asked }
                    if (miss.isNotEmpty()) {
                        // The names go into asked right away, so later have lists and need() calls
                        // do not request them again.
                        asked.addAll(miss)
                        toConn(c, JSONObject().put("k", "need").put("h", JSONArray(miss)))
                    }
                }
                // istenen varlık varsa hemen, yoksa geldiğinde yollanır
                d.optJSONArray("need")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val n = arr.optString(i)
                        if (!CollabAssets.valid(n)) continue
                        // A missing asset records this connection in wants; binary() forwards the
                        // asset when it arrives.
                        if (assets.has(n)) sendAsset(c.link, c.peer, n)
                        else wants.getOrPut(n) { HashSet() }.add(k)
                    }
                }
            }
        }
    }

    private fun completeHello(c: Conn, uid: String, d: JSONObject) {
        // The uid is bound to the connection, and approving it means later hellos bypass the join
        // queue.
        c.uid = uid
        approved.add(uid)
        // Only a first-time uid gets defaultRole; a returning member keeps its role and
        // assignment.
        val member = members.getOrPut(uid) { CollabMember(uid, "", 0, defaultRole) }
        // The nick is trimmed and capped at 40 characters, and falls back to the transport nick,
        // then to "?".
        val s = d.optString("nick").trim().take(40)
        member.nick = if (s.isEmpty()) c.nick.ifEmpty { "?" } else s
        // The existing color stays when the hello carries none.
        member.color = d.optInt("color", member.color)
        member.online = true
        // Before startHost there is no document, so no snapshot is sent.
        val dd = doc ?: return
        toConn(
            c,
            JSONObject()
                .put("k", "snap").put("v", V).put("seq", seq).put("doc", dd.json)
                .put("keys", JSONObject(dd.keys))
                .put("acked", lastCid[uid] ?: 0L)
                .put("roster", rosterJson())
                .put("pres", presenceJson())
        )
        // Marking the roster dirty makes the next flush tell every other guest about this member.
        rosterDirty = true
        events.rosterChanged()
    }


    // ---- Ev sahibi: katılım onayı ----

    private fun queueJoin(k: String, c: Conn, uid: String, d: JSONObject) {
        // A new uid is turned away once five requests are queued; a uid already queued just
        // replaces its entry and its timestamp.
        if (uid !in joinRequests && joinRequests.size >= MAX_JOIN_REQUESTS) {
            turnAway(k, c, "denied"); return
        }
        val s = d.optString("nick").trim().take(40)
        joinRequests[uid] = JoinRequest(
            uid, s.ifEmpty { c.nick.ifEmpty { "?" } }, c.link.tag, c.link.remoteAddress(c.peer),
            System.currentTimeMillis(), k, d
        )
        // "wait" tells the guest it is queued; guestMessage then sets waitingApproval.
        toConn(c, JSONObject().put("k", "wait"))
        events.joinRequestsChanged()
    }

    private fun turnAway(k: String, c: Conn, why: String) {
        // The reason is sent before the kick so the guest can report it.
        toConn(c, JSONObject().put("k", "kicked").put("why", why))
        c.link.kick(c.peer)
        dropConn(k, c)
    }

    /** Konuk işlemini sıraya koyar: tekrar gelen kimlik "dup", kurala aykırı veya geçersiz olan "rej" olarak işaretlenir. */
    private fun hostApply(uid: String, cid: Long, ops: JSONArray) {
        // Without a document nothing is applied or queued.
        val dd = doc ?: return
        val entry = JSONObject().put("u", uid).put("c", cid)
        // Duplicate check: if the last accepted id is 7, resends of 6 or 7 get an empty "dup"
        // entry and 8 proceeds.
        if (cid <= (lastCid[uid] ?: 0L)) {
            // A rejected or duplicate entry carries the current seq and no ops, so guests do not
            // advance but can still clear their pending batches.
            outSeq.put(entry.put("s", seq).put("ops", JSONArray()).put("dup", true)); return
        }
        // The id is recorded before the rule check, so a rejected batch that is resent counts as a
        // duplicate.
        lastCid[uid] = cid
        // A guest that says hello with the host's own uid shares the host's entry; its ops are
        // checked with the role a new guest gets, not with the host's.
        val m = members[uid]?.let { if (uid == me.uid) CollabMember(uid, it.nick, it.color, defaultRole) else it }
        // The member may be null for an unknown uid; CollabRules decides what that means.
        val why = CollabRules.check(dd, ops, m, cls)
        if (why != null) {
            outSeq.put(entry.put("s", seq).put("ops", JSONArray()).put("rej", why)); return
        }
        // Partial application: the operations that apply are kept, and only the applied list is
        // broadcast.
        val res = tolerant(dd, ops, Ops.validateProject)
        if (res == null) { outSeq.put(entry.put("s", seq).put("ops", JSONArray()).put("rej", "invalid")); return }
        // seq rises only when at least one operation was applied.
        seq++
        outSeq.put(entry.put("s", seq).put("ops", res.applied))
        changed()
    }

    // ---- Yardımcılar ----

    private fun rosterJson(): JSONObject {
        // The roster message bundles every member with the class settings.
        val a = JSONArray(); members.values.forEach { a.put(it.toJson()) }
        return JSONObject().put("members", a).put("cls", cls.toJson())
    }

    private fun presenceJson(): JSONObject {
        val o = JSONObject(); presence.forEach { (u, p) -> o.put(u, p.toJson()) }; return o
    }

    /** [syncAssets] açıkken hemen, değilse kuyrukla gönderilir. */
    private fun sendAsset(l: CollabLink, to: String, name: String) {
        // Nothing is sent when no file exists for the name.
        val f = assets.file(name) ?: return
        if (syncAssets) AssetSender.sendNow(l, to, name, f)
        else AssetSender.enqueue(l, to, name, f, if (isHost) 8L shl 20 else 800 * 1024L)
    }

    // ---- Ev sahibi: üye yönetimi ----

    fun setRole(uid: String, role: String) {
        // The host's own role cannot be changed through this call.
        if (!isHost || uid == me.uid) return
        members[uid]?.let { it.role = role; rosterDirty = true; events.rosterChanged() }
    }

    fun setAssign(uid: String, a: CollabAssign?) {
        if (!isHost) return
        members[uid]?.let { it.assign = a; rosterDirty = true; events.rosterChanged() }
    }

    /**
     * Omitted arguments keep their current values; turning class mode off leaves the host's
     * teacher role in place.
     */
    fun setClass(on: Boolean = cls.on, locked: Boolean = cls.locked, follow: Boolean = cls.follow) {
        if (!isHost) return
        cls = CollabClass(on, locked, follow)
        if (on) members[me.uid]?.role = "teacher"
        rosterDirty = true; events.rosterChanged()
    }

    fun kick(uid: String) {
        if (!isHost) return
        kicked.add(uid)
        // The list copy is needed because dropConn removes entries from conns during the loop.
        conns.entries.toList().forEach { (k, c) ->
            if (c.uid == uid) { toConn(c, JSONObject().put("k", "kicked")); c.link.kick(c.peer); dropConn(k, c) }
        }
        // The member entry is removed completely, unlike a normal disconnect.
        members.remove(uid); presence.remove(uid)
        rosterDirty = true; events.rosterChanged(); events.presenceChanged()
    }

    fun admit(uid: String) {
        if (!isHost) return
        val r = joinRequests.remove(uid) ?: return
        events.joinRequestsChanged()
        // If the connection has already closed, only the request is removed.
        conns[r.conn]?.let { completeHello(it, uid, r.hello) }
    }

    fun admitAll() {
        // The keys are copied because admit removes entries from joinRequests.
        for (uid in joinRequests.keys.toList()) admit(uid)
    }

    fun deny(uid: String) {
        if (!isHost) return
        val r = joinRequests.remove(uid) ?: return
        events.joinRequestsChanged()
        conns[r.conn]?.let { turnAway(r.conn, it, "denied") }
    }

    /** Süresi dolmuş katılım isteklerini reddeder. */
    fun expireJoins(now: Long = System.currentTimeMillis(), maxAgeMs: Long = JOIN_TIMEOUT_MS) {
        if (!isHost) return
        // A request is denied once its age reaches maxAgeMs.
        for (r in joinRequests.values.toList()) if (now - r.at >= maxAgeMs) deny(r.uid)
    }

    /** Şablonu [only] verilmişse yalnız ona, değilse öğrenci ve editörlere yollar. */
    fun sendTemplate(name: String, json: JSONObject, only: String? = null) {
        if (!isHost) return
        val msg = JSONObject().put("k", "tpl").put("name", name).put("doc", json)
        conns.values.forEach { c ->
            val uid = c.uid ?: return@forEach
            val role = members[uid]?.role
            // With only set, just that uid's connections receive it; otherwise only students and
            // editors do, since && binds before ||.
            if (only != null && uid != only || only == null && role != "student" && role != "editor") return@forEach
            toConn(c, msg)
        }
    }

    fun end() {
        if (isHost) {
            // Flushing first makes the final edits arrive before "bye" or the close.
            flush()  // bekleyen işlemleri/imleci gönder
            broadcast(JSONObject().put("k", "bye"))
            links.values.toList().forEach { runCatching { it.close() } }; links.clear()
        } else {
            flush()
            link?.let { runCatching { it.close() } }; link = null
        }
        setStatus(CollabStatus.ENDED)
    }

    // ---- Giden: konuk ----

    fun hello() {
        if (isHost) return
        setStatus(CollabStatus.CONNECTING)
        // The hello carries the protocol version V and the guest's uid, nick and color.
        toHost(JSONObject().put("k", "hello").put("v", V).put("uid", me.uid).put("nick", me.nick).put("color", me.color))
    }

    // ---- Gelen: konuk ----

    private fun guestMessage(d: JSONObject) {
        when (d.optString("k")) {
            "snap" -> {
                waitingApproval = false
                val keys = HashMap<String, String>()
                // Each key must hold a string value; getString throws otherwise.
                d.optJSONObject("keys")?.let { k -> k.keys().forEach { key -> keys[key] = k.getString(key) } }
                // The snapshot replaces the confirmed document outright.
                confirmed = OpsDoc(DocKind.PROJECT, d.getJSONObject("doc"), keys)
                seq = d.optLong("seq")
                val acked = d.optLong("acked")
                // Batches the host already counted are dropped, and the rest are marked unsent so
                // the next flush resends them.
                pending.removeAll { it.cid <= acked }
                pending.forEach { it.sent = false }
                if (nextCid < acked) nextCid = acked
                // The host's roster and presence replace the guest's copies before the local view
                // is rebuilt.
                roster(d.optJSONObject("roster"))
                d.optJSONObject("pres")?.let { pres(it) }
                rebuild()
                setStatus(CollabStatus.LIVE)
            }
            "seq" -> {
                d.optJSONArray("list")?.let { seqList(it) }
                d.optJSONObject("pres")?.let { pres(it) }
            }
            "roster" -> roster(d)
            "need" -> d.optJSONArray("h")?.let { a ->
                val l = link
                if (l != null) {
                    // The guest sends each requested asset that it has and skips the rest.
                    for (i in 0 until a.length()) if (assets.has(a.optString(i))) sendAsset(l, "host", a.optString(i))
                }
            }
            "tpl" -> d.optJSONObject("doc")?.let { events.template(d.optString("name"), it) }
            "bye" -> {
                setStatus(CollabStatus.ENDED); events.notice("host_ended")
                // After "bye" the link is closed and cleared, so later flushes send nothing.
                link?.let { runCatching { it.close() } }; link = null
            }
            "kicked" -> { val denied = waitingApproval || d.optString("why") == "denied"
                setStatus(CollabStatus.KICKED); events.notice(if (denied) "denied" else "kicked") }
            "resync" -> hello()
            "wait" -> { waitingApproval = true; events.notice("waiting_approval") }
        }
    }

    private fun roster(o: JSONObject?) {
        if (o == null) return
        // The member map is replaced wholesale, so members missing from the message disappear.
        members.clear()
        o.optJSONArray("members")?.let { a ->
            for (i in 0 until a.length()) {
                val m = a.optJSONObject(i) ?: continue
                CollabMember.from(m).let { members[it.uid] = it }
            }
        }
        cls = CollabClass.from(o.optJSONObject("cls"))
        events.rosterChanged()
    }

    private fun pres(o: JSONObject) {
        presence.clear()
        // The guest's own uid is skipped, so its cursor is never drawn as a remote one.
        o.keys().forEach { u -> if (u != me.uid) o.optJSONObject(u)?.let { presence[u] = CollabPresence.from(it) } }
        events.presenceChanged()
    }

    private fun seqList(list: JSONArray) {
        val c = confirmed ?: return
        var desync = false
        for (i in 0 until list.length()) {
            val e = list.optJSONObject(i) ?: continue
            val s = e.optLong("s")
            val ops = e.optJSONArray("ops") ?: JSONArray()
            val rej = e.optString("rej", "")
            // Only entries with ops and with s greater than the current seq change the document.
            // Example: at seq 10 an entry with s 10 is skipped and one with s 11 is applied, so
            // entries replayed after a snapshot do no harm.
            if (rej.isEmpty() && !e.optBoolean("dup") && ops.length() > 0 && s > seq) {
                try {
                    Ops.apply(c, ops)
                } catch (ex: OpsError) {
                    // On failure the loop stops and the guest asks for a fresh snapshot; its
                    // pending batches are kept.
                    System.err.println("Jointo: ortak çalışma eşitsizliği: ${ex.message}"); desync = true; break
                }
                seq = s
            }
            if (e.optString("u") == me.uid) {
                val cid = e.optLong("c")
                // Own entries clear pending batches up to that id, whether they were applied,
                // rejected or duplicate.
                pending.removeAll { it.cid <= cid }
                // "invalid" rejections are dropped without notice; rule rejections become notices
                // such as "rejected_role".
                if (rej.isNotEmpty() && rej != "invalid") events.notice("rejected_$rej")
            }
        }
        if (desync) { hello(); return }   // temiz kopya iste
        rebuild()
    }

    private fun rebuild() {
        // The local view is recomputed from scratch: the confirmed document is copied and each
        // pending batch replayed tolerantly, so a batch that no longer applies is skipped.
        val c = confirmed ?: return
        val l = copy(c)
        for (p in pending) tolerant(l, p.ops, null)
        local = l
        changed()
    }

    // ---- Düzenleme ----

    /**
     * İşlemleri görünüme hemen uygular (iyimser arayüz); boş veya uygulanamazsa null döner.
     * @param mergeUndo tersi son geri alma girdisine eklenir */
    fun submit(ops: JSONArray, label: String = "", undoable: Boolean = true, mergeUndo: Boolean = false): OpsResult? {
        val v = view ?: return null
        if (ops.length() == 0) return null
        // Only the host validates against the project validator; on a guest the host's check
        // decides.
        val res = (if (isHost) tolerant(v, ops, Ops.validateProject) else tolerant(v, ops, null))
            ?: return null
        if (isHost) {
            seq++
            outSeq.put(JSONObject().put("s", seq).put("u", me.uid).put("c", 0).put("ops", res.applied))
        } else {
            // A guest's batch waits in pending under a new client id until the host acknowledges
            // it.
            pending.add(Pend(++nextCid, res.applied))
        }
        if (undoable) {
            val top = undo.lastOrNull()
            // Merge: the new inverse is placed before the old one, so one undo reverts the newest
            // edit first.
            if (mergeUndo && top != null) {
                val inv = JSONArray()
                for (i in 0 until res.inverse.length()) inv.put(res.inverse.get(i))
                for (i in 0 until top.inverse.length()) inv.put(top.inverse.get(i))
                top.inverse = inv
            } else {
                undo.addLast(UndoEntry(res.inverse, label))
                while (undo.size > UNDO_MAX) undo.removeFirst()
            }
            // Any new undoable edit empties the redo stack.
            redo.clear()
        }
        changed()
        return res
    }

    fun localCheck(ops: JSONArray): String? {
        // The host is never blocked locally; a guest without a view is refused with "role".
        if (isHost) return null
        val v = view ?: return "role"
        return CollabRules.check(v, ops, self, cls)
    }

    fun undo() = step(undo, redo)
    fun redo() = step(redo, undo)

    private fun step(from: ArrayDeque<UndoEntry>, to: ArrayDeque<UndoEntry>): Boolean {
        val v = view ?: return false
        while (true) {
            // Entries are popped until one applies; an empty stack returns false.
            val e = from.removeLastOrNull() ?: return false
            val why = localCheck(e.inverse)
            if (why != null) {
                // A rule refusal keeps the entry on its stack and stops the search.
                from.addLast(e)   // reddedilen adım yığında kalır
                events.notice("rejected_$why")
                return false
            }
            // uygulanamayan adım atlanır, bir öncekine geçilir
            val res = (if (isHost) tolerant(v, e.inverse, Ops.validateProject) else tolerant(v, e.inverse, null))
                ?: continue
            if (isHost) {
                seq++
                outSeq.put(JSONObject().put("s", seq).put("u", me.uid).put("c", 0).put("ops", res.applied))
            } else pending.add(Pend(++nextCid, res.applied))
            // The result's inverse goes onto the opposite stack with the same label.
            to.addLast(UndoEntry(res.inverse, e.label))
            changed()
            return true
        }
    }

    // ---- Giden: her iki rol ----

    fun setPresence(p: CollabPresence?) { myPresence = p }

    fun offer(names: Collection<String>) {
        // Only guests announce assets; names failing CollabAssets.valid are dropped.
        if (!isHost) offers.addAll(names.filter(CollabAssets::valid))
    }

    /** Eksik varlığı sonraki flush'ta ev sahibinden iste. */
    fun need(name: String) {
        // Names already present, already asked for, or invalid are not queued again.
        if (isHost || !CollabAssets.valid(name) || assets.has(name) || name in asked) return
        needs.add(name)
    }

    /** Birikmiş işlemleri, imleci, üye listesini ve varlık isteklerini yollar. */
    fun flush() {
        if (isHost) {
            val pres = myPresence
            // The host's own cursor is written into the shared presence map, so it goes out with
            // the sequence message.
            val presChanged = pres != null && !pres.same(sentPresence)
            if (pres != null && presChanged) { presence[me.uid] = pres; sentPresence = pres }
            val msg = JSONObject().put("k", "seq")
            var any = false
            if (outSeq.length() > 0) {
                // outSeq is copied through its text form because it is emptied right after.
                msg.put("list", JSONArray(outSeq.toString())); any = true
                // Entries are removed from the end until the array is empty.
                while (outSeq.length() > 0) outSeq.remove(outSeq.length() - 1)
            }
            if (presChanged || presDirty) { msg.put("pres", presenceJson()); any = true; presDirty = false }
            if (any) broadcast(msg)
            // The roster goes out as a separate message after the sequence message.
            if (rosterDirty) { rosterDirty = false; broadcast(rosterJson().put("k", "roster")) }
            return
        }
        val l = link ?: return
        // A guest sends nothing until it holds a snapshot and is LIVE, so edits made while waiting
        // simply stay pending.
        if (confirmed == null || status != CollabStatus.LIVE) return
        val msg = JSONObject().put("k", "ops")
        var any = false
        val unsent = pending.filter { !it.sent }
        if (unsent.isNotEmpty()) {
            // base records the seq the guest had seen when it sent these batches.
            msg.put("base", seq)
            val a = JSONArray()
            // Marked sent at once; a close or snapshot clears the flag so they are resent.
            for (p in unsent) { a.put(JSONObject().put("c", p.cid).put("ops", p.ops)); p.sent = true }
            msg.put("items", a); any = true
        }
        myPresence?.let {
            if (!it.same(sentPresence)) { msg.put("pres", it.toJson()); sentPresence = it; any = true }
        }

        if (offers.isNotEmpty()) { msg.put("have", JSONArray(offers.toList())); offers.clear(); any = true }
        if (needs.isNotEmpty()) {
            msg.put("need", JSONArray(needs.toList()))
            // Names sent in need go into asked so need() will not queue them again.
            asked.addAll(needs)
            needs.clear(); any = true
        }

        if (any) sendVia(l, "host", msg)
    }

    // ---- Yardımcılar ----

    private fun setStatus(s: CollabStatus) { if (_status != s) { _status = s; events.status(s) } }
    private fun changed() { version++; events.docChanged() }
    /** Olay kanalın canlı kuşağına mı ait? */
    private fun listenerOk(tag: String, g: Int) = liveGen[tag] == g
}
