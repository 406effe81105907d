/*
 * Applies edit operations (set, insert, delete, move, batch) to the JSON document held by OpsDoc,
 * changing it in place. Each handler appends a normalized copy of the op to `applied` and an op
 * that reverses it to `inverse`. `one` dispatches on the "op" string, and handlers find their
 * subject through `resolve`: the document root, an item in one of the kind's collections, or
 * element occurrences inside project frame cells. Order is carried by fractional keys in
 * `doc.keys` under "container|id"; `ensureKeys` repairs them before positional edits, and
 * `resolveAt` plus `position` turn an 'at' into a key and an index. Each project frame holds a
 * "layers" array of cells parallel to the top-level layers, so layer edits shift those cells too.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/// Applies ops to [doc], recording what was applied and how to undo it.
internal class Run(val doc: OpsDoc, val friendly: Boolean) {
    val json: JSONObject get() = doc.json
    /**
     * Ids inserted during this run, in order; an element inserted into many frames is added once.
     */
    val created = mutableListOf<String>()

    /**
     * Collections for this document kind, searched in this order by findItem, so the first
     * collection holding an id wins.
     */
    val colls: List<Coll> = Ops.colls(doc.kind)

    /// Root keys a set may never replace wholesale (lists and the id).
    private val ROOT_LOCKED = mapOf(
        DocKind.PROJECT to setOf(
            "layers", "frames", "groups", "clips", "paths", "fx", "camFollow",
            "scene.lights", "comments", "id"
        ),
        DocKind.FILM to setOf("shots", "ov", "tx", "vc", "id"),
    )

    /**
     * Walks every path segment but the last as nested objects, then returns the array under the
     * last one. Missing objects and the array are created only when [create] is set; otherwise any
     * gap returns null. For path ["scene", "lights"], a missing "scene" object is added before
     * "lights" is read or made.
     */
    fun arr(c: Coll, create: Boolean): JSONArray? {
        var o = json
        for (k in c.path.dropLast(1)) {
            var n = o.optJSONObject(k)
            if (n == null) {
                if (!create) return null
                n = JSONObject(); o.put(k, n)
            }
            o = n
        }
        val k = c.path.last()
        return o.optJSONArray(k) ?: if (create) JSONArray().also { o.put(k, it) } else null
    }

    // —— project layer / frame access ——

    fun frames(): JSONArray = if (doc.kind == DocKind.PROJECT)
        json.optJSONArray("frames") ?: JSONArray().also { json.put("frames", it) }
    else JSONArray()

    /**
     * Creates and stores an empty "layers" array when the key is absent, whatever the document
     * kind.
     */
    fun layers(): JSONArray = json.optJSONArray("layers")
        ?: JSONArray().also { json.put("layers", it) }

    /**
     * Pads the frame's cell list with empty arrays up to the layer count so every layer index has
     * a slot; longer lists are not trimmed. A bad [fi] makes getJSONObject throw.
     */
    fun frameCells(fi: Int): JSONArray {
        val f = frames().getJSONObject(fi)
        val a = f.optJSONArray("layers") ?: JSONArray().also { f.put("layers", it) }
        while (a.length() < layers().length()) a.put(JSONArray())
        return a
    }

    /**
     * A slot that holds no array is replaced by a new empty one; the second frameCells call
     * re-pads and returns the same array.
     */
    fun cell(fi: Int, li: Int): JSONArray =
        frameCells(fi).optJSONArray(li) ?: JSONArray().also { frameCells(fi).put(li, it) }

    /**
     * A missing id reads as the empty string.
     */
    fun frameId(fi: Int) = frames().getJSONObject(fi).optString("id")
    fun layerId(li: Int) = layers().getJSONObject(li).optString("id")
    /**
     * Linear scan returning the first frame with that id, or -1; layerIndex below works the same
     * way over layers.
     */
    fun frameIndex(id: String): Int {
        for (i in 0 until frames().length()) if (frameId(i) == id) return i
        return -1
    }

    fun layerIndex(id: String): Int {
        for (i in 0 until layers().length()) if (layerId(i) == id) return i
        return -1
    }

    /**
     * Builds "frameId/layerId", the container name under which a cell's order keys are stored and
     * the form cellsOf accepts as a frame-qualified parent.
     */
    fun cellContainer(fi: Int, li: Int) = "${frameId(fi)}/${layerId(li)}"

    /**
     * Entries that are not objects or lack an id map to "", which keeps list indices aligned with
     * the array.
     */
    fun ids(a: JSONArray): List<String> =
        (0 until a.length()).map { (a.opt(it) as? JSONObject)?.optString("id") ?: "" }

    /// The list item with [id], searched across all collections.
    fun findItem(id: String): ItemLoc? {
        for (c in colls) {
            val a = arr(c, false) ?: continue
            for (i in 0 until a.length()) {
                // The returned ItemLoc stores the array and index, so removals before that index
                // make it stale.
                if ((a.opt(i) as? JSONObject)?.optString("id") == id) return ItemLoc(c, a, i)
            }
        }
        return null
    }

    /// Order keys for a run, repairing invalid/duplicate ones with the longest valid
    /// subsequence kept as anchors.
    fun ensureKeys(c: String, ids: List<String>): List<String> {
        // Keys that fail FracIndex.valid become null and are regenerated. Example with A < B < C:
        // stored [A, C, B, none] keeps A and B as anchors, gives index 1 a key between A and B,
        // and gives index 3 a key after B.
        val ks = ids.map { doc.keys["$c|$it"]?.takeIf(FracIndex::valid) }
        val keep = lis(ks)
        val out = arrayOfNulls<String>(ids.size)
        var i = 0
        while (i < ids.size) {
            if (keep[i]) {
                out[i] = ks[i]; i++
            } else {
                var j = i
                // Finds the end of the run of non-anchors. Its keys fall between the last output
                // key and the next anchor, and are written back to doc.keys so later calls reuse
                // them.
                while (j < ids.size && !keep[j]) j++
                val gap = FracIndex.nBetween(if (i > 0) out[i - 1] else null,
                    if (j < ids.size) ks[j] else null, j - i)
                for (k in i until j) {
                    out[k] = gap[k - i]; doc.keys["$c|${ids[k]}"] = gap[k - i]
                }
                i = j
            }
        }
        // Every slot is filled by one of the two branches above.
        return out.map { it!! }
    }

    /// Row-indexed LIS keep-mask: longest strictly increasing subsequence of keys.
    private fun lis(ks: List<String?>): BooleanArray {
        // Patience-style search over non-null keys only: tails[m] is the position in idx of the
        // smallest tail of an increasing run of length m+1.
        val idx = ks.indices.filter { ks[it] != null }
        val tails = ArrayList<Int>()
        val prev = IntArray(idx.size) { -1 }
        for ((p, i) in idx.withIndex()) {
            val k = ks[i]!!
            var lo = 0; var hi = tails.size
            while (lo < hi) {
                val m = (lo + hi) / 2
                // Finds the first tail not less than k, so an equal key replaces that tail instead
                // of extending the run, which keeps the result strictly increasing.
                if (ks[idx[tails[m]]]!!.compareTo(k) < 0) lo = m + 1 else hi = m
            }
            if (lo > 0) prev[p] = tails[lo - 1]
            if (lo == tails.size) tails.add(p) else tails[lo] = p
        }
        val keep = BooleanArray(ks.size)
        // Walks back from the last tail through prev links to mark the kept rows; with no valid
        // keys the mask is all false.
        var p = tails.lastOrNull() ?: -1
        while (p >= 0) {
            keep[idx[p]] = true; p = prev[p]
        }
        return keep
    }

    /**
     * Turns an 'at' spec into an order key for a list whose current ids and keys are given in
     * order.
     */
    fun resolveAt(at: Any?, ids: List<String>, ks: List<String>): String {
        fun atIndex(n0: Int): String {
            // Negative indexes count from the end: with 3 ids, -1 maps to 3 (tail) and -2 to 2.
            // Out-of-range values are clamped to 0..size. The key is generated between the
            // neighbours at n-1 and n.
            val n = (if (n0 < 0) ids.size + 1 + n0 else n0).coerceIn(0, ids.size)
            return FracIndex.between(if (n > 0) ks[n - 1] else null,
                if (n < ids.size) ks[n] else null)
        }
        // No 'at' appends at the tail.
        if (at == JSONObject.NULL || at == null) return atIndex(ids.size) // default: tail
        if (at is String) {
            if (friendly && at == "start") return atIndex(0)
            if (friendly && at == "end") return atIndex(ids.size)
            // A raw key is returned as given once valid; it may equal an existing key, and
            // position then orders by id.
            if (!FracIndex.valid(at)) throw OpsError("invalid 'at' key '$at'")
            return at
        }
        if (at is Number) {
            if (!friendly) throw OpsError("'at' must be an order key (string)")
            return atIndex(at.toInt())
        }
        if (at !is JSONObject) throw OpsError("invalid 'at'")
        if (!friendly) throw OpsError("'at' must be an order key (string)")
        return when {
            at.has("index") -> atIndex(at.getInt("index"))
            at.has("before") -> {
                val i = ids.indexOf(at.getString("before"))
                if (i < 0) throw OpsError("'before' sibling '${at.getString("before")}' not found")
                atIndex(i)
            }

            at.has("after") -> {
                val i = ids.indexOf(at.getString("after"))
                if (i < 0) throw OpsError("'after' sibling '${at.getString("after")}' not found")
                // 'after' means the gap following that sibling, hence i + 1.
                atIndex(i + 1)
            }

            else -> throw OpsError("'at' object needs index, before or after")
        }
    }

    /// Sorted-position insert index for a key among ids/keys.
    fun position(ids: List<String>, ks: List<String>, at: String, id: String): Int {
        // Returns the first index whose key is greater, or equal with a greater id, so lists stay
        // sorted by (key, id). Example: keys ["b", "d"] and at "c" give index 1.
        for (i in ids.indices) if (ks[i] > at || (ks[i] == at && ids[i] > id)) return i
        return ids.size
    }

    // —— targets ——

    fun isRoot(t: String) =
        t == doc.kind.root || t == "root" || (t.isNotEmpty() && t == doc.json.optString("id"))

    /// Element occurrences of [id], optionally restricted to frame [onlyFrame].
    fun findEls(id: String, onlyFrame: Int = -1): List<ElLoc> {
        // Collects every occurrence: the same element id may sit in several frames and layers.
        // Non-project documents have no elements.
        if (doc.kind != DocKind.PROJECT) return emptyList()
        val out = mutableListOf<ElLoc>()
        val fr = frames()
        for (fi in 0 until fr.length()) {
            if (onlyFrame >= 0 && fi != onlyFrame) continue
            val cells = frameCells(fi)
            for (li in 0 until cells.length()) {
                val c = cells.optJSONArray(li) ?: continue
                for (e in 0 until c.length()) {
                    if ((c.opt(e) as? JSONObject)?.optString("id") == id) out += ElLoc(
                        fi, li, e
                    )
                }
            }
        }
        return out
    }

    /**
     * Goes through cell, which may create an empty cell, so the location's indices must still be
     * current.
     */
    fun el(l: ElLoc): JSONObject = cell(l.fi, l.li).getJSONObject(l.ei)

    /**
     * A missing or out-of-range layer counts as not static.
     */
    fun isStatic(li: Int) = layers().optJSONObject(li)?.optBoolean("static") ?: false

    /**
     * Resolution order is root, then "frameId/elementId", then a collection item, then an element
     * id across all frames. An item id therefore shadows an element with the same id, and a slash
     * at index 0 skips the qualified branch.
     */
    fun resolve(t: String): Target {
        if (t.isEmpty()) throw OpsError("target is missing")
        if (isRoot(t)) return Target.Root
        val slash = t.indexOf('/')
        if (slash > 0) { // qualified frame/element
            val fid = t.substring(0, slash)
            val fi = frameIndex(fid)
            if (fi < 0) throw OpsError("frame '$fid' not found")
            val eid = t.substring(slash + 1)
            val locs = findEls(eid, fi)
            if (locs.isEmpty()) throw OpsError("element '$eid' not found in frame '$fid'")
            // an element only on static layers is addressed across all frames
            return if (friendly && locs.all { isStatic(it.li) }) {
                // The unqualified result makes later output targets drop the frame prefix.
                Target.Els(findEls(eid), false)
            } else Target.Els(locs, true)
        }
        findItem(t)?.let { return Target.Item(it) }
        val locs = findEls(t)
        if (locs.isEmpty()) throw OpsError("no node with id '$t' (use get_project_summary to see ids)")
        return Target.Els(locs, false)
    }

    /**
     * An element's kind comes from the "t" of its first occurrence.
     */
    fun kindOf(t: Target): String = when (t) {
        Target.Root -> doc.kind.root
        is Target.Item -> t.loc.coll.kind
        is Target.Els -> Ops.elementKind(el(t.locs[0]).optString("t"))
    }

    // —— dispatch ——

    fun one(op: JSONObject, applied: JSONArray, inverse: MutableList<JSONObject>) {
        // Unknown or empty op names raise OpsError before anything changes.
        when (op.optString("op")) {
            "set" -> set(op, applied, inverse)
            "insert" -> insert(op, applied, inverse)
            "delete" -> delete(op, applied, inverse)
            "move" -> move(op, applied, inverse)
            "batch" -> {
                // A batch runs its sub-ops into local lists and records them as one applied batch
                // and one inverse batch.
                val subs = op.optJSONArray("ops") ?: throw OpsError("batch needs 'ops' array")
                val ap = JSONArray(); val inv = mutableListOf<JSONObject>()
                for (i in 0 until subs.length()) {
                    val s = subs.opt(i) as? JSONObject ?: throw OpsError("ops[$i] is not an object")
                    try {
                        one(s, ap, inv)
                    } catch (e: OpsError) {
                        // Prefixes the failing index, so nested batches yield messages like
                        // "ops[1] (batch): ops[0] (set): …". Sub-ops already run stay applied in
                        // the document, and only the local records are dropped.
                        throw OpsError("ops[$i] (${s.optString("op")}): ${e.message}")
                    }
                }
                val label = op.optString("label").ifEmpty { null }
                applied.put(Ops.batch(ap.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }, label))
                // The inverse sub-ops are reversed so undo undoes the last change first.
                inverse.add(Ops.batch(inv.reversed(), label))
            }
            "" -> throw OpsError("'op' is missing (set, insert, delete, move, batch)")
            else -> throw OpsError("unknown op '${op.optString("op")}' (set, insert, delete, move, batch)")
        }
    }

    // —— set ——

    fun set(op: JSONObject, applied: JSONArray, inverse: MutableList<JSONObject>) {
        // In friendly mode OpsSchema.field may rename the field and coerce the value; a null
        // result is stored as JSONObject.NULL.
        val t = resolve(op.optString("target"))
        var field = op.optString("field").ifEmpty { throw OpsError("'field' is missing") }
        var value: Any = if (op.has("value")) op.get("value") else JSONObject.NULL
        if (friendly) {
            val (f, v) = OpsSchema.field(kindOf(t), field, value, json)
            field = f; value = v ?: JSONObject.NULL
        }
        when (t) {
            Target.Root -> {
                // The field is checked against each locked key, paths under it and paths above it,
                // so for example "layers.0" is refused like "layers".
                if (ROOT_LOCKED.getValue(doc.kind).any {
                        field == it || field.startsWith("$it.") || it.startsWith("$field.")
                    }
                ) {
                    throw OpsError("'$field' is a list: use insert / delete / move on its items")
                }
                // The old value is read before the write so the inverse set can restore it.
                val old = Ops.getPath(json, field); Ops.setPath(json, field, value)
                applied.put(
                    JSONObject().put("op", "set").put("target", doc.kind.root).put("field", field)
                        .put("value", Ops.copy(value))
                )
                inverse.add(
                    JSONObject().put("op", "set").put("target", doc.kind.root).put("field", field)
                        .put("value", Ops.copy(old))
                )
            }

            is Target.Item -> {
                val head = field.substringBefore('.')
                // Changing an id would break lookups and order keys, so any path under "id" is
                // refused.
                if (head == "id") throw OpsError("'id' cannot be changed")
                // A frame's "layers" array must stay parallel to the project layers, so it cannot
                // be set directly.
                if (t.loc.coll.kind == "frame" && head == "layers") {
                    throw OpsError("frame contents are edited with element ops (insert into '<frameId>/<layerId>')")
                }
                val o = t.loc.obj
                val old = Ops.getPath(o, field); Ops.setPath(o, field, value)
                val id = o.getString("id")
                applied.put(
                    JSONObject().put("op", "set").put("target", id).put("field", field)
                        .put("value", Ops.copy(value))
                )
                inverse.add(
                    JSONObject().put("op", "set").put("target", id).put("field", field)
                        .put("value", Ops.copy(old))
                )
            }

            is Target.Els -> {
                val head = field.substringBefore('.')
                if (head == "id" || head == "t") throw OpsError("'$head' cannot be changed")
                // Old values are captured for every occurrence before any occurrence is written.
                val olds = t.locs.map { Ops.getPath(el(it), field) }
                for (l in t.locs) Ops.setPath(el(l), field, value)
                val eid = el(t.locs[0]).getString("id")
                val tgt = if (t.qualified) "${frameId(t.locs[0].fi)}/$eid" else eid
                applied.put(
                    JSONObject().put("op", "set").put("target", tgt).put("field", field)
                        .put("value", Ops.copy(value))
                )
                // If all occurrences had the same old value, one set on the same target undoes
                // them all.
                if (olds.all { Ops.same(it, olds[0]) }) {
                    inverse.add(
                        JSONObject().put("op", "set").put("target", tgt).put("field", field)
                            .put("value", Ops.copy(olds[0]))
                    )
                } else {
                    // Otherwise each occurrence gets its own frame-qualified set inside a batch.
                    inverse.add(Ops.batch(t.locs.mapIndexed { i, l ->
                        JSONObject().put("op", "set").put("target", "${frameId(l.fi)}/$eid")
                            .put("field", field).put("value", Ops.copy(olds[i]))
                    }))
                }
            }
        }
    }

    // —— insert ——

    fun insert(op: JSONObject, applied: JSONArray, inverse: MutableList<JSONObject>) {
        // The op's data is copied through its string form, so the caller's object is never edited.
        var kind = op.optString("kind").ifEmpty { throw OpsError("'kind' is missing") }
        var data = JSONObject(op.optJSONObject("data")?.toString() ?: "{}")
        if (friendly) {
            kind = OpsSchema.kindAlias(kind)
            data = OpsSchema.data(kind, data, json)
        }
        var id = data.optString("id")
        if (id.isEmpty()) {
            // Only friendly mode invents a missing id.
            if (!friendly) throw OpsError("data.id is missing"); id = Ids.next(); data.put(
                "id", id
            )
        }
        // A '/' would clash with the "frameId/…" target syntax, and the root name would resolve as
        // the root.
        if (id.contains('/') || id == doc.kind.root) throw OpsError("invalid id '$id'")
        if (kind in Ops.ELEMENT_KINDS || kind == "element") {
            if (doc.kind != DocKind.PROJECT) throw OpsError("elements belong to projects")
            val t = data.optString("t")
            // A specific element kind requires its mapped "t"; the generic "element" accepts any
            // known "t".
            if (kind != "element" && Ops.ELEMENT_KINDS[kind] != t) throw OpsError("data.t must be '${Ops.ELEMENT_KINDS[kind]}' for kind '$kind'")
            if (t !in Ops.ELEMENT_KINDS.values) throw OpsError("data.t must be one of ${Ops.ELEMENT_KINDS.values}")
            val parent = op.optString("parent").ifEmpty { throw OpsError("'parent' is missing: '<layerId>' (all frames) or '<frameId>/<layerId>'") }
            val (cells, qualified) = cellsOf(parent)
            var key: String? = null
            // The key is resolved from the first cell and reused for every cell, so all
            // occurrences share one order key while each cell computes its own position and gets
            // its own copy of data.
            for ((fi, li) in cells) {
                val c = cell(fi, li); val cid = cellContainer(fi, li)
                val ids = ids(c)
                // The duplicate check runs per cell, just before that cell is changed.
                if (id in ids) throw OpsError("element '$id' already exists in frame '${frameId(fi)}'")
                val ks = ensureKeys(cid, ids)
                if (key == null) key = resolveAt(op.opt("at"), ids, ks)
                val pos = position(ids, ks, key!!, id)
                c.insertAtPos(pos, JSONObject(data.toString()))
                doc.keys["$cid|$id"] = key!!
            }
            // Reached when the parent expands to no cells, as with a bare layer id in a project
            // without frames.
            if (key == null) throw OpsError("no frames to insert into")
            // The applied parent stays frame-qualified only when the insert targeted a single
            // frame.
            applied.put(
                JSONObject().put("op", "insert")
                    .put("parent", if (qualified) "${frameId(cells[0].first)}/${layerId(cells[0].second)}" else layerId(cells[0].second))
                    .put("kind", Ops.elementKind(t)).put("at", key!!).put("data", data)
            )
            inverse.add(
                JSONObject().put("op", "delete")
                    .put("target", if (qualified) "${frameId(cells[0].first)}/$id" else id)
            )
            created += id
            return
        }
        val coll = colls.firstOrNull { it.kind == kind }
            ?: throw OpsError("unknown kind '$kind' (elements: ${Ops.ELEMENT_KINDS.keys.joinToString()}; lists: ${colls.joinToString { it.kind }})")
        val parent = op.optString("parent")
        if (parent.isNotEmpty() && !isRoot(parent)) throw OpsError("'$kind' items live in '${doc.kind.root}'")
        // Ids must be unique across all collections, not just the target one.
        if (findItem(id) != null) throw OpsError("'$id' already exists")
        // Creation is requested, so the array is never null here.
        val a = arr(coll, true)!!
        val ids = ids(a)
        val ks = ensureKeys(coll.container, ids)
        val key = resolveAt(op.opt("at"), ids, ks)
        val pos = position(ids, ks, key, id)
        when (kind) {
            "layer" -> {
                // Optional "cells" maps frame id to that frame's elements for the new layer. It is
                // removed from the stored layer, and each frame gets a copy, or an empty cell, at
                // the layer's index. frameCells pads only to the old layer count, so the insert
                // keeps cells aligned.
                val cells = data.optJSONObject("cells"); data.remove("cells")
                val fr = frames()
                for (fi in 0 until fr.length()) {
                    val c = frameCells(fi)
                    c.insertAtPos(pos, cells?.optJSONArray(frameId(fi))?.let { JSONArray(it.toString()) } ?: JSONArray())
                }
                a.insertAtPos(pos, data)
            }

            "frame" -> {
                // pad: a frame has a cell for every existing layer
                val nl = layers().length()
                val fl = data.optJSONArray("layers") ?: JSONArray()
                // Extra cells would have no layer to belong to, so they are refused; missing ones
                // are padded below.
                if (fl.length() > nl) throw OpsError("frame has ${fl.length()} layer cells but the project has $nl layers")
                while (fl.length() < nl) fl.put(JSONArray())
                data.put("layers", fl)
                a.insertAtPos(pos, data)
            }

            else -> a.insertAtPos(pos, data)
        }
        // Stores the key under the collection's container so later ensureKeys calls keep it as an
        // anchor.
        doc.keys["${coll.container}|$id"] = key
        applied.put(
            JSONObject().put("op", "insert").put("parent", doc.kind.root).put("kind", kind)
                .put("at", key)
                .put("data", appliedDataWithCells(kind, JSONObject(data.toString()), pos))
        )
        inverse.add(JSONObject().put("op", "delete").put("target", id))
        created += id
    }

    /// A layer's applied data carries its non-empty per-frame cells.
    private fun appliedDataWithCells(kind: String, d: JSONObject, pos: Int): JSONObject {
        if (kind != "layer") return d
        val cells = JSONObject()
        val fr = frames()
        for (fi in 0 until fr.length()) {
            // Reads the new layer's cell at [pos] in each frame; only non-empty cells are
            // recorded.
            val c = frameCells(fi).optJSONArray(pos)
            if (c != null && c.length() > 0) cells.put(frameId(fi), JSONArray(c.toString()))
        }
        if (cells.length() > 0) d.put("cells", cells) else d.remove("cells")
        return d
    }

    /// Inserts [v] at index [i], shifting later items.
    private fun JSONArray.insertAtPos(i: Int, v: Any) = with(Ops) { insertAt(i, v) }

    /**
     * Expands an element parent into (frame index, layer index) pairs, plus whether it was
     * frame-qualified. A bare layer id covers every frame. With 3 frames and "L" at layer 1, that
     * gives [(0,1), (1,1), (2,1)] and false. Friendly mode widens a qualified static layer the
     * same way.
     */
    fun cellsOf(parent: String): Pair<List<Pair<Int, Int>>, Boolean> {
        val slash = parent.indexOf('/')
        if (slash > 0) {
            val fi = frameIndex(parent.substring(0, slash))
            if (fi < 0) throw OpsError("frame '${parent.substring(0, slash)}' not found")
            val li = layerIndex(parent.substring(slash + 1))
            if (li < 0) throw OpsError("layer '${parent.substring(slash + 1)}' not found")
            if (friendly && isStatic(li)) return (0 until frames().length()).map { it to li } to false
            return listOf(fi to li) to true
        }
        val li = layerIndex(parent)
        if (li >= 0) return (0 until frames().length()).map { it to li } to false
        throw OpsError("layer '$parent' not found (element parent must be a layer id or '<frameId>/<layerId>')")
    }

    // —— delete ——

    fun delete(op: JSONObject, applied: JSONArray, inverse: MutableList<JSONObject>) {
        val t = resolve(op.optString("target"))
        when (t) {
            Target.Root -> throw OpsError("the ${doc.kind.root} root cannot be deleted")
            is Target.Item -> {
                val loc = t.loc
                val id = loc.obj.getString("id")
                // Friendly mode keeps at least one layer and one frame, and leaves puppets to
                // another tool.
                if (friendly && loc.coll.kind == "puppet") throw OpsError("puppets are removed with the delete_puppet tool (bones and poses must be cleaned up)")
                if (friendly && loc.coll.kind == "layer" && layers().length() <= 1) throw OpsError("the last layer cannot be deleted")
                if (friendly && loc.coll.kind == "frame" && frames().length() <= 1) throw OpsError("the last frame cannot be deleted")
                // The key is captured before removal so the inverse insert restores the same
                // order.
                val ks = ensureKeys(loc.coll.container, ids(loc.arr))
                val key = ks[loc.idx]
                val data = JSONObject(loc.obj.toString())
                // Removes the layer's cell at the same index from each frame to keep cells
                // parallel, saving non-empty ones under the frame id for the inverse insert.
                if (loc.coll.kind == "layer") {
                    val cells = JSONObject()
                    for (fi in 0 until frames().length()) {
                        val fc = frameCells(fi)
                        val c = fc.optJSONArray(loc.idx) ?: JSONArray()
                        if (c.length() > 0) cells.put(frameId(fi), JSONArray(c.toString()))
                        fc.remove(loc.idx)
                    }
                    if (cells.length() > 0) data.put("cells", cells)
                }
                loc.arr.remove(loc.idx)
                // Drops the item's order key from doc.keys.
                doc.keys.remove("${loc.coll.container}|$id")
                applied.put(JSONObject().put("op", "delete").put("target", id))
                inverse.add(
                    JSONObject().put("op", "insert").put("parent", doc.kind.root)
                        .put("kind", loc.coll.kind).put("at", key).put("data", data)
                )
            }

            is Target.Els -> {
                val eid = el(t.locs[0]).getString("id")
                val inv = mutableListOf<JSONObject>()
                // Sorting by frame, layer and then descending element index lets removals in one
                // cell leave the indices still to process unchanged.
                for (l in t.locs.sortedWith(compareBy<ElLoc>({ it.fi }, { it.li }).thenByDescending { it.ei })) {
                    val c = cell(l.fi, l.li); val cid = cellContainer(l.fi, l.li)
                    val ks = ensureKeys(cid, ids(c))
                    val data = JSONObject(c.getJSONObject(l.ei).toString())
                    // Each inverse insert names the exact cell container and old key, so undo puts
                    // every occurrence back in its own cell.
                    inv.add(
                        JSONObject().put("op", "insert").put("parent", cid)
                            .put("kind", Ops.elementKind(data.optString("t")))
                            .put("at", ks[l.ei]).put("data", data)
                    )
                    c.remove(l.ei); doc.keys.remove("$cid|$eid")
                }
                applied.put(JSONObject().put("op", "delete").put("target", if (t.qualified) "${frameId(t.locs[0].fi)}/$eid" else eid))
                // A single occurrence gets a bare inverse; several are wrapped in a batch.
                inverse.add(if (inv.size == 1) inv[0] else Ops.batch(inv))
            }
        }
    }

    // —— move ——

    fun move(op: JSONObject, applied: JSONArray, inverse: MutableList<JSONObject>) {
        val target = op.optString("target")
        val parent = op.optString("parent")
        val t = resolve(target)
        when (t) {
            Target.Root -> throw OpsError("the root cannot be moved")
            is Target.Item -> {
                val loc = t.loc
                if (parent.isNotEmpty() && !isRoot(parent)) throw OpsError("'${loc.coll.kind}' items live in '${doc.kind.root}'")
                val id = loc.obj.getString("id")
                val all = ids(loc.arr); val ksAll = ensureKeys(loc.coll.container, all)
                // The old key is taken before any change so the inverse move can return the item
                // there.
                val oldKey = ksAll[loc.idx]
                // remove then reinsert at the target position
                val ids2 = all.toMutableList(); val ks2 = ksAll.toMutableList(); val obj = loc.obj
                // The item is removed first so 'at' resolves among its siblings only; pos is then
                // its index in the final list.
                loc.arr.remove(loc.idx); ids2.removeAt(loc.idx); ks2.removeAt(loc.idx)
                val key = resolveAt(op.opt("at"), ids2, ks2)
                val pos = position(ids2, ks2, key, id)
                loc.arr.insertAtPos(pos, obj)
                // keep per-frame layer cells aligned with the moved layer
                if (loc.coll.kind == "layer") {
                    for (fi in 0 until frames().length()) {
                        val fc = frameCells(fi)
                        val c = fc.optJSONArray(loc.idx) ?: JSONArray()
                        fc.remove(loc.idx); fc.insertAtPos(pos, c)
                    }
                }
                doc.keys["${loc.coll.container}|$id"] = key
                applied.put(
                    JSONObject().put("op", "move").put("target", id).put("parent", doc.kind.root)
                        .put("at", key)
                )
                inverse.add(
                    JSONObject().put("op", "move").put("target", id).put("parent", doc.kind.root)
                        .put("at", oldKey)
                )
            }

            is Target.Els -> {
                val eid = el(t.locs[0]).getString("id")
                // No parent keeps each occurrence in its own layer; a qualified parent must be in
                // the target's frame; a bare layer id applies to every frame.
                val destLayer: Int? = when {
                    parent.isEmpty() -> null
                    parent.contains('/') -> {
                        if (!t.qualified) throw OpsError("a frame-qualified parent needs a frame-qualified target ('<frameId>/$eid')")
                        val cells = cellsOf(parent).first
                        if (frameIndex(parent.substringBefore('/')) != t.locs[0].fi) throw OpsError("elements move within their frame; insert a copy to place it in another frame")
                        cells[0].second
                    }

                    else -> layerIndex(parent).takeIf { it >= 0 }
                        ?: throw OpsError("layer '$parent' not found")
                }
                var key: String? = null
                val inv = mutableListOf<JSONObject>()
                // Same descending order as delete, so removals don't shift pending indices.
                for (l in t.locs.sortedWith(compareBy<ElLoc>({ it.fi }, { it.li }).thenByDescending { it.ei })) {
                    val src = cell(l.fi, l.li); val scid = cellContainer(l.fi, l.li)
                    val sks = ensureKeys(scid, ids(src))
                    val oldKey = sks[l.ei]
                    val obj = src.getJSONObject(l.ei); src.remove(l.ei)
                    doc.keys.remove("$scid|$eid")
                    val dli = destLayer ?: l.li
                    val dst = cell(l.fi, dli); val dcid = cellContainer(l.fi, dli)
                    val dids = ids(dst); val dks = ensureKeys(dcid, dids)
                    // The key comes from the first destination cell and is reused for every
                    // occurrence.
                    if (key == null) key = resolveAt(op.opt("at"), dids, dks)
                    dst.insertAtPos(position(dids, dks, key!!, eid), obj)
                    doc.keys["$dcid|$eid"] = key!!
                    // Each inverse moves the occurrence back to its source cell container at its
                    // old key.
                    inv.add(
                        JSONObject().put("op", "move")
                            .put("target", "${frameId(l.fi)}/$eid").put("parent", scid)
                            .put("at", oldKey)
                    )
                }
                applied.put(
                    JSONObject().put("op", "move")
                        .put("target", if (t.qualified) "${frameId(t.locs[0].fi)}/$eid" else eid)
                        .put("at", key)
                        .also {
                            // "parent" is written only when a destination layer was given.
                            if (destLayer != null) it.put(
                                "parent",
                                if (t.qualified) "${frameId(t.locs[0].fi)}/${layerId(destLayer)}" else layerId(
                                    destLayer
                                )
                            )
                        })
                inverse.add(if (inv.size == 1) inv[0] else Ops.batch(inv))
            }
        }
    }

    // —— locations ——

    class ItemLoc(val coll: Coll, val arr: JSONArray, val idx: Int) {
        /**
         * Read live through [idx], so it points at whatever now sits at that index after the array
         * changes.
         */
        val obj: JSONObject get() = arr.getJSONObject(idx)
    }

    /**
     * Frame index, layer index and position of one element occurrence within its cell.
     */
    class ElLoc(val fi: Int, val li: Int, val ei: Int)
    /**
     * What a target string resolves to: the root, a collection item, or element occurrences whose
     * qualified flag decides whether output targets carry the frame id.
     */
    sealed class Target {
        object Root : Target()
        class Item(val loc: ItemLoc) : Target()
        class Els(val locs: List<ElLoc>, val qualified: Boolean) : Target()
    }
}
