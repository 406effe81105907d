package com.dorviren.jointo

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.json.JSONArray
import org.json.JSONObject

/**
 * Collaboration self-checks for the parts that need no remote peer: WebSocket framing over a
 * loopback socket pair, session codes, the gzip codec and the host core's ops, undo and redo on
 * a local project.
 */
object CollabSelfTest {

    /**
     * [check] runs each case by name; a block returns its summary and fails by throwing
     * (kotlin's check inside the block).
     */
    fun run(outDir: File, check: (name: String, block: () -> String) -> Unit) {
        check("ortak çalışma: WebSocket çerçeveleri (el sıkışma anahtarı, maskeli okuma, parçalı ileti, ping, kapanış)") { frames() }
        check("ortak çalışma: oturum kodu ve gzip kodlayıcı") { codes() }
        check("ortak çalışma: ev sahibi çekirdeği fark → işlem, geri al / yinele (yerel proje)") { hostOps(outDir) }
    }

    // ── WebSocket framing ──

    /** One client frame as a browser sends it: masked with [mask], [fin] set or not. */
    private fun clientFrame(op: Int, payload: ByteArray, fin: Boolean = true,
                            mask: ByteArray = byteArrayOf(0x11, 0x22, 0x33, 0x44)): ByteArray {
        val head = java.io.ByteArrayOutputStream()
        head.write((if (fin) 0x80 else 0) or op)
        val n = payload.size
        when {
            n < 126 -> head.write(0x80 or n)
            else -> { head.write(0x80 or 126); head.write(n ushr 8); head.write(n and 0xFF) }
        }
        head.write(mask)
        head.write(ByteArray(n) { (payload[it].toInt() xor mask[it and 3].toInt()).toByte() })
        return head.toByteArray()
    }

    /** Reads one unmasked server frame from [ins] as (opcode, payload). */
    private fun serverFrame(ins: java.io.InputStream): Pair<Int, ByteArray> {
        val b0 = ins.read(); val b1 = ins.read()
        check(b0 >= 0 && b1 >= 0) { "sunucu çerçevesi gelmedi" }
        check(b1 and 0x80 == 0) { "sunucu çerçevesi maskeli" }
        var len = b1 and 0x7F
        if (len == 126) len = (ins.read() shl 8) or ins.read()
        val p = ByteArray(len)
        var off = 0
        while (off < len) { val r = ins.read(p, off, len - off); check(r > 0) { "çerçeve yarım kaldı" }; off += r }
        return (b0 and 0x0F) to p
    }

    private fun frames(): String {
        // RFC 6455's own sample handshake.
        val acc = WsFrames.accept("dGhlIHNhbXBsZSBub25jZQ==")
        check(acc == "s3pPLMBiTxaQ9kYGzzhZRbK+xOo=") { "Sec-WebSocket-Accept: $acc" }

        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            Socket(InetAddress.getLoopbackAddress(), server.localPort).use { client ->
                client.soTimeout = 5000
                val side = server.accept().apply { soTimeout = 5000 }
                val ws = WsFrames(side)
                val out = client.getOutputStream()
                val ins = client.getInputStream()

                // A masked text message arrives unmasked and whole.
                val hello = "merhaba, ortak çalışma"
                out.write(clientFrame(0x1, hello.toByteArray())); out.flush()
                val m1 = ws.read(1 shl 20) ?: error("ileti okunmadı")
                check(m1.first == 0x1 && String(m1.second) == hello) { "metin: ${m1.first} «${String(m1.second)}»" }

                // A fragmented binary message with a ping between its parts: the ping is answered
                // with a pong carrying the same payload and the parts are joined.
                val big = ByteArray(300) { (it * 7).toByte() }
                out.write(clientFrame(0x2, big.copyOfRange(0, 200), fin = false))
                out.write(clientFrame(0x9, "p1".toByteArray()))
                out.write(clientFrame(0x0, big.copyOfRange(200, 300), fin = true))
                out.flush()
                val m2 = ws.read(1 shl 20) ?: error("parçalı ileti okunmadı")
                check(m2.first == 0x2 && m2.second.contentEquals(big)) { "parçalı ileti: ${m2.first}, ${m2.second.size} bayt" }
                val pong = serverFrame(ins)
                check(pong.first == 0xA && String(pong.second) == "p1") { "ping yanıtı: ${pong.first} ${String(pong.second)}" }

                // A server frame is written unmasked with the right length.
                ws.write(0x1, "tamam".toByteArray())
                val back = serverFrame(ins)
                check(back.first == 0x1 && String(back.second) == "tamam") { "giden çerçeve: ${back.first}" }

                // A message over the limit is refused with close 1009.
                out.write(clientFrame(0x1, ByteArray(100))); out.flush()
                val refused = runCatching { ws.read(50) }
                check(refused.isFailure) { "sınırı aşan ileti kabul edildi" }
                val close = serverFrame(ins)
                val code = ((close.second[0].toInt() and 0xFF) shl 8) or (close.second[1].toInt() and 0xFF)
                check(close.first == 0x8 && code == 1009) { "kapanış: ${close.first} kod $code" }
                side.close()
            }
        }
        return "el sıkışma anahtarı RFC örneğiyle aynı; maskeli metin, parçalı ikili + ping/pong, giden çerçeve, 1009 kapanışı doğru"
    }

    // ── Codes and codec ──

    private fun codes(): String {
        val codes = List(200) { Collab.randomCode() }
        check(codes.all { it.length == 6 && it.all(Char::isDigit) }) { "kod biçimi: ${codes.firstOrNull { it.length != 6 || !it.all(Char::isDigit) }}" }
        // 200 draws from a million codes repeat with a chance of about 2 %; 150 distinct codes is far
        // below what a working generator gives and far above what a constant one gives.
        check(codes.toSet().size > 150) { "kodlar yeterince farklı değil: ${codes.toSet().size}/200" }

        val text = Json.toJson(Templates.create(TemplateKind.BLANK, "ortak", Aspect.SQUARE, 8, -1, null)).toString()
        val z = CollabCore.gzip(text)
        check(z.size < text.toByteArray().size) { "gzip küçültmedi: ${z.size} / ${text.length}" }
        check(CollabCore.gunzip(z) == text) { "gzip gidiş-dönüş farklı" }
        return "200 kod, ${codes.toSet().size} farklı; gzip ${text.toByteArray().size} → ${z.size} bayt, gidiş-dönüş aynı"
    }

    // ── Host core on a local project ──

    /** Shared-form JSON of [p], ids made unique first, as the session sends it. */
    private fun shared(p: Project): JSONObject {
        Ids.ensure(p)
        return Json.toJson(p)
    }

    /** Same document, ignoring the fields the session leaves out of its comparisons. */
    private fun sameDoc(a: JSONObject, b: JSONObject): Boolean {
        val keys = (a.keySet() + b.keySet()) - setOf("updatedAt", "app")
        return keys.all { Ops.same(a.opt(it), b.opt(it)) }
    }

    private fun hostOps(outDir: File): String {
        val p = Templates.create(TemplateKind.BLANK, "ortak-yerel", Aspect.SQUARE, 8, -1, null)
        val original = shared(p)
        val core = CollabCore(
            isHost = true,
            me = CollabMe("selftest-host", "Sınama", 0xFF3366CC.toInt()),
            post = { it() },
            assets = CollabAssets(File(outDir, "collab-assets")),
            events = object : CollabEvents {},
        )
        core.startHost(JSONObject(original.toString()))
        check(core.ready && core.status == CollabStatus.LIVE) { "ev sahibi başlamadı: ${core.status}" }

        // Local edit: rename a layer, add a frame with a hold of 3 and draw a stroke on frame 0.
        val frames0 = p.frames.size
        p.layers[0].name = "Ortak katman"
        p.frames.add(p.newEmptyFrame().also { it.hold = 3 })
        p.frames[0].layers[0].add(Stroke(floatArrayOf(10f, 10f, 120f, 80f, 200f, 40f), 0xFF2244CC.toInt(), 12f))
        val edited = shared(p)
        val view0 = core.view ?: error("görünüm yok")
        val ops = OpsDiff.diff(OpsDoc(DocKind.PROJECT, JSONObject(view0.json.toString()), HashMap(view0.keys)), edited)
        check(ops.length() > 0) { "fark işlem üretmedi" }
        val res = core.submit(ops, "düzenle") ?: error("işlemler uygulanmadı: $ops")
        check(sameDoc(core.view!!.json, edited)) { "uygulanan belge düzenlenen projeyle aynı değil" }
        check(core.canUndo && !core.canRedo) { "geri al yığını: ${core.canUndo}/${core.canRedo}" }

        // The host's result must still read as a project with the edit in it.
        val back = Json.fromJson(JSONObject(core.viewJson()))
        check(back.frames.size == frames0 + 1 && back.frames.last().hold == 3 && back.layers[0].name == "Ortak katman" &&
            back.frames[0].layers[0].size == 1) {
            "geri okunan proje: ${back.frames.size} kare, hold ${back.frames.last().hold}, katman «${back.layers[0].name}»"
        }

        check(core.undo()) { "geri alınamadı" }
        check(sameDoc(core.view!!.json, original)) { "geri alma özgün belgeyi vermedi" }
        check(core.redo()) { "yinelenemedi" }
        check(sameDoc(core.view!!.json, edited)) { "yineleme düzenlenen belgeyi vermedi" }

        // An op that does not apply is refused and leaves the document as it was.
        val bad = JSONArray().put(JSONObject().put("op", "delete").put("target", "yok-boyle-bir-id"))
        val before = core.viewJson()
        check(core.submit(bad) == null && core.viewJson() == before) { "uygulanamayan işlem belgeyi değiştirdi" }
        core.end()
        return "${ops.length()} işlem (${res.applied.length()} uygulandı): katman adı, yeni kare (hold 3), çizgi; geri al / yinele belgeyle aynı; geçersiz işlem reddedildi"
    }
}
