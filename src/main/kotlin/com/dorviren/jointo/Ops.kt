package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/**
 * Applies ops batches to an [OpsDoc]. One batch = one transaction: it either applies whole (validated) or throws
 * and leaves the doc untouched.
 */
object Ops {
    /** Element type → the id key letter it carries. Reference a kind by these letters. */
    val ELEMENT_KINDS = linkedMapOf("stroke" to "s", "fill" to "f", "part" to "p", "text" to "x", "image" to "i")

    /** Element-type key for an id key letter ("s" → "stroke"); "element" for an unknown letter. */
    fun elementKind(t: String) = ELEMENT_KINDS.entries.firstOrNull { it.value == t }?.key ?: "element"

    /** Id-bearing collections of a project, with their json field paths. */
    internal val PROJECT_COLLS = listOf(
        Coll("layer", listOf("layers")), Coll("frame", listOf("frames")), Coll("puppet", listOf("groups")),
        Coll("clip", listOf("clips")), Coll("path", listOf("paths")), Coll("fx", listOf("fx")),
        Coll("follow", listOf("camFollow")), Coll("light", listOf("scene", "lights")),
        Coll("comment", listOf("comments"))
    )

    /** Id-bearing collections of a film, with their json field paths. */
    internal val FILM_COLLS = listOf(
        Coll("shot", listOf("shots")), Coll("overlay", listOf("ov")),
        Coll("filmtext", listOf("tx")), Coll("voice", listOf("vc"))
    )

    internal fun colls(k: DocKind) = if (k == DocKind.PROJECT) PROJECT_COLLS else FILM_COLLS

    /** Re-validates a project JSON by parsing a copy of it. Throws on an invalid doc. */
    val validateProject: (JSONObject) -> Unit = { Json.fromJson(JSONObject(it.toString())) }

    /** Apply an ops array as one transaction. On ANY error nothing is committed and an [OpsError] thrown (messages
     *  read "ops[i] (op): why"). On success the doc is replaced with the edited result. The returned inverse is
     *  the undo for exactly this batch.
     *
     *  [friendly] is handed to the op runner. [validate], when given, is run on the working copy before commit. */
    fun apply(
        doc: OpsDoc, ops: JSONArray, friendly: Boolean = false, validate: ((JSONObject) -> Unit)? = null,
    ): OpsResult {
        // Work on deep copies of the JSON and key map, so a failing op leaves doc and its keys as
        // they were.
        val work = OpsDoc(doc.kind, JSONObject(doc.json.toString()), HashMap(doc.keys))
        val run = Run(work, friendly)
        val applied = JSONArray()
        val inverseOps = ArrayList<JSONObject>()
        for (i in 0 until ops.length()) {
            // A non-object entry aborts the whole batch, like a failing op.
            val op = ops.opt(i) as? JSONObject ?: throw OpsError("ops[$i] is not an object")
            try { run.one(op, applied, inverseOps) }
            catch (e: OpsError) { throw OpsError("ops[$i] (${op.optString("op")}): ${e.message}") }
        }
        // Commit point: nothing has touched `doc` yet, so a throw here leaves it untouched.
        if (validate != null) {
            // An OpsError from the validator keeps its own message; any other exception is
            // wrapped.
            try { validate(work.json) }
            catch (e: OpsError) { throw e }
            catch (e: Exception) { throw OpsError("the result would not be a valid ${doc.kind.root}: ${e.message}") }
        }
        // Copy the result onto the same doc object, in place.
        doc.json = work.json; doc.keys.clear(); doc.keys.putAll(work.keys)
        // Inverse ops in reverse order, so replaying them undoes the batch.
        return OpsResult(applied, JSONArray(inverseOps.reversed()), run.created)
    }

    /**
     * Deep copy by JSON round trip; null becomes JSONObject.NULL so it can be stored.
     */
    internal fun copy(v: Any?): Any = when (v) { null -> JSONObject.NULL; is JSONObject -> JSONObject(v.toString()); is JSONArray -> JSONArray(v.toString()); else -> v }

    fun same(a: Any?, b: Any?): Boolean {
        val x = if (a == null || a == JSONObject.NULL) null else a
        val y = if (b == null || b == JSONObject.NULL) null else b
        // Missing and JSONObject.NULL count as equal to each other and to nothing else.
        if (x == null || y == null) return x == null && y == null
        // Numbers compare by double value, so 1 and 1.0 are the same.
        if (x is Number && y is Number) return x.toDouble() == y.toDouble()
        // Equal lengths plus every x key present in y means the key sets match.
        if (x is JSONObject && y is JSONObject) return x.length() == y.length() && x.keySet().all { y.has(it) && same(x.opt(it), y.opt(it)) }
        if (x is JSONArray && y is JSONArray) return x.length() == y.length() && (0 until x.length()).all { same(x.opt(it), y.opt(it)) }
        return x == y
    }

    internal fun JSONArray.insertAt(i: Int, v: Any) {
        val n = length()
        if (i >= n) { put(v); return }
        // Shifts right from the end: [a,b,c] insertAt(1,x) gives [a,b,c,c], [a,b,b,c], then
        // [a,x,b,c]. An index at or past the end appends.
        put(get(n - 1)); for (k in n - 1 downTo i + 1) put(k, get(k - 1)); put(i, v)
    }

    internal fun getPath(o: JSONObject, field: String): Any? {
        var cur: Any = o
        for (part in field.split('.')) {
            // Yields null when a part is missing or a value on the way is not an object.
            cur = (cur as? JSONObject)?.opt(part) ?: return null
        }
        return cur
    }

    internal fun setPath(o: JSONObject, field: String, value: Any?) {
        val parts = field.split('.')
        var cur = o
        for (part in parts.dropLast(1)) {
            val nx = cur.opt(part)
            // Missing or null intermediate parts become empty objects; any other value stops the
            // write.
            cur = if (nx is JSONObject) nx else if (nx == null || nx == JSONObject.NULL)
                JSONObject().also { cur.put(part, it) } else throw OpsError("field '$field': '$part' is not an object")
        }
        val last = parts.last()
        // Null removes the key; other values are stored as copies, so the doc shares no JSON with
        // the caller.
        if (value == null || value == JSONObject.NULL) cur.remove(last) else cur.put(last, copy(value))
    }

    /** Convenience: build a `{"op":"batch","ops":[...]}` wrapper. */
    fun batch(ops: List<JSONObject>, label: String? = null): JSONObject =
        JSONObject().put("op", "batch").put("ops", JSONArray(ops)).also { if (label != null) it.put("label", label) }
}
