/*
 * Gives project items unique ids. ensure() fixes empty or repeated ids in each top-level list,
 * then walks frames in order: an element without an id takes the id of its match in the previous
 * frame, and ids repeated within one frame get new ones through a remap shared by all frames.
 */
package com.dorviren.jointo

import java.util.concurrent.ThreadLocalRandom
import org.json.JSONObject

/** Öğe kimliklerinin üretimi ve onarımı. */
object Ids {

    /** 8 karakterlik rastgele kimlik. */
    fun next(): String {
        val r = ThreadLocalRandom.current()
        val s = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        // Each of the 8 characters is drawn independently from the 62 letters and digits, so a new
        // id is random and not checked against existing ones.
        val cs = CharArray(8) { s[r.nextInt(s.length)] }
        return String(cs)
    }

    /** Boş/yinelenen kimlikleri düzeltir; kaç kimlik atandığını döndürür. */
    fun ensure(p: Project): Int {
        var n = 0
        // groups boşsa puppets'i taşı
        if (p.rig.groups.isEmpty() && p.rig.puppets.isNotEmpty()) p.rig.groups.addAll(p.rig.puppets)

        // Within one list the first holder of an id keeps it; an empty id or any later repeat gets
        // a fresh one, counted in n.
        fun <T> uniq(list: List<T>, get: (T) -> String, set: (T, String) -> Unit) {
            val seen = HashSet<String>()
            for (o in list) {
                val id = get(o)
                if (id.isEmpty() || !seen.add(id)) { val nid = next(); set(o, nid); seen.add(nid); n++ }
            }
        }
        uniq(p.frames, { it.id }, { o, v -> o.id = v })
        uniq(p.rig.groups, { it.id }, { o, v -> o.id = v })
        uniq(p.clips, { it.id }, { o, v -> o.id = v })
        uniq(p.fx, { it.id }, { o, v -> o.id = v })
        uniq(p.scene.lights, { it.id }, { o, v -> o.id = v })
        uniq(p.comments, { it.id }, { o, v -> o.id = v })
        // Camera-follow entries keep their id under "id" in the extra JSON, which is created when
        // it is null.
        uniq(p.camFollow, { it.extra?.optString("id", "") ?: "" }, { o, v -> o.extra = (o.extra ?: JSONObject()).put("id", v) })

        // Boş kimlikleri önceki karedeki eşleşen öğeden devral; karede yinelenen kimlikleri yenile.
        val remap = HashMap<String, String>()
        var prev: Frame? = null
        for (f in p.frames) {
            val used = HashSet<String>()
            for ((li, list) in f.layers.withIndex()) {
                val pl = prev?.layers?.getOrNull(li)
                for ((i, el) in list.withIndex()) {
                    if (el.id.isEmpty()) {
                        // Önce önceki karenin aynı sıradaki öğesiyle, yoksa aynı imzalı kullanılmamış öğeyle eşle.
                        val cand = if (pl != null && pl !== list) {
                            // A match needs the same element class and the same MotionPaths.sig;
                            // the element at the same position wins, otherwise the first match in
                            // the previous layer whose id is not yet in used.
                            val sig = MotionPaths.sig(el)
                            val same = pl.getOrNull(i)
                            if (same == null || same.javaClass != el.javaClass || MotionPaths.sig(same) != sig) {
                                pl.firstOrNull { other ->
                                    other.javaClass == el.javaClass &&
                                    MotionPaths.sig(other) == sig &&
                                    other.id !in used
                                }?.id
                            } else same.id
                        } else null
                        el.id = cand?.takeIf { it.isNotEmpty() } ?: next()
                        n++
                    }
                }
                val occurrence = HashMap<String, Int>()
                for (el in list) {
                    if (!used.add(el.id)) {
                        // Aynı karede yinelenen kimlik: katman ve tekrar sırasına göre yeni kimlik ver.
                        val k = "${el.id}|$li|${occurrence.merge(el.id, 1, Int::plus)}"
                        el.id = remap.getOrPut(k) { next() }
                        used.add(el.id); n++
                    }
                }
            }
            prev = f
        }
        return n
    }
}
