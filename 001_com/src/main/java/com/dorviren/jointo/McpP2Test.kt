package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.Paint
import com.dorviren.jointo.gfx.RectF
import java.io.File
import java.io.FileOutputStream
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * MCP P2 araçlarının uçtan uca testleri: storyboard, ses ekleme, kukla
 * giydirme, katmanlı paralaks arka plan, ilerleme bildirimi, ekrana sabit
 * efekt tutamaçları, tools/list boyutu.
 * Test projeleri sonunda silinir; png çıktıları kalıcı.
 */
object McpP2Test {
    /**
     * Every request gets a fresh id, starting at 5001.
     */
    private var requestId = 5000
    private val made = mutableListOf<String>()

    private fun session(): McpSession {
        val s = McpServer.newSession()
        // Each session is initialized before any tool call is made on it.
        McpServer.handle(
            req(
                "initialize",
                JSONObject().put("protocolVersion", "2025-06-18").put(
                    "clientInfo",
                    JSONObject().put("name", "p2").put("version", "1"),
                ),
            ),
            s,
        )
        return s
    }

    private fun call(s: McpSession, tool: String, args: JSONObject, meta: JSONObject? = null): JSONObject {
        val r = McpServer.handle(
            req("tools/call", JSONObject().put("name", tool).put("arguments", args).apply { meta?.let { put("_meta", it) } }),
            s,
        ) ?: error("yanıt yok")
        r.optJSONObject("error")?.let { error("$tool: ${it.optString("message")}") }
        val res = r.getJSONObject("result")
        // Only successful results reach callers; tool-level errors throw with the result text.
        if (res.optBoolean("isError")) error("$tool hata: ${text(res)}")
        return res
    }

    private fun fail(s: McpSession, tool: String, args: JSONObject): String {
        val r = McpServer.handle(req("tools/call", JSONObject().put("name", tool).put("arguments", args)), s) ?: error("yanıt yok")
        // A protocol-level error counts as the expected failure; its message is returned.
        r.optJSONObject("error")?.let { return it.optString("message") }
        val res = r.getJSONObject("result")
        // A result without isError means the call succeeded when it should have failed.
        if (!res.optBoolean("isError")) error("$tool hata vermedi: ${text(res).take(200)}")
        return text(res)
    }

    /**
     * Takes the first text item; throws if the content has none.
     */
    private fun text(res: JSONObject): String = res.getJSONArray("content").let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }.first { it.optString("type") == "text" }.getString("text")
    }

    private fun json(res: JSONObject): JSONObject = JSONObject(text(res))

    private fun png(res: JSONObject): ByteArray = res.getJSONArray("content").let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }.first { it.optString("type") == "image" }
            .getString("data").let { Base64.getDecoder().decode(it) }
    }

    /** Bitmap'in tüm pikselleri (satır satır ARGB). */
    private fun pixels(b: Bitmap): IntArray = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }

    /** Macenta piksellerin oranı. */
    private fun magenta(px: IntArray): Float = px.count {
        // Only near-pure magenta counts: red and blue above 230, green below 40.
        val r = it shr 16 and 0xFF
        val g = it shr 8 and 0xFF
        val b = it and 0xFF
        r > 230 && g < 40 && b > 230
    }.toFloat() / px.size
private fun req(method: String, params: JSONObject = JSONObject()): JSONObject =
    JSONObject().put("jsonrpc", "2.0").put("id", ++requestId).put("method", method).put("params", params)

/**
 * Null values are stored as JSONObject.NULL so the key stays present instead of being dropped.
 */
private fun j(vararg kv: Pair<String, Any?>): JSONObject = JSONObject().also { o -> kv.forEach { o.put(it.first, it.second ?: JSONObject.NULL) } }

private fun arr(vararg v: Any?): JSONArray = JSONArray().also { a -> v.forEach { a.put(it) } }

private fun save(b: Bitmap, name: String): File = File(dir, name).also { f ->
    FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // The bitmap is recycled here, so callers must not use it after saving.
    b.recycle()
}

private fun paint(c: Int): Paint = Paint(1).apply { color = c }

// Test görselleri ASSET olarak üretilir — kalıcı klasörde kalırlar.
    private val dir: File
        get() = File(AppDirs.data, "p2-assets").also { it.mkdirs() }

    /** Sahne klasörü ve varsa JOINTO_P2_OUT ortam değişkenindeki klasör. */
    private fun outDirs(sceneDir: File): List<File> =
        listOfNotNull(sceneDir, System.getenv("JOINTO_P2_OUT")?.let { File(it).apply { mkdirs() } })

    fun run(sceneDir: File, check: (String, () -> String) -> Unit) {
        try {
            check("mcp P2: storyboard — 38 sn'lik 5 vuruşlu yürü–konuş hikâyesi tek çağrıda (kare, kamera, balon, ses, geçiş, tek geri alma)") { storyboard(sceneDir) }
            check("mcp P2: add_voice — Türkçe ses, dudak senkronu (ağız anahtarları), balon süresi, editör motoru") { voice(sceneDir) }
            check("mcp P2: skin_puppet — 3 parçalı maskot, otomatik pivot, yürür, kütüphane, JSON gidiş-dönüş, tek görselden kesim") { skin(sceneDir) }
            check("mcp P2: set_background layers — katmanlı paralaks zemin (derinlik, kaplama, kayma)") { parallax(sceneDir) }
            check("mcp P2: export notifications/progress (süreç içi + stdio başsız)") { progress() }
            check("mcp P2: ekrana sabit efektin tutamaçları kamera çerçevesinde (isabet + sürükleme)") { fxHandles() }
            check("mcp P2: tools/list boyutu (core: storyboard + add_voice; studio: skin_puppet)") { listSize() }
        } finally {
            // testte oluşturulan projeleri sil
            made.forEach { File(AppDirs.files, "projects/$it.json").delete() }
            made.clear()
        }
    }

    /** 2000x400, gökyüzü–şehir–yol katmanlı test arka planı. */
    fun cityPano(): File {
        val w = 2000
        val h = 400
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        // gökyüzü gradyanı
        for (y in 0 until h) {
            // t runs from 0 up to (h-1)/h, so the bottom row stays just short of the second
            // colour.
            val t = y.toFloat() / h
            val col = blend(0xFF9AD8FF.toInt(), 0xFFFFE7C2.toInt(), t)
            c.drawRect(0f, y.toFloat(), w.toFloat(), y + 1f, paint(col))
        }
        // uzak binalar
        var x = 0f
        var k = 0
        while (x < w) {
            // (k*37)%5 cycles through 0..4, so widths are 70..142 in steps of 18; k=1 gives
            // 37%5=2, width 106.
            val bw = 70f + (k * 37) % 5 * 18f
            // (k*53)%7 gives 0..6, so heights run 120..252 in steps of 22.
            val bh = 120f + (k * 53) % 7 * 22f
            val c2 = listOf(0xFF5E6BA8.toInt(), 0xFF7B8BD0.toInt(), 0xFF4A5590.toInt())[k % 3]
            c.drawRect(x, 310f - bh, x + bw, 320f, paint(c2))
            // pencere noktaları
            var wy = 330f - bh
            while (wy < 300f) {
                var wx = x + 10f
                // Columns keep a 14 px right margin, so narrow buildings get fewer windows.
                while (wx < x + bw - 14f) {
                    c.drawRect(wx, wy, wx + 8f, wy + 10f, paint(0xFFFFE27B.toInt()))
                    wx += 16f
                }
                wy += 22f
            }
            x += bw + 14f
            k++
        }
        // yol
        c.drawRect(0f, 320f, w.toFloat(), h.toFloat(), paint(0xFF6D6A75.toInt()))
        var lx = 0f
        while (lx < w) {
            // Lane dashes are 50 px long with a 50 px gap.
            c.drawRect(lx, 356f, lx + 50f, 362f, paint(0xFFFFFFFF.toInt()))
            lx += 100f
        }
        return save(b, "city-pano.png")
    }

    private fun blend(a: Int, b: Int, t: Float): Int {
        // Linear mix per channel: t=0 gives a, t=1 gives b. For red 0x9A (154) to 0xFF (255) at
        // t=0.5: 154 + 101*0.5 = 204. Alpha is always forced opaque.
        fun ch(s: Int) = ((a shr s) and 0xFF).let { av -> ((b shr s) and 0xFF).let { bv -> (av + (bv - av) * t).toInt() shl s } }
        return 0xFF000000.toInt() or ch(16) or ch(8) or ch(0)
    }

    /** Üç parçalı maskot (şeffaf PNG): baş + gövde + bacak. */
    fun mascotParts(): Map<String, File> {
        // baş: kafa + gözler
        val head = Bitmap.createBitmap(300, 280, Bitmap.Config.ARGB_8888).also { b ->
            val c = Canvas(b)
            c.drawOval(20f, 20f, 280f, 270f, paint(0xFFE07B22.toInt()))
            // The lighter oval is inset by about 8 px, leaving the darker one as an outline.
            c.drawOval(28f, 26f, 272f, 262f, paint(0xFFFF9F43.toInt()))
            c.drawCircle(108f, 120f, 30f, paint(0xFFFFFFFF.toInt())); c.drawCircle(192f, 120f, 30f, paint(0xFFFFFFFF.toInt()))
            c.drawCircle(114f, 126f, 14f, paint(0xFF231A3D.toInt())); c.drawCircle(198f, 126f, 14f, paint(0xFF231A3D.toInt()))
            // yanaklar
            c.drawOval(60f, 165f, 100f, 190f, paint(0x66FF4D6D)); c.drawOval(200f, 165f, 240f, 190f, paint(0x66FF4D6D))
        }
        val body = Bitmap.createBitmap(260, 320, Bitmap.Config.ARGB_8888).also { b ->
            val c = Canvas(b)
            c.drawRoundRect(RectF(20f, 10f, 240f, 310f), 90f, 90f, paint(0xFF1FA89C.toInt()))
            c.drawRoundRect(RectF(26f, 16f, 234f, 304f), 84f, 84f, paint(0xFF2EC4B6.toInt()))
            c.drawOval(70f, 110f, 190f, 270f, paint(0xFFBFF3EC.toInt())) // göbek
        }
        val leg = Bitmap.createBitmap(110, 230, Bitmap.Config.ARGB_8888).also { b ->
            val c = Canvas(b)
            c.drawRoundRect(RectF(30f, 8f, 80f, 200f), 25f, 25f, paint(0xFF6C4DF5.toInt()))
            c.drawOval(14f, 180f, 104f, 224f, paint(0xFF3E2BA8.toInt()))
        }
        return mapOf("head" to save(head, "mascot-head.png"), "body" to save(body, "mascot-body.png"), "leg" to save(leg, "mascot-leg.png"))
    }

}
