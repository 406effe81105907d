/*
 * Holds one scene's editable state (layer, place, actors, camera, light, look and bake info) and
 * converts it to and from org.json objects. toJson and fromJson hand each section to its own
 * model's converter, and fromJson keeps any unrecognised top-level keys in extra so toJson can
 * write them back out. rev is a counter kept only in memory: touch raises it, and copy carries it
 * across a JSON round trip that otherwise builds a separate object graph. contentJson is the same
 * JSON without the bake section.
 */
package com.dorviren.jointo.scene3d

import org.json.JSONArray
import org.json.JSONObject

class SceneModel {

    var layer: String                    = ""
    var place: PlaceModel                = PlaceModel()
    val actors: MutableList<ActorModel>  = mutableListOf()
    var camera: CameraModel              = CameraModel()
    var light: LightModel                = LightModel()
    var look: Look3D                     = Look3D()
    var bake: BakeInfo                   = BakeInfo()

    /** Editör tarafından yönetilmeyen üst düzey alanlar. */
    var extra: JSONObject?               = null

    /** Durum revizyonu; JSON'a yazılmaz, [touch] ile artırılır. */
    @Transient
    var rev: Int = 0

    fun touch() { rev++ }

    /**
     * Returns the first actor with a matching id, or null. If ids repeat, later matches are never
     * found.
     */
    fun actor(id: String): ActorModel? = actors.firstOrNull { it.id == id }
    /**
     * Searches only the place's objects. The first match wins, and it returns null when there is
     * none.
     */
    fun obj(id: String): ObjectModel? = place.objects.firstOrNull { it.id == id }

    /** JSON üzerinden bağımsız kopya — [rev] korunur. */
    fun copy(): SceneModel = fromJson(toJson()).also { it.rev = rev }

    /** bake alanı hariç içerik JSON'u. */
    fun contentJson(): String {
        val o = toJson()
        // Dropping bake means two scenes that differ only in bake info give the same string.
        o.remove("bake")
        return o.toString()
    }

    // ─── Serialize ───────────────────────────────────────────────────────────

    fun toJson(): JSONObject {
        val o = JSONObject()
        // Extra keys go in first, so any known key written below overwrites a clashing extra key.
        extra?.let { x -> x.keys().forEach { k -> o.put(k, x.get(k)) } }
        // The version is written here, but fromJson never reads "v".
        o.put("v", VERSION).put("layer", layer)
        o.put("place", place.toJson())
        val arr = JSONArray()
        actors.forEach { arr.put(it.toJson()) }
        o.put("actors", arr)
        o.put("camera", camera.toJson())
        o.put("light", light.toJson())
        o.put("look", lookJson(look))
        o.put("bake", bake.toJson())
        return o
    }

    companion object {
        const val VERSION = 1

        /**
         * Keys listed here are never copied into extra. A new top-level section must be added here
         * or it will also be kept as an unknown key.
         */
        private val KNOWN = setOf("v", "layer", "place", "actors", "camera", "light", "look", "bake")

        fun fromJson(o: JSONObject): SceneModel {
            val m = SceneModel()
            m.layer = o.optString("layer", "")
            m.place = PlaceModel.fromJson(o.optJSONObject("place"))
            // Entries in the array that are not objects are skipped without error.
            o.optJSONArray("actors")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let { m.actors.add(ActorModel.fromJson(it)) } }
            m.camera = CameraModel.fromJson(o.optJSONObject("camera"))
            m.light = LightModel.fromJson(o.optJSONObject("light"))
            m.look = lookFrom(o.optJSONObject("look"))
            m.bake = BakeInfo.fromJson(o.optJSONObject("bake"))
            m.extra = unknown(o, KNOWN)
            return m
        }

        // — Look3D ↔ JSON (iki basamağa yuvarlama) —

        fun lookJson(l: Look3D): JSONObject = JSONObject()
            .put("bands", l.bands)
            .put("outline", r2(l.outline))
            .put("felt", r2(l.felt))
            .put("paper", r2(l.paper))
            .put("inner", l.inner)
            .put("stitch", l.stitch)
            .put("shadows", l.shadows)

        fun lookFrom(o: JSONObject?): Look3D {
            // A missing look section gives all default values.
            if (o == null) return Look3D()
            val d = Look3D()
            // Read values are clamped. For example, bands 5 becomes 3, and outline 12.0 becomes 8.
            return Look3D(
                bands = o.optInt("bands", d.bands).coerceIn(2, 3),
                outline = o.optDouble("outline", d.outline.toDouble()).toFloat().coerceIn(0f, 8f),
                felt = o.optDouble("felt", d.felt.toDouble()).toFloat().coerceIn(0f, 1f),
                paper = o.optDouble("paper", d.paper.toDouble()).toFloat().coerceIn(0f, 1f),
                inner = o.optBoolean("inner", d.inner),
                stitch = o.optBoolean("stitch", d.stitch),
                shadows = o.optBoolean("shadows", d.shadows),
            )
        }
    }
}
