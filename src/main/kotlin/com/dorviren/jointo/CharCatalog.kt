/*
 * Builds an immutable CharCatalog from one JSON text. `parse` reads each top-level section in
 * turn, using the private helpers `floats`, `strings` and `piece` to convert nested arrays and
 * objects. Body pieces, item pieces and joints all go through the same `piece` conversion. Every
 * section except "joints" is read with org.json's get methods, so a missing or mistyped required
 * key throws JSONException and no catalogue is returned. Sprites and palettes are filled into
 * LinkedHashMaps in the order the JSON object's key iteration yields them.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/**
 * Character parts catalogue: base data, bodies, sprites, body and item pieces, joints,
 * slots, colour palettes and preset looks, parsed from JSON by [parse].
 */
class CharCatalog(
    val base: List<FloatArray>,
    val bodies: List<Body>,
    val sprites: Map<String, Sprite>,           // sprite size + optional anchors, by key
    val body: List<Piece>,
    val items: List<Item>,
    val joints: List<Piece>,                    // empty when the catalogue has no joints
    val slots: List<Pair<String, String>>,      // (id, name), in catalogue order
    val palettes: Map<String, List<String>>,    // palette key -> colours
    val presets: List<CharacterLook>,
) {
    /**
     * `bones` holds one FloatArray per entry of the JSON "bones" array, and `pro` is false when
     * the key is absent.
     */
    class Body(val id: String, val name: String, val bones: List<FloatArray>, val wf: FloatArray, val pro: Boolean)
    /**
     * `a0` and `a1` are null when the sprite's JSON has no array under that key.
     */
    class Sprite(val w: Float, val h: Float, val a0: FloatArray?, val a1: FloatArray?)
    /** [hv]: optional per-direction values keyed by direction; [iso]: piece flag, false by default. */
    class Piece(
        val s: String, val b: Int, val p: FloatArray, val z: Int,
        val tint: String?, val pair: String?, val wf: Float?, val role: String?,
        val hv: Map<String, String>? = null, val iso: Boolean = false,
    ) {
        /** Copy of this piece drawn with [sprite]; the per-direction [hv] map is dropped. */
        fun withSprite(sprite: String) = Piece(sprite, b, p, z, tint, pair, wf, role, null, iso)
    }
    /** [hv]: optional per-direction piece override, null when absent. */
    class Item(
        val id: String, val slot: String, val name: String, val pro: Boolean,
        val pieces: List<Piece>, val covers: List<String>?, val hidesHair: Boolean?,
        val hv: String? = null,
    )

    companion object {
        /**
         * Reads each element with getDouble, so a non-numeric element throws, and an empty array
         * gives an empty FloatArray.
         */
        private fun floats(a: JSONArray) = FloatArray(a.length()) { a.getDouble(it).toFloat() }
        /**
         * Returns null only for a null array; otherwise every element must be readable as a
         * string.
         */
        private fun strings(a: JSONArray?) = a?.let { List(it.length()) { i -> it.getString(i) } }

        /**
         * "s", "b", "p" and "z" are required. For tint, pair and role, optString with ifEmpty maps
         * both an absent key and an explicit "" to null. `wf` is null only when the key is absent,
         * and `hv` copies every key of the "hv" object with its value read as a string.
         */
        private fun piece(o: JSONObject) = Piece(
            o.getString("s"), o.getInt("b"), floats(o.getJSONArray("p")), o.getInt("z"),
            o.optString("tint").ifEmpty { null }, o.optString("pair").ifEmpty { null },
            if (o.has("wf")) o.getDouble("wf").toFloat() else null, o.optString("role").ifEmpty { null },
            o.optJSONObject("hv")?.let { h -> h.keySet().associateWith { h.getString(it) } },
            o.optBoolean("iso", false),
        )

        fun parse(text: String): CharCatalog {
            val root = JSONObject(text)
            // Each element of "base" must itself be an array of numbers, for example [[0,1],[2,3]]
            // becomes two FloatArrays of size 2.
            val base = root.getJSONArray("base").let { a -> List(a.length()) { floats(a.getJSONArray(it)) } }
            val bodies = root.getJSONArray("bodies").let { a ->
                List(a.length()) {
                    val b = a.getJSONObject(it)
                    val bones = b.getJSONArray("bones")
                    Body(b.getString("id"), b.getString("name"),
                        List(bones.length()) { i -> floats(bones.getJSONArray(i)) },
                        floats(b.getJSONArray("wf")), b.optBoolean("pro", false))
                }
            }
            val spr = LinkedHashMap<String, Sprite>()
            // Every sprite needs numeric "w" and "h"; the anchors are optional arrays.
            val so = root.getJSONObject("sprites"); so.keys().forEach { k ->
                val s = so.getJSONObject(k)
                spr[k] = Sprite(s.getDouble("w").toFloat(), s.getDouble("h").toFloat(),
                    s.optJSONArray("a0")?.let(::floats), s.optJSONArray("a1")?.let(::floats))
            }
            val body = root.getJSONArray("body").let { a -> List(a.length()) { piece(a.getJSONObject(it)) } }
            val items = root.getJSONArray("items").let { a ->
                List(a.length()) {
                    val i = a.getJSONObject(it)
                    val ps = i.getJSONArray("pieces")
                    Item(i.getString("id"), i.getString("slot"), i.getString("name"), i.optBoolean("pro", false),
                        List(ps.length()) { j -> piece(ps.getJSONObject(j)) },
                        strings(i.optJSONArray("covers")),
                        if (i.has("hidesHair")) i.getBoolean("hidesHair") else null,
                        i.optString("hv").ifEmpty { null })
                }
            }
            // A missing "joints" array gives an empty list instead of throwing.
            val joints = root.optJSONArray("joints")?.let { a -> List(a.length()) { piece(a.getJSONObject(it)) } } ?: emptyList()
            val slots = root.getJSONArray("slots").let { a ->
                List(a.length()) { val s = a.getJSONObject(it); s.getString("id") to s.getString("name") }
            }
            val palettes = LinkedHashMap<String, List<String>>()
            val po = root.getJSONObject("palettes"); po.keys().forEach { palettes[it] = strings(po.getJSONArray(it)) ?: emptyList() }
            // Each preset object is converted by CharacterLook.fromJson, in array order.
            val presets = root.getJSONArray("presets").let { a -> List(a.length()) { CharacterLook.fromJson(a.getJSONObject(it)) } }
            return CharCatalog(base, bodies, spr, body, items, joints, slots, palettes, presets)
        }
    }
}
