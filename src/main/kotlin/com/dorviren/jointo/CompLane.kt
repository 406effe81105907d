package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/**
 * Bir comp lane'i: aynı passage'ın N take'i + segment tabanlı kurgu.
 *
 * Model "parçaları choose et ve birleştir" işini **segment haritası** ile çözer:
 * her segment bir zaman aralığı ve o aralıkta hangi take'in kullanılacağını söyler.
 * Segment yoksa tabandaki `bestId` take'i kullanılır. Yani en basit
 * kullanım (tek take seç) ve gelişmiş kurgu (consolidate) aynı model üzerinde.
 */
class CompLane(val sampleRate: Int) {

    val takes = arrayListOf<Take>()
    /** Segment yokken kullanılan temel take. */
    var bestId: String? = null
        private set
    private val segs = ArrayList<CompSegment>()

    val segments: List<CompSegment>
        get() = if (segs.isNotEmpty()) segs.toList()
                else best()?.let { listOf(CompSegment(it.startFrame, it.endFrame, it.id)) } ?: emptyList()

    fun add(t: Take) { takes += t; if (bestId == null) bestId = t.id }
    fun take(id: String): Take? = takes.firstOrNull { it.id == id }
    fun best(): Take? = bestId?.let { take(it) }

    /** Take'i sil. Silinen take işaret ettiği segmentleri de düşer. */
    fun remove(id: String) {
        takes.removeAll { it.id == id }
        segs.removeAll { it.takeId == id }
        // When the best take is removed, the best one left is chosen, or null if none remain.
        if (bestId == id) bestId = suggestBest()?.id
    }

    /** Yıldız puanı ver (0..5 aralığına sıkıştırılır). */
    fun rate(id: String, stars: Int) { take(id)?.rating = stars.coerceIn(0, 5) }

    /** Temel best take'i değiştir; mevcut kurguyu koruyamamak için segmentler sıfırlanır. */
    fun chooseBest(id: String) {
        require(take(id) != null) { "take yok: $id" }
        bestId = id
        segs.clear()
    }

    /** Öneri: kırpılmamış + yüksek puanlı + yeni → eski. */
    fun suggestBest(): Take? = takes.sortedWith(
        compareBy({ it.clipped }, { -it.rating }, { -it.createdAt }, { -takes.indexOf(it) })
    ).firstOrNull()

    /** Bir kurgu parçası seç: [from,to) aralığı bu take'ten alınsın. */
    fun setSegment(from: Long, to: Long, takeId: String) {
        require(to > from && take(takeId) != null)
        // With no explicit segments, the getter returns one segment spanning the best take, so
        // copying it in lets a partial edit keep the rest of the take. With no best take, nothing
        // is copied.
        if (segs.isEmpty()) segs += segments          // mevcut kompozisyonu somutlaştır
        // Çakışan segmentleri kırp / böl
        val next = ArrayList<CompSegment>()
        for (s in segs) {
            // Overlapping segments are trimmed, and one that covers both sides is split. Example:
            // [0,100) with a new [30,50) becomes [0,30), [30,50), [50,100).
            if (s.to <= from || s.from >= to) { next += s; continue }
            if (s.from < from) next += s.copy(to = from)      // solda kalan parça
            if (s.to > to) next += s.copy(from = to)          // sağda kalan parça
        }
        next += CompSegment(from, to, takeId)
        segs.clear(); segs += next.sortedBy { it.from }
    }

    /**
     * Aralığın nihai sesini çizer. Segment sınırlarında kısa bir power/cos crossfade
     * ile yumuşak geçiş.
     */
    fun render(ch: Int, from: Long, to: Long, xfade: Int = 64): FloatArray {
        // One output sample per frame in [from, to), so the span must fit in an Int.
        val out = FloatArray((to - from).toInt())
        val parts = segments
        for ((idx, s) in parts.withIndex()) {
            val t = take(s.takeId) ?: continue
            // The requested channel is clamped to the take's last one, so a mono take feeds every
            // channel.
            val c = minOf(ch, t.channels.size - 1)
            // crossfade genişliği bu segmente komşu segmentlerle paylaşılır
            val joinPrev = idx > 0 && parts[idx - 1].to == s.from
            val joinNext = idx < parts.size - 1 && parts[idx + 1].from == s.to
            val a = maxOf(from, s.from - if (joinPrev) xfade / 2 else 0)
            val b = minOf(to, s.to + if (joinNext) xfade / 2 else 0)
            for (f in a until b) {
                var g = 1.0
                if (joinPrev && f < s.from + xfade / 2) {
                    // sin on fade-in and cos on fade-out over the same xfade window give
                    // equal-power gains (sin²+cos²=1). The +0.5 samples each frame at its centre.
                    g = Math.sin(Math.PI / 2 * (f - (s.from - xfade / 2) + 0.5) / xfade)
                }
                if (joinNext && f >= s.to - xfade / 2) {
                    g *= Math.cos(Math.PI / 2 * (f - (s.to - xfade / 2) + 0.5) / xfade)
                }
                // Summed, not assigned, because neighbouring segments overlap in the crossfade
                // region.
                out[(f - from).toInt()] += (t.sampleAt(c, f) * g).toFloat()
            }
        }
        return out
    }

    /**
     * Only explicit segments are written. An empty list reloads as the implicit best-take segment.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("sampleRate", sampleRate)
        .put("bestId", bestId)
        .put("takes", JSONArray(takes.map { it.toJson() }))
        .put("segments", JSONArray(segs.map {
            JSONObject().put("from", it.from).put("to", it.to).put("take", it.takeId)
        }))

    companion object {
        fun fromJson(j: JSONObject, audio: (String) -> Array<FloatArray>?): CompLane {
            val lane = CompLane(j.getInt("sampleRate"))
            val ts = j.optJSONArray("takes") ?: JSONArray()
            for (i in 0 until ts.length()) {
                val o = ts.getJSONObject(i)
                // Takes without audio are skipped, so segments and bestId pointing at them are
                // dropped below.
                val data = audio(o.getString("id")) ?: continue
                val src = o.optJSONArray("sourceChannels")?.let { a -> List(a.length()) { a.getInt(it) } }
                    ?: data.indices.toList()
                lane.add(Take(o.getString("id"), o.optString("name"), o.getLong("startFrame"), o.getInt("sampleRate"),
                    data, o.optInt("rating"), o.optLong("createdAt"), src))
            }
            // kayıtlı bestId yalnızca yüklenmiş bir take'e işaret ediyorsa kullanılır
            j.optString("bestId").takeIf { it.isNotEmpty() && lane.take(it) != null }?.let { lane.bestId = it }
            // segmentleri geri yükle; take'i bulunmayanlar atlanır
            val ss = j.optJSONArray("segments") ?: JSONArray()
            for (i in 0 until ss.length()) {
                val o = ss.getJSONObject(i)
                if (lane.take(o.getString("take"))?.let { true } == true)
                    lane.segs += CompSegment(o.getLong("from"), o.getLong("to"), o.getString("take"))
            }
            return lane
        }
    }
}
