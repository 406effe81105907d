package com.dorviren.jointo

import java.util.Random
import org.json.JSONObject

/**
 * 메모리 안에서 엔드포인트끼리 메시지를 라우팅하는 허브. 멤버가 [connect]로 붙으면 서로 라우팅한다.
 * 콜백은 (발신 peer, 수신 peer)별 FIFO 큐에 쌓였다가 [pumpOne]/[pumpAll]로 펌핑될 때 발화하며,
 * 비어있지 않은 큐 사이에서 고르는 순서는 주입된 [Random]이 결정한다(같은 시드면 같은 순서).
 */
class MemoryHub(private val rnd: Random = Random(1)) {
    inner class End(val peer: String, val isHost: Boolean, val nick: String) : CollabLink {
        override val tag = "mem"
        lateinit var listener: CollabLinkListener
        var open = false
        override fun send(to: String?, data: JSONObject) {
            // Round-trips through a string so the sender's later edits to data cannot reach
            // receivers, whose callbacks run only at pump time.
            if (!open) return
            val copy = JSONObject(data.toString())
            route(this, to).forEach { d -> enqueue(this, d) { d.listener.onMessage(peer, copy) } }
        }
        override fun sendBinary(to: String?, payload: ByteArray) {
            if (!open) return
            val copy = payload.copyOf()
            route(this, to).forEach { d -> enqueue(this, d) { d.listener.onBinary(peer, copy) } }
        }
        override fun kick(peer: String) { ends[peer]?.let { disconnect(it, 4012, "kicked") } }
        override fun close() { disconnect(this, 1000, "bye") }
    }

    private val ends = LinkedHashMap<String, End>()
    // 펌핑 대상 큐: (발신 peer, 수신 peer) → 대기 중인 콜백 FIFO.
    private val queues = LinkedHashMap<Pair<String, String>, ArrayDeque<() -> Unit>>()
    private var counter = 0

    /**
     * A guest with no open host, or a host targeting a closed, missing or host peer, gets an empty
     * list, so the message is silently dropped.
     */
    private fun route(from: End, to: String?): List<End> {
        // Guest는 호스트에게만, Host는 to 또는 전원에게.
        if (!from.isHost) return ends.values.firstOrNull { it.isHost && it.open }?.let { listOf(it) } ?: emptyList()
        // "*" and null both mean broadcast to every open guest.
        if (to != null && to != "*") return ends[to]?.takeIf { it.open && !it.isHost }?.let { listOf(it) } ?: emptyList()
        return ends.values.filter { !it.isHost && it.open }
    }
    private fun enqueue(from: End, to: End, f: () -> Unit) {
        queues.getOrPut(from.peer to to.peer) { ArrayDeque() }.addLast(f)
    }

    fun connect(isHost: Boolean, nick: String, listener: CollabLinkListener, peer: String? = null): End {
        val id = peer ?: if (isHost) "host" else "P${++counter}"
        val e = End(id, isHost, nick)
        e.listener = listener
        e.open = true
        // 호스트 자신이거나, 지금 온라인인 호스트가 있으면 참이다.
        val hubReady = if (isHost) true else ends.values.any { it.isHost && it.open }
        // 입장하는 본인이 onOpen에서 받는 현재 열린 멤버 명단(본인은 아직 ends에 없다).
        val others = ends.values.filter { it.open }.map { Triple(it.peer, it.nick, if (it.isHost) "host" else "guest") }
        // 콜백은 즉시 호출하지 않고 FIFO 큐를 거쳐 [pumpOne]/[pumpAll] 시점에 발화한다.
        val hadHost = ends.values.any { it.isHost && it.open }
        // An explicit peer that is already in use replaces the earlier entry.
        ends[id] = e
        // 1) 합류 당사자: onOpen(명단 포함).
        enqueue(e, e) { listener.onOpen(id, hubReady, others) }
        // 2) 이미 있던 동료들에게 입장 통보.
        ends.values.filter { it != e && it.open }.forEach { o ->
            enqueue(e, o) { o.listener.onPeerJoin(id, nick, if (isHost) "host" else "guest") }
        }
        // 3) 열린 호스트가 없던 상태에서 호스트가 붙을 때만 Guest들에게 onHostBack.
        if (isHost && !hadHost) {
            ends.values.filter { it != e && it.open }.forEach { o ->
                if (!o.isHost) enqueue(e, o) { o.listener.onHostBack() }
            }
        }
        return e
    }

    fun disconnect(e: End, code: Int, reason: String) {
        // Repeat calls, such as close after kick, do nothing and send no second notice.
        if (!e.open) return
        e.open = false
        // Purging before the leave notices drops undelivered traffic to and from this peer, but
        // the notices queued below still go out.
        queues.keys.filter { it.first == e.peer || it.second == e.peer }.forEach { queues.remove(it) }
        // Called directly, not queued, so it fires before any pending callback.
        e.listener.onClosed(code, reason)
        ends.values.filter { it.open }.forEach { o -> enqueue(e, o) {
            if (e.isHost) o.listener.onHostLeft(60_000) else o.listener.onPeerLeave(e.peer)
        } }
    }

    val idle: Boolean get() = queues.values.all { it.isEmpty() }

    /**
     * 비어있지 않은 큐 중 하나를 [Random]으로 골라 맨 앞 콜백을 실행한다.
     * 대기 중인 콜백이 없으면 false.
     */
    fun pumpOne(): Boolean {
        val runs = queues.values.filter { it.isNotEmpty() }
        if (runs.isEmpty()) return false
        // Queues keep insertion order, so the same seed and the same calls give the same delivery
        // order.
        val run = runs[rnd.nextInt(runs.size)]
        run.removeFirst().invoke()
        return true
    }

    /** 큐가 빌 때까지, 최대 limit회 펌핑한다. */
    fun pumpAll(limit: Int = 1_000_000) {
        var n = 0
        // Runs at most limit callbacks; a limit of 0 runs none.
        while (n++ < limit && pumpOne()) {}
    }
}
