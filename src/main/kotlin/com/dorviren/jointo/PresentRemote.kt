/*
 * Runs a small HTTP server on the local network that lets one phone drive a presentation session.
 * start binds the server, gives it a pool of three threads and calls renew, which picks the secret
 * key and builds the advertised URL; stop tears all of it down and clears the shared state. Each
 * request under /r/ goes through handle. handle checks the key in the first path segment and the
 * peer address, binds the first accepted peer as owner, and then serves the page, the state JSON,
 * a command or a slide image. Session reads and changes run on the Swing event thread through
 * onUi, and the page polls the state once a second.
 */
package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import org.jetbrains.skia.EncodedImageFormat
import org.json.JSONObject

/**
 * Phone remote for a running presentation: serves a control page on the local
 * network under /r/<key>. The page shows the current and next slide, notes,
 * the timer and a draggable laser pointer. One phone at a time (the first to
 * connect owns it; others get "busy").
 */
object PresentRemote {
    /**
     * Non-null only between a successful start and stop; connected and renew test it to tell
     * whether the remote is running.
     */
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    /**
     * Volatile because pool threads read it in handle while the UI thread sets it in start and
     * stop.
     */
    @Volatile private var session: PresentSession? = null
    /**
     * Empty means no valid key, and handle answers 404 to every request while it is empty.
     */
    @Volatile private var key = ""
    /**
     * Time in milliseconds of the last request that passed the key, peer and owner checks; stop
     * resets it to 0.
     */
    @Volatile var lastSeen = 0L; private set
    var urls: List<String> = emptyList(); private set
    /**
     * The address of the first peer accepted since the last renew; every other address gets 409
     * until renew or stop clears it.
     */
    @Volatile private var owner: InetAddress? = null
    var error: String? = null; private set

    /**
     * True while the server runs and the owner was seen within 6 seconds; the page polls every
     * second, so about six missed polls turn this false.
     */
    val connected: Boolean get() = server != null && System.currentTimeMillis() - lastSeen < 6000L
    val url: String? get() = urls.firstOrNull()

    /**
     * Returns true when the server is running for s. On failure it returns false and leaves a
     * message in error. Calling it again with the same running session keeps the current key and
     * owner.
     */
    fun start(s: PresentSession, host: String? = null): Boolean {
        if (session === s && server != null) return true
        // Any other session, or a server that is not running, gets a full restart with a new
        // server and key.
        stop()
        error = null
        // The address to advertise; falls back to the first local IPv4 address.
        val ip = host ?: PadAddress.localIPv4().firstOrNull() ?: run {
            error = td("Yerel ağ bulunamadı: bilgisayar Wi-Fi ya da kabloyla bir ağa bağlı olmalı."); return false
        }
        // It listens on every interface (peers are checked by lanPeer), so the phone on the LAN
        // and this machine itself both reach it. Port 0 lets the OS pick a free port. The real
        // port is read back from the bound address after start.
        val port = System.getenv("JOINTO_REMOTE_PORT")?.toIntOrNull() ?: 0
        // The backlog is 16. If binding fails, nothing has been started yet, so returning false
        // leaves no pool or server behind.
        val srv = runCatching { HttpServer.create(InetSocketAddress(port), 16) }
            .getOrElse {
                System.err.println("Jointo: sunum kumandası dinlenemedi: $it")
                error = td("Telefon kumandası açılamadı") + ": " + friendlyError(it)
                return false
            }
        // Three daemon threads let requests run in parallel, for example image renders beside
        // state polls, without keeping the JVM alive on exit.
        val ex = Executors.newFixedThreadPool(3) { r -> Thread(r, "jointo-remote").apply { isDaemon = true } }
        pool = ex
        srv.executor = ex
        // Matches every path that starts with /r/. Any exception from handle becomes a 500 reply,
        // and if that reply also fails, for example because headers were already sent, the error
        // is dropped.
        srv.createContext("/r/") { ex2 ->
            try { handle(ex2) } catch (_: Throwable) { try { send(ex2, 500, "text/plain", "error".toByteArray()) } catch (_: Throwable) {} }
        }
        // Requests arriving before the next lines finish still get 404, because session is still
        // null and key is still empty.
        srv.start()
        server = srv; session = s
        port0 = srv.address.port; host0 = ip
        // Runs after server, port0 and host0 are set, so urls can be built; first = true is the
        // only case where the environment key is used.
        renew(first = true)
        return true
    }

    /** Issues a fresh random key and forgets the owning phone. On the first
     *  start JOINTO_REMOTE_KEY, when set, is used as the key instead. */
    fun renew(first: Boolean = false) {
        key = (if (first) System.getenv("JOINTO_REMOTE_KEY") else null)
            ?: (PadAddress.randomKey() + PadAddress.randomKey())
        // Clearing the owner lets the next phone that presents the new key claim the remote.
        owner = null
        urls = if (server == null) emptyList()
               else listOf("http://$host0:$port0/r/$key")
    }

    /**
     * Remembered by start so that later renew calls can rebuild the URL with the same host and
     * port.
     */
    private var port0 = 0; private var host0 = ""

    fun stop() {
        // stop(0) does not wait for exchanges in progress, and its errors are ignored so the rest
        // of the teardown still runs.
        try { server?.stop(0) } catch (_: Throwable) {}
        pool?.shutdownNow(); pool = null; server = null; session = null; urls = emptyList()
        // Resetting the key to empty makes any request that is still arriving fail with 404.
        lastSeen = 0; owner = null; key = ""
    }

    /**
     * Accepts loopback, site-local (for IPv4: 10/8, 172.16/12, 192.168/16), link-local, and IPv6
     * unique-local fc00::/7. The last is found by masking the first byte, for example 0xfd and
     * 0xfe gives 0xfc.
     */
    private fun lanPeer(a: InetAddress): Boolean =
        a.isLoopbackAddress || a.isSiteLocalAddress || a.isLinkLocalAddress || (a is Inet6Address && (a.address[0].toInt() and 0xfe) == 0xfc)

    /** Runs the block on the Swing event thread and waits up to 3 seconds for its result. */
    private fun <T> onUi(block: () -> T): T {
        // On the event thread the block runs directly, because queueing it and then waiting would
        // block that same thread.
        if (SwingUtilities.isEventDispatchThread()) return block()
        val f = CompletableFuture<T>()
        SwingUtilities.invokeLater { try { f.complete(block()) } catch (e: Throwable) { f.completeExceptionally(e) } }
        // After 3 seconds this throws TimeoutException; a failure in the block arrives wrapped in
        // ExecutionException. Both propagate to the handler, which replies 500.
        return f.get(3, TimeUnit.SECONDS)
    }

    /**
     * no-store stops the phone browser from reusing stale state JSON or slide images.
     */
    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.responseHeaders.add("Cache-Control", "no-store")
        // A length of -1 tells HttpServer that no body follows; otherwise it sends a fixed
        // Content-Length.
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        // Closing the body stream or the exchange ends the exchange; without it the phone's
        // request would hang.
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) } else ex.close()
    }

    /**
     * Pairs without '=' or with an empty name are dropped, only values are URL-decoded, and later
     * duplicates win. For example, "c=laser&x=0.5" gives {c=laser, x=0.5}, and no query gives an
     * empty map.
     */
    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').mapNotNull { kv ->
            val i = kv.indexOf('='); if (i <= 0) null else kv.substring(0, i) to URLDecoder.decode(kv.substring(i + 1), Charsets.UTF_8)
        }.toMap()

    private fun handle(ex: HttpExchange) {
        // For example, "/r/abc/slide" gives ["abc","slide"], "/r/abc" gives ["abc"], and "/r/abc/"
        // gives ["abc",""].
        val parts = ex.requestURI.path.removePrefix("/r/").split('/')
        // Session and key are read once, so a concurrent stop or renew cannot mix old and new
        // values within one request.
        val s = session
        val peer = ex.remoteAddress.address
        val k = key
        // MessageDigest.isEqual compares the bytes in time that does not depend on where they
        // first differ. No session, a wrong key and a non-LAN peer all get the same 404.
        if (s == null || k.isEmpty() || !MessageDigest.isEqual(parts.firstOrNull().orEmpty().toByteArray(), k.toByteArray()) ||
            !lanPeer(peer)) return send(ex, 404, "text/plain", "not found".toByteArray())
        // Synchronized so that two phones arriving together cannot both become owner.
        synchronized(this) { if (owner == null) owner = peer }
        // Any other address gets 409 until renew or stop clears the owner, including the same
        // phone arriving from a new address.
        if (owner != peer) return send(ex, 409, "text/plain", "busy".toByteArray())
        lastSeen = System.currentTimeMillis()
        val q = query(ex)
        // The second path segment selects the endpoint, and a missing segment serves the HTML
        // page.
        when (parts.getOrElse(1) { "" }) {
            "" -> send(ex, 200, "text/html; charset=utf-8", page().toByteArray())
            "state" -> send(ex, 200, "application/json; charset=utf-8",
                onUi { state(s) }.toString().toByteArray())
            "cmd" -> {
                // Commands change the session, so only POST is accepted; any other method gets an
                // empty 405.
                if (ex.requestMethod != "POST") return send(ex, 405, "text/plain", ByteArray(0))
                // An unknown command or an invalid goto gives 400, but the current state is still
                // returned so the page stays in sync.
                val ok = onUi { command(s, q["c"].orEmpty(), q) }
                send(ex, if (ok) 200 else 400, "application/json; charset=utf-8",
                    onUi { state(s) }.toString().toByteArray())
            }
            "slide" -> {
                // Only the slide state is read on the UI thread; rendering and encoding run
                // afterwards on the pool thread.
                val st = onUi {
                    if (q["w"] == "next") s.nav.upcoming()
                    else SlideState(s.nav.page, s.nav.step, Float.MAX_VALUE)   // all steps
                }
                val jpg = st?.let {
                    runCatching {
                        // The width defaults to 720 and is clamped: px=900 stays 900, px=4000
                        // becomes 1280, and px=abc becomes 720. The image is encoded as JPEG at
                        // quality 82, and any render failure yields null.
                        SlideRender.image(s.deck, it, (q["px"]?.toIntOrNull() ?: 720).coerceIn(160, 1280))
                            .encodeToData(EncodedImageFormat.JPEG, 82)?.bytes
                    }.getOrNull()
                }
                // No image (e.g. no next slide or a failed render): empty 204 reply.
                if (jpg == null) send(ex, 204, "image/jpeg", ByteArray(0))
                else send(ex, 200, "image/jpeg", jpg)
            }
            else -> send(ex, 404, "text/plain", "not found".toByteArray())
        }
    }

    /**
     * Builds the JSON that apply reads in PAGE, with the same key names. rev feeds the page's
     * image cache key, and l holds the button and label texts passed through td.
     */
    private fun state(s: PresentSession): JSONObject =
        JSONObject()
            .put("title", s.doc.name)
            .put("pos", s.nav.position).put("total", s.nav.order.size)
            .put("page", s.nav.page).put("step", s.nav.step).put("clicks", s.nav.clicks)
            .put("rev", s.rev)
            .put("notes", s.nav.notes())
            .put("elapsed", s.elapsed()).put("paused", s.timerPaused)
            .put("blank", when (s.nav.blank) { -0x1000000 -> "black"; -1 -> "white"; else -> "" })
            .put("ended", s.nav.ended)
            .put("hasNext", s.nav.upcoming() != null)
            .put("laser", s.laser != null)
            .put("ratio", (s.deck.wPt / s.deck.hPt).toDouble())
            .put("l", JSONObject()
                .put("prev", td("Geri")).put("next", td("İleri"))
                .put("notes", td("Notlar")).put("noNotes", td("Bu slaytta not yok."))
                .put("upNext", td("Sonraki")).put("end", td("Sunumun sonu"))
                .put("black", td("Siyah ekran")).put("white", td("Beyaz ekran"))
                .put("pause", td("Duraklat")).put("resume", td("Sürdür"))
                .put("reset", td("Sıfırla")).put("laserHint", td("Lazer için slayda dokunup sürükle"))
                .put("finish", td("Bitir")).put("finishAsk", td("Sunum bitirilsin mi?"))
                .put("lost", td("Bağlantı koptu, yeniden deneniyor…")).put("slide", td("Slayt")))

    /**
     * Returns true for each recognised command. first, last and goto move nav and then call
     * s.after, while the other commands go through session methods. goto without a numeric n
     * returns false before moving.
     */
    private fun command(s: PresentSession, c: String, q: Map<String, String>): Boolean {
        when (c) {
            "next" -> s.next()
            "prev" -> s.prev()
            "first" -> { s.nav.first(); s.after() }
            "last" -> { s.nav.last(); s.after() }
            "goto" -> { val i = q["n"]?.toIntOrNull() ?: return false; s.nav.goto(i); s.after() }
            "black" -> s.key("B")
            "white" -> s.key("W")
            "timer" -> s.toggleTimer()
            "reset" -> s.resetTimer()
            "end" -> PresentUi.end()
            "laser" -> {
                // Missing or unparsable coordinates clear the dot.
                val x = q["x"]?.toFloatOrNull()
                val y = q["y"]?.toFloatOrNull()
                // Coordinates are fractions of the slide box, so out-of-range input is clamped;
                // for example, x=1.3 becomes 1.0.
                s.laser = if (x != null && y != null) Offset(x.coerceIn(0f, 1f), y.coerceIn(0f, 1f)) else null
            }
            else -> return false
        }
        return true
    }

    private fun page(): String = PAGE

    /** The phone page; all requests use paths relative to /r/<key>. */
    private val PAGE = """<!doctype html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no">
<meta name="theme-color" content="#16141F"><title>Jointo</title><style>
*{box-sizing:border-box;-webkit-tap-highlight-color:transparent;user-select:none;-webkit-user-select:none}
html,body{margin:0;background:#16141F;color:#fff;font-family:-apple-system,Segoe UI,Roboto,sans-serif;height:100%}
body{display:flex;flex-direction:column;padding:12px 14px calc(12px + env(safe-area-inset-bottom));gap:10px;min-height:100%}
.top{display:flex;align-items:center;gap:10px}.pos{font-size:22px;font-weight:800}.step{color:#B8B3CC;font-size:13px}
.time{margin-left:auto;font-size:22px;font-weight:800;color:#7CE0A3;font-variant-numeric:tabular-nums}.time.p{color:#FFC93C}
.cur{position:relative;width:100%;border-radius:12px;overflow:hidden;background:#000;touch-action:none}
.cur img,.nx img{width:100%;height:100%;object-fit:contain;display:block}
.dot{position:absolute;width:22px;height:22px;margin:-11px 0 0 -11px;border-radius:50%;background:#FF2D2D;box-shadow:0 0 0 8px #FF2D2D55;display:none;pointer-events:none}
.hint{color:#6E6B85;font-size:12px;text-align:center}
.row{display:flex;gap:10px}.mid{display:flex;gap:10px;align-items:stretch}
.nx{width:38%;flex:none}.lbl{color:#B8B3CC;font-size:12px;font-weight:700;margin-bottom:4px}
.nxb{border-radius:8px;overflow:hidden;background:#2A2638;display:flex;align-items:center;justify-content:center;color:#B8B3CC;font-size:12px}
.notes{flex:1;background:#221F2E;border-radius:10px;padding:10px 12px;font-size:17px;line-height:1.4;overflow:auto;max-height:30vh;white-space:pre-wrap;user-select:text;-webkit-user-select:text}
.notes.e{color:#6E6B85;font-size:14px}
button{border:0;border-radius:14px;color:#fff;font-weight:800;font-size:15px;background:#2A2638;padding:12px 10px;flex:1}
button.on{background:#6C4DF5}
.big{display:flex;gap:10px;margin-top:auto}.big button{font-size:22px;padding:26px 0;border-radius:18px}
.big .n{flex:1.6;background:linear-gradient(135deg,#8B5CF6,#D946EF)}
.lost{position:fixed;left:0;right:0;top:0;background:#E5398F;color:#fff;text-align:center;padding:8px;font-size:13px;font-weight:700;display:none}
</style></head><body>
<div class="lost" id="lost"></div>
<div class="top"><div class="pos" id="pos">…</div><div class="step" id="step"></div><div class="time" id="time">00:00</div></div>
<div class="cur" id="cur"><img id="ci" alt=""><div class="dot" id="dot"></div></div>
<div class="hint" id="hint"></div>
<div class="mid"><div class="nx"><div class="lbl" id="ul"></div><div class="nxb" id="nxb"><img id="ni" alt=""></div></div>
<div style="flex:1;display:flex;flex-direction:column"><div class="lbl" id="nl"></div><div class="notes" id="notes"></div></div></div>
<div class="row"><button id="bb"></button><button id="bw"></button><button id="bt"></button><button id="br"></button><button id="be"></button></div>
<div class="big"><button id="prev"></button><button class="n" id="next"></button></div>
<script>
var base=location.pathname.replace(/\/$/,''),st=null,rev=-1,img='',nimg='',el={},L={};
['pos','step','time','cur','ci','dot','hint','ul','nxb','ni','nl','notes','bb','bw','bt','br','be','prev','next','lost'].forEach(function(i){el[i]=document.getElementById(i)});
function hms(s){var m=Math.floor(s/60),h=Math.floor(m/60);return (h?h+':':'')+String(m%60).padStart(2,'0')+':'+String(s%60).padStart(2,'0')}
function apply(s){st=s;L=s.l;el.lost.style.display='none';
 el.pos.textContent=L.slide+' '+s.pos+' / '+s.total;el.step.textContent=s.clicks>0?(s.step+' / '+s.clicks):'';
 el.time.textContent=hms(s.elapsed);el.time.className='time'+(s.paused?' p':'');
 el.cur.style.aspectRatio=s.ratio;el.nxb.style.aspectRatio=s.ratio;
 el.hint.textContent=L.laserHint;el.ul.textContent=L.upNext;el.nl.textContent=L.notes;
 el.notes.textContent=s.ended?L.end:(s.notes||L.noNotes);el.notes.className='notes'+(s.notes&&!s.ended?'':' e');
 el.bb.textContent=L.black;el.bb.className=s.blank=='black'?'on':'';el.bw.textContent=L.white;el.bw.className=s.blank=='white'?'on':'';
 el.bt.textContent=s.paused?L.resume:L.pause;el.br.textContent=L.reset;el.be.textContent=L.finish;
 el.prev.textContent='◀ '+L.prev;el.next.textContent=L.next+' ▶';
 var k=s.page+'.'+s.step+'.'+s.rev;if(k!=img){img=k;el.ci.src=base+'/slide?w=cur&px=900&k='+encodeURIComponent(k)}
 if(k!=nimg){nimg=k;if(s.hasNext){el.ni.style.display='';el.ni.src=base+'/slide?w=next&px=400&k='+encodeURIComponent(k)}else{el.ni.style.display='none';el.nxb.textContent='';el.nxb.appendChild(el.ni);el.nxb.insertAdjacentText('beforeend',L.end)}}
}
function poll(){fetch(base+'/state',{cache:'no-store'}).then(function(r){return r.json()}).then(apply).catch(function(){el.lost.textContent=L.lost||'…';el.lost.style.display='block'})}
function cmd(c,extra){if(navigator.vibrate&&c!='laser')navigator.vibrate(12);return fetch(base+'/cmd?c='+c+(extra||''),{method:'POST'}).then(function(r){return r.json()}).then(apply).catch(function(){})}
el.next.onclick=function(){cmd('next')};el.prev.onclick=function(){cmd('prev')};
el.bb.onclick=function(){cmd('black')};el.bw.onclick=function(){cmd('white')};el.bt.onclick=function(){cmd('timer')};el.br.onclick=function(){cmd('reset')};
el.be.onclick=function(){if(confirm(L.finishAsk))cmd('end')};
var lz=0,lzq=null;function lpos(e){var r=el.cur.getBoundingClientRect(),t=e.touches?e.touches[0]:e;return [(t.clientX-r.left)/r.width,(t.clientY-r.top)/r.height]}
function lmove(e){e.preventDefault();var p=lpos(e);el.dot.style.display='block';el.dot.style.left=(p[0]*100)+'%';el.dot.style.top=(p[1]*100)+'%';lzq=p;
 var now=Date.now();if(now-lz>50){lz=now;cmd('laser','&x='+p[0].toFixed(4)+'&y='+p[1].toFixed(4));lzq=null}}
function lend(){el.dot.style.display='none';cmd('laser')}
el.cur.addEventListener('touchstart',lmove,{passive:false});el.cur.addEventListener('touchmove',lmove,{passive:false});el.cur.addEventListener('touchend',lend);
el.cur.addEventListener('mousedown',function(e){lmove(e);var mv=function(e){lmove(e)},up=function(){lend();removeEventListener('mousemove',mv);removeEventListener('mouseup',up)};addEventListener('mousemove',mv);addEventListener('mouseup',up)});
document.addEventListener('keydown',function(e){if(e.key=='ArrowRight'||e.key==' '||e.key=='PageDown')cmd('next');if(e.key=='ArrowLeft'||e.key=='PageUp')cmd('prev')});
poll();setInterval(poll,1000);
try{navigator.wakeLock&&navigator.wakeLock.request('screen')}catch(e){}
</script></body></html>"""
}
