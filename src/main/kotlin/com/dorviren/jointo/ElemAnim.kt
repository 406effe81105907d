/*
 * Holds an element's optional entrance, exit and emphasis animation specs, read and written by
 * AnimSlot through the get/set operators. fromJson keeps every slot that AnimSpec.fromJson parses.
 * Unparsed slot objects and unknown keys go into extra, and toJson writes them back, so they
 * survive a load-save round trip.
 */
package com.dorviren.jointo

import org.json.JSONObject

class ElemAnim(
    var id: String = Layer.newId(),
    var inA: AnimSpec? = null,
    var outA: AnimSpec? = null,
    var emph: AnimSpec? = null
) {
    /** Танигдаагүй JSON түлхүүрүүдийг toJson-д буцаан бичихээр хадгална. */
    var extra: JSONObject? = null

    val isEmpty get() = inA == null && outA == null && emph == null
    /**
     * Extra is copied by reparsing its JSON text, so editing the copy's extra leaves the original
     * untouched.
     */
    fun copy() = ElemAnim(id, inA?.copy(), outA?.copy(), emph?.copy()).also { it.extra = extra?.let { e -> JSONObject(e.toString()) } }
    operator fun get(s: AnimSlot) = when (s) { AnimSlot.IN -> inA; AnimSlot.OUT -> outA; AnimSlot.EMPH -> emph }
    operator fun set(s: AnimSlot, v: AnimSpec?) { when (s) {
        AnimSlot.IN -> inA = v; AnimSlot.OUT -> outA = v; AnimSlot.EMPH -> emph = v
    } }
    /** id-г харгалзахгүйгээр in/out/emph-ийг харьцуулна. */
    fun sameAs(o: ElemAnim?) = o != null && o.inA == inA && o.outA == outA && o.emph == emph
    fun toJson(): JSONObject = JSONObject().apply {
        // Extra is written first so the id and set slots put below overwrite any same-named
        // leftover keys.
        extra?.let { e ->
            for (k in e.keys()) put(k, e.get(k))
        }
        put("id", id)
        inA?.let { put("in", it.toJson()) }
        outA?.let { put("out", it.toJson()) }
        emph?.let { put("emph", it.toJson()) }
    }
    companion object {
        private val KNOWN = setOf("id", "in", "out", "emph")
        fun fromJson(o: JSONObject?): ElemAnim? = o?.let {
            // A missing or blank id gets a fresh id.
            val a = ElemAnim(it.optString("id", "").ifBlank { Layer.newId() })
            val e = JSONObject()
            for (s in AnimSlot.entries) {
                val j = it.optJSONObject(s.key) ?: continue
                val spec = AnimSpec.fromJson(j)
                // A slot object that fails to parse is kept raw in extra rather than dropped.
                if (spec != null) a[s] = spec else e.put(s.key, j)
            }
            for (k in it.keys()) if (k !in KNOWN) e.put(k, it.get(k))
            // Extra stays null when nothing was left over.
            if (e.length() > 0) a.extra = e
            a
        }
    }

    /**
     * Lists labels in in, emph, out order; with no slots set the result is an empty string.
     */
    fun summary(): String {
        val parts = listOfNotNull(
            inA?.k?.label(AnimSlot.IN),
            emph?.k?.label(AnimSlot.EMPH),
            outA?.k?.label(AnimSlot.OUT)
        )
        return parts.joinToString(" · ")
    }
}
