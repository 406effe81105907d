package com.dorviren.jointo

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// ═════════════════════════════════════════════════════════════════
//  KEY ANİMASYON — saf fonksiyonlar (poz hesaplama, bake, dönüşümler).
//  Android bağımlılığı yok (org.json plain JVM'de de çalışır).
// ═════════════════════════════════════════════════════════════════

object KeyAnim {

    // ─── motor ──────────────────────────────────────────────

    /** t anındaki pozu kemik kanallarından kur: kök kanalları → setOffset,
     *  açı kanalları → angles[bone]. */
    fun poseAt(tracks: List<Track>, t: Float): Pose {
        val p = Pose()
        for (tr in tracks) {
            if (!tr.isBone) continue
            val v = tr.valueAt(t) ?: continue
            // Root channels hold x and an optional y; a one-value key sets y to 0.
            if (tr.bone < 0) p.setOffset(tr.rootBone, v[0], v.getOrElse(1) { 0f })
            else p.angles[tr.bone] = v[0]
        }
        return p
    }

    /** Katman kanalının t anındaki değeri (kanal yoksa null). */
    fun layerAt(p: Project, layerId: String, t: Float): FloatArray? =
        p.tracks.firstOrNull { it.layer == layerId }?.valueAt(t)

    /** Kamera kanalının t anındaki değeri (kanal yoksa null). */
    fun cameraAt(p: Project, t: Float): FloatArray? =
        p.tracks.firstOrNull { it.isCamera }?.valueAt(t)

    // ─── Bake ───────────────────────────────────────────────

    /** Kare sayısını süre × fps'e göre ayarla ve her kareyi kanallardan
     *  hesaplanan pozla doldur. Karelerin elle girilen sx/sz/pins/st
     *  değerleri korunur. */
    fun bake(p: Project) {
        // The frame count is duration times fps, rounded, and never below 1. For example, 2.5 s at
        // 24 fps gives 60 frames.
        val n = Math.max(1, Math.round(p.duration * p.fps))
        // Growing copies the last frame, so frames must not be empty; last() throws otherwise.
        while (p.frames.size < n) p.frames.add(p.frames.last().deepCopy())
        while (p.frames.size > n) p.frames.removeAt(p.frames.size - 1)
        p.frames.forEachIndexed { i, f ->
            val sx = f.pose.sx; val sz = f.pose.sz; val pin = f.pose.pins; val st = f.pose.st
            f.hold = 1
            // The new pose replaces the old maps, so the hand-set sx/sz/pins/st values captured
            // above are merged back in after.
            f.pose = poseAt(p.tracks, i.toFloat() / p.fps)
            f.pose.sx.putAll(sx); f.pose.sz.putAll(sz); f.pose.pins.putAll(pin); f.pose.st.putAll(st)
            f.rev++
        }
    }

    // ─── Kareler → anahtarlar ───────────────────────────────

    /** Karelerden anahtar kanalları üret: her kemik için açı kanalı, kök
     *  kemikler için konum kanalı. Eski kemik kanalları silinir, diğer
     *  kanallar korunur. Tek kareli projede süre 3 saniyeye ayarlanır. */
    fun tracksFromFrames(p: Project) {
        p.tracks.removeAll { it.isBone }
        val single = p.frames.size == 1
        val times = p.frames.indices.map { i -> p.timeOf(i) }
        for (b in p.rig.bones.indices) {
            // Kök konumu — yalnız kareler gerçekten taşıyorsa (tek karede her zaman).
            if (p.rig.bones[b].parent < 0) {
                val offs = p.frames.map { it.pose.offsetOf(b) }
                if (single || offs.any { it[0] != 0f || it[1] != 0f })
                    Track(Track.rootTrack(b), offs.mapIndexed { i, o -> Key(times[i], o, Ease.LINEAR) }.toMutableList()).also { p.tracks.add(it) }
            }
            val raw = p.frames.map { it.pose.angles[b] ?: 0f }
            // Tüm değerler sıfırsa atla (tek karede her zaman kanal oluşur)
            if (raw.all { it == 0f } && !single) continue
            // ±180 sarımını temizle: her açıyı önceki açıya en yakın eşdeğerine getir
            val unwrapped = ArrayList<Float>(raw.size)
            raw.forEachIndexed { i, a -> unwrapped.add(
                if (i == 0) a else nearAngle(unwrapped[i - 1], a)) }
            p.tracks.add(Track(b, unwrapped.mapIndexed { i, v -> Key(times[i], floatArrayOf(v), Ease.LINEAR) }.toMutableList()))
        }
        p.duration = if (single) 3f else p.totalSeconds
    }

    /** Açıyı referansa en yakın eşdeğere çevir: sonuç = ref + [-180,180]. */
    fun nearAngle(ref: Float, a: Float): Float {
        // Kotlin's % keeps the dividend's sign, so d lies in (-360, 360) before folding. For
        // example, ref 170 and a -170 give d = -340, then 20, returning 190.
        var d = (a - ref) % 360f
        if (d > 180f) d -= 360f else if (d < -180f) d += 360f
        return ref + d
    }

    // ─── yardımcılar ────────────────────────────────────────

    /** Kanalın görünen adı; negatif b kök konum kanalıdır. Birden çok
     *  kukla varsa kukla adı önek olarak eklenir. */
    fun boneName(p: Project, b: Int): String {
        // A negative b maps to bone -b-1, so -1 is bone 0 and -3 is bone 2.
        val g = p.rig.groupOf(if (b < 0) -b - 1 else b)
        val prefix = if (p.rig.puppets.size > 1 && g >= 0) "${p.rig.puppets[g].name} · " else ""
        if (b < 0) return prefix + tr("Konum")
        if (g >= 0 && p.rig.puppets[g].kind == "humanoid") {
            val nm = listOf("Gövde", "Baş", "Sol kol", "Sol ön kol", "Sağ kol", "Sağ ön kol",
                "Sol bacak", "Sol baldır", "Sağ bacak", "Sağ baldır").getOrNull(b - p.rig.puppets[g].start)
            if (nm != null) return prefix + tr(nm)
        }
        // Other puppet kinds, and bones past the ten humanoid names, get a 1-based number.
        return prefix + trf("Kemik %d", b + 1)
    }

    // ─── serileştirme ───────────────────────────────────────

    fun toJson(tracks: List<Track>): JSONArray {
        val a = JSONArray()
        for (tr in tracks) {
            val jo = JSONObject().put("b", tr.bone)
            if (tr.layer != null) jo.put("l", tr.layer)
            val ka = JSONArray()
            for (k in tr.keys) {
                val bz = k.bz
                // Handles are written with Locale.ROOT so the decimal point is never a comma,
                // which would break the comma split on reading.
                val ease = if (k.ease == Ease.BEZIER && bz != null)
                    "BEZIER:" + bz.joinToString(",") { "%.4f".format(Locale.ROOT, it) }
                else k.ease.name
                // Each key array is [t, ease, values…]; fromJson reads the values from index 2 on.
                val kj = JSONArray().put(k.t.toDouble()).put(ease)      // ease idx 1
                for (v in k.v) kj.put(v.toDouble())
                ka.put(kj)
            }
            jo.put("k", ka)
            a.put(jo)
        }
        return a
    }

    fun fromJson(a: JSONArray?): List<Track> {
        val out = ArrayList<Track>()
        if (a == null) return out
        for (i in 0 until a.length()) {
            val jo = a.getJSONObject(i)
            val ka = jo.getJSONArray("k")
            val keys = ArrayList<Key>()
            for (j in 0 until ka.length()) {
                val kj = ka.getJSONArray(j)
                val eStr = kj.getString(1)
                // Handles are kept only when exactly four numbers parse; otherwise bz is null.
                val bz = if (eStr.startsWith("BEZIER:")) eStr.substringAfter(':').split(',')
                    .mapNotNull { s -> s.toFloatOrNull() }.takeIf { it.size == 4 }?.toFloatArray() else null
                // An unknown ease name falls back to SMOOTH.
                keys.add(Key(
                    kj.getDouble(0).toFloat(),
                    FloatArray(kj.length() - 2) { kj.getDouble(it + 2).toFloat() },
                    runCatching { Ease.valueOf(eStr.substringBefore(':')) }.getOrDefault(Ease.SMOOTH),
                    bz))
            }
            // A missing "l" gives a track with no layer.
            out.add(Track(jo.getInt("b"), keys.toMutableList(), if (jo.has("l")) jo.getString("l") else null))
        }
        return out
    }
}
