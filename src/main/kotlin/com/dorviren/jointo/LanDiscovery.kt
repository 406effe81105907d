package com.dorviren.jointo

import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * Yerel ağda UDP ile cihaz keşfi, sabit port [PORT] = 47821.
 *
 * Yalnız yerel ağ (IPv4 yayın). Signaling sunucusu yok, bulut yok. Kod
 * eşleşmesi sabit-zaman ([LanGuard.codeMatches]); yanlış kodlar
 * [AttemptLimiter]'a bildirilir.
 */
object LanDiscovery {
    /** UDP discovery port. */
    const val PORT = 47821

    private const val MAGIC = "JOINTO"
    private const val VER = 1

    /** Eşleşen bir cihazın duyurusu. */
    class Found(val host: String, val port: Int, val name: String, val title: String)

    /**
     * Answers `find(code)` LAN probes with the pair details
     * (code, ws port, name, title) — only when the probe carries the exact
     * room code: `JOINTO?1 <code>` in,
     * `{"jointo":1,"code":"…","port":N,"name":"…","title":"…"}` out.
     * Wrong codes get no answer and are reported to the [AttemptLimiter].
     */
    class Responder(
        private val code: String,
        private val wsPort: Int,
        private val name: String,
        private val title: String,
        port: Int = PORT,
        /** Records wrong codes and blocks the addresses that sent them. */
        private val guard: AttemptLimiter = AttemptLimiter(),
        /** Probes from the loopback address are neither blocked nor counted as failures. */
        private val exemptLoopback: Boolean = true,
    ) {
        @Volatile private var closed = false
        private val sock = runCatching {
            // Create the socket unbound so reuseAddress takes effect before bind; this lets
            // another process bind the same port too.
            DatagramSocket(null).apply { reuseAddress = true; bind(java.net.InetSocketAddress(port)) }
        }.getOrElse { err: Throwable ->
            System.err.println("Jointo: yerel ağ keşfi dinlenemedi: $err")
            null
        }

        init {
            if (sock != null) {
                Thread({ serve(sock) }, "jointo-lan-discovery").apply { isDaemon = true; start() }
            }
        }

        private fun serve(s: DatagramSocket) {
            val buf = ByteArray(512)
            while (!closed) {
                val pk = DatagramPacket(buf, buf.size)
                // After close() the blocked receive throws and the closed flag ends the thread;
                // any other receive error just waits for the next probe.
                try { s.receive(pk) } catch (_: Throwable) { if (closed) return; continue }
                val q = String(pk.data, 0, pk.length, Charsets.UTF_8).trim()
                // The trailing space is part of the prefix, so the code is everything after the
                // first space.
                if (!q.startsWith("$MAGIC?$VER ")) continue   // not our probe
                val ip = pk.address.hostAddress ?: continue
                val local = exemptLoopback && pk.address.isLoopbackAddress
                // Blocked addresses get no reply and are not counted again.
                if (!local && guard.blocked(ip)) continue
                val given = q.substringAfter(' ').trim()
                if (!LanGuard.codeMatches(given, code)) {
                    // Loopback probes are exempt, so local tests never lock out this machine.
                    if (!local) guard.fail(ip, "udp:$given")
                    continue
                }
                val r = JSONObject()
                    .put("jointo", VER).put("code", code)
                    .put("port", wsPort).put("name", name).put("title", title)
                    .toString().toByteArray(Charsets.UTF_8)
                // Reply to the probe's own address and port; a failed send is dropped silently.
                runCatching { s.send(DatagramPacket(r, r.size, pk.address, pk.port)) }
            }
        }

        /** False when the port couldn't be bound — advertising won't work. */
        val listening: Boolean get() = sock != null
        fun close() { closed = true; runCatching { sock?.close() } }
    }

    /** Hedefler: her arabirimin kendi yayın adresi (`192.168.66.255`…) + tüm ağ + loopback. */
    private fun targets(): List<InetAddress> {
        // The set removes duplicate targets but keeps order: interface broadcasts, then the global
        // broadcast, then loopback.
        val out = LinkedHashSet<InetAddress>()
        runCatching {
            for (ni in NetworkInterface.getNetworkInterfaces()) {
                if (!ni.isUp || ni.isLoopback) continue
                for (ia in ni.interfaceAddresses) {
                    // Only IPv4 has broadcast; the broadcast address is null on point-to-point
                    // links.
                    if (ia.address is java.net.Inet4Address) ia.broadcast?.let { out.add(it) }
                }
            }
        }
        runCatching { out.add(InetAddress.getByName("255.255.255.255")) }
        out.add(InetAddress.getLoopbackAddress())   // aynı bilgisayar
        return out.toList()
    }

    /**
     * Bu kodu yayınlayan ilk yanıt veren cihazı (tek elemanlı liste) döner;
     * hiç yoksa boş liste.
     */
    fun find(code: String, timeoutMs: Int = 800, port: Int = PORT): List<Found> {
        val found = ArrayList<Found>()
        runCatching {
            DatagramSocket().use { s ->
                s.broadcast = true
                val q = "$MAGIC?$VER $code".toByteArray(Charsets.UTF_8)
                for (a in targets()) runCatching { s.send(DatagramPacket(q, q.size, a, port)) }
                val end = System.currentTimeMillis() + timeoutMs
                val buf = ByteArray(1024)
                // Stops at the first match, so the result has at most one element.
                while (found.isEmpty()) {
                    // Remaining wait, e.g. 800 ms timeout with 300 ms gone leaves 500. A zero
                    // soTimeout would block forever, so zero or less ends the loop.
                    val left = (end - System.currentTimeMillis()).toInt()
                    if (left <= 0) break
                    s.soTimeout = left
                    val pk = DatagramPacket(buf, buf.size)
                    if (runCatching { s.receive(pk) }.isFailure) break
                    val o = runCatching { JSONObject(String(pk.data, 0, pk.length, Charsets.UTF_8)) }.getOrNull() ?: continue
                    // optInt gives 0 and optString gives "" when a key is missing, so foreign JSON
                    // fails here.
                    if (o.optInt("jointo") != VER || o.optString("code") != code) continue
                    // The host comes from the reply's sender address, not from the JSON.
                    found.add(Found(pk.address.hostAddress, o.optInt("port"), o.optString("name"), o.optString("title")))
                }
            }
        }
        return found
    }
}
