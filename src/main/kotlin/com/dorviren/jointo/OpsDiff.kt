package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/**
 * Derives the op batch turning the document into `b`, including frame-cell
 * compression (per-frame runs of the same op collapsed into one bare op).
 *
 * Every element in both documents must carry a unique id; [check] throws
 * otherwise.
 */
internal object OpsDiff {
    fun diff(doc: OpsDoc, b: JSONObject): JSONArray {
        val run = Run(doc, false)
        val a = doc.json
        val root = doc.kind.root
        val out = ArrayList<JSONObject>()
        val colls = Ops.colls(doc.kind)
        val top = colls.map { it.path.first() }.toSet()

        // Top-level / scene scalars; scene lights are skipped.
        for (k in (a.keySet() + b.keySet()).sorted()) {
            // Collection roots are diffed per element below, not as whole values.
            if (k in IGNORE || k in top) continue
            if (!Ops.same(a.opt(k), b.opt(k))) out.add(setop(root, k, b.opt(k)))
        }
        if (doc.kind == DocKind.PROJECT) {
            val sa = a.optJSONObject("scene") ?: JSONObject()
            val sb = b.optJSONObject("scene") ?: JSONObject()
            for (k in (sa.keySet() + sb.keySet()).sorted()) {
                if (k == "lights") continue
                if (!Ops.same(sa.opt(k), sb.opt(k))) out.add(setop(root, "scene.$k", sb.opt(k)))
            }
        }

        // ── Collections ──────────────────────────────────────────
        // Rank order: layers 0, other collections 1, frames 2.
        val order = colls.sortedBy { if (it.kind == "layer") 0 else if (it.kind == "frame") 2 else 1 }
        val bLayers = b.optJSONArray("layers") ?: JSONArray()
        // Only projects have frames, so for other kinds new layers never carry cells.
        val aFrameIds = if (doc.kind == DocKind.PROJECT) {
            val af = run.frames(); run.ids(af).toSet()
        } else emptySet()
        val bFrames = b.optJSONArray("frames") ?: JSONArray()

        for (c in order) {
            val aa = run.arr(c, false) ?: JSONArray()
            val ba = arrayAt(b, c.path) ?: JSONArray()
            val aIds = run.ids(aa); val bIds = run.ids(ba)
            check(c, aIds); check(c, bIds)
            val bSet = bIds.toSet(); val aSet = aIds.toSet()
            // Stable fractional keys for surviving a siblings.
            val keyOf = HashMap<String, String>()
            run.ensureKeys(c.container, aIds).forEachIndexed { i, k -> keyOf[aIds[i]] = k }
            for (id in aIds) if (id !in bSet) out.add(JSONObject().put("op", "delete").put("target", id))

            // Forward walk keeping a stable set (LIS by b-position); everything
            // else is (re)placed: `move` for surviving a ids, `insert` (with its
            // frame cells for layers) for everything new from b.
            val remaining = aIds.filter { it in bSet }
            val stable = stableSet(remaining, bIds.filter { it in aSet })
            var prev: String? = null
            for ((i, id) in bIds.withIndex()) {
                if (id in stable) { prev = keyOf[id]; continue }
                // The new key goes after the last placed key and before the next stable sibling's
                // key. Stable ids keep their keys, so only non-stable ids get ops.
                val next = bIds.subList(i + 1, bIds.size).firstOrNull { it in stable }?.let { keyOf[it] }
                val k = FracIndex.between(prev, next)
                if (id in aSet) {
                    out.add(JSONObject().put("op", "move").put("target", id)
                        .put("parent", root).put("at", k))
                } else {
                    // This is a deep copy, so later puts such as "cells" don't change b.
                    val data = JSONObject(ba.getJSONObject(i).toString())
                    if (c.kind == "layer") {
                        // New layers carry their non-empty cell runs from
                        // frames that already exist.
                        val cells = JSONObject()
                        for (fi in 0 until bFrames.length()) {
                            val fo = bFrames.getJSONObject(fi)
                            val fid = fo.optString("id")
                            if (fid !in aFrameIds) continue
                            // The frame's `layers` is indexed by the layer's b-position i, not by
                            // id. Only frames already in a contribute here, since frames new in b
                            // carry their own cells.
                            val run = fo.optJSONArray("layers")?.optJSONArray(i)
                            if (run != null && run.length() > 0) {
                                cells.put(fid, JSONArray(run.toString()))
                            }
                        }
                        if (cells.length() > 0) data.put("cells", cells)
                    }
                    out.add(JSONObject().put("op", "insert").put("parent", root)
                        .put("kind", c.kind).put("at", k).put("data", data))
                }
                // Later non-stable ids are keyed after this one, so consecutive inserts and moves
                // keep their b order.
                prev = k
            }
            // Field-level diff for surviving ids. A frame's `layers` is
            // handled by the frame-cell diff below.
            for (i in 0 until ba.length()) {
                val bo = ba.getJSONObject(i); val id = bo.optString("id")
                if (id !in aSet) continue
                val ao = aa.getJSONObject(aIds.indexOf(id))
                for (k in (ao.keySet() + bo.keySet()).sorted()) {
                    // A frame's `layers` holds cell contents, which the frame-cell pass diffs slot
                    // by slot.
                    if (k == "id" || (c.kind == "frame" && k == "layers")) continue
                    if (!Ops.same(ao.opt(k), bo.opt(k))) out.add(setop(id, k, bo.opt(k)))
                }
            }
        }
        if (doc.kind != DocKind.PROJECT) return JSONArray(out)

        // ── Frame cells: per (frame, layer) cell-slot diff ────────
        // Layers static in both a and b are diffed once, with bare targets.
        val aLayers = a.optJSONArray("layers") ?: JSONArray()
        val aLayerIdx = HashMap<String, Int>()
        for (i in 0 until aLayers.length()) aLayerIdx[aLayers.getJSONObject(i).optString("id")] = i
        val aFrames = run.frames()
        val aFrameIdx = HashMap<String, Int>()
        for (i in 0 until aFrames.length()) aFrameIdx[aFrames.getJSONObject(i).optString("id")] = i
        val bFrameIds = (0 until bFrames.length()).map { bFrames.getJSONObject(it).optString("id") }
        val newFrames = bFrameIds.filter { it !in aFrameIdx }.toSet()

        val deletes = ArrayList<CellOp>()
        val places = ArrayList<CellOp>()
        val sets = ArrayList<CellOp>()
        val staticDone = HashSet<String>()
        for ((bfi, fid) in bFrameIds.withIndex()) {
            // Frames new in b produce no cell ops here.
            val afi = aFrameIdx[fid] ?: continue // frame new in b: no cell diff
            val bf = bFrames.getJSONObject(bfi)
            for (bli in 0 until bLayers.length()) {
                val lid = bLayers.getJSONObject(bli).optString("id")
                val ali = aLayerIdx[lid] ?: continue
                val bare = aLayers.getJSONObject(ali).optBoolean("static", false) &&
                    bLayers.getJSONObject(bli).optBoolean("static", false)
                // HashSet.add returns false on a repeat, so a layer that is static in both a and b
                // is diffed only in the first shared frame.
                if (bare && !staticDone.add(lid)) continue
                val aCell = run.cell(afi, ali)
                val bCell = bf.optJSONArray("layers")?.optJSONArray(bli) ?: JSONArray()
                cellDiff(run, fid, lid, aCell, bCell, bare, deletes, places, sets)
            }
        }

        val aOcc = occurrences(aFrames); val bOcc = occurrences(bFrames)
        val allB = bFrameIds.toSet()

        // Deletes collapse when the element is in none of the new frames and
        // the group covers all its occurrences in a; inserts when no frame is
        // new and the group covers every frame of b; sets when the group
        // covers all occurrences in b.
        out.addAll(compress(deletes) { g ->
            g.el !in newFramesHaving(bOcc, newFrames) && g.frames == (aOcc[g.el] ?: emptySet<String>())
        })
        // An insert collapses only if b adds no frames and the identical insert appears in every
        // frame of b.
        out.addAll(compress(places) { g ->
            g.kind == "insert" && newFrames.isEmpty() && g.frames == allB
        })
        // A set collapses only if it reaches every frame where the element occurs in b.
        out.addAll(compress(sets) { g -> g.frames == (bOcc[g.el] ?: emptySet<String>()) })
        return JSONArray(out)
    }

    private fun newFramesHaving(occ: Map<String, Set<String>>, newFrames: Set<String>) =
        occ.filterValues { fs -> fs.any { it in newFrames } }.keys

    private class CellOp(
        val kind: String, val frame: String, val el: String,
        val op: JSONObject, val group: String?, val bare: JSONObject?,
    )

    private class Group(val kind: String, val el: String, val frames: Set<String>)

    /** Emits a group of per-frame ops, one per distinct frame, as its single
     *  bare op when `ok` accepts it; otherwise emits the ops as they are. */
    private fun compress(list: List<CellOp>, ok: (Group) -> Boolean): List<JSONObject> {
        val byGroup = list.filter { it.group != null }.groupBy { it.group!! }
        val out = ArrayList<JSONObject>()
        val emitted = HashSet<String>()
        for (c in list) {
            // Ops with no group key, such as moves and static-layer ops, are emitted one by one in
            // list order.
            val g = c.group ?: run { out.add(c.op); continue }
            if (!emitted.add(g)) continue
            val members = byGroup.getValue(g)
            val frames = members.map { it.frame }.toSet()
            // A group collapses only if it has at least two members, each in a distinct frame, and
            // the predicate accepts it. The bare op then takes the place of the first member.
            if (members.size > 1 && frames.size == members.size &&
                ok(Group(c.kind, c.el, frames))
            ) out.add(c.bare!!)
            else members.forEach { out.add(it.op) }
        }
        return out
    }

    /** Frame ids each element id occurs in. */
    private fun occurrences(frames: JSONArray): Map<String, Set<String>> {
        val m = HashMap<String, MutableSet<String>>()
        for (fi in 0 until frames.length()) {
            val f = frames.getJSONObject(fi); val fid = f.optString("id")
            val ls = f.optJSONArray("layers") ?: continue
            for (li in 0 until ls.length()) {
                val c = ls.optJSONArray(li) ?: continue
                for (ei in 0 until c.length()) {
                    val id = c.optJSONObject(ei)?.optString("id") ?: continue
                    m.getOrPut(id) { HashSet() }.add(fid)
                }
            }
        }
        return m
    }

    /** Cell-slot diff: deletes, then moves/inserts in b order, then field sets.
     *  Each op also records its group key and bare form for [compress]. */
    private fun cellDiff(
        run: Run, fid: String, lid: String, aCell: JSONArray, bCell: JSONArray,
        bare: Boolean,
        deletes: MutableList<CellOp>, places: MutableList<CellOp>, sets: MutableList<CellOp>,
    ) {
        val container = "$fid/$lid"
        val aIds = run.ids(aCell); val bIds = run.ids(bCell)
        // check reads only the kind, and only for its error message.
        check(Coll("element", emptyList()), aIds); check(Coll("element", emptyList()), bIds)
        val aSet = aIds.toSet(); val bSet = bIds.toSet()
        val keyOf = HashMap<String, String>()
        run.ensureKeys(container, aIds).forEachIndexed { i, k -> keyOf[aIds[i]] = k }
        // Bare ops on static layers address the layer directly. Otherwise the parent is the
        // per-frame "fid/lid" container.
        val parent = if (bare) lid else container

        for (id in aIds) if (id !in bSet) {
            val op = JSONObject().put("op", "delete").put("target", tgt(bare, fid, id))
            deletes.add(CellOp("delete", fid, id, op,
                if (bare) null else "d|$id", JSONObject().put("op", "delete").put("target", id)))
        }
        val stable = stableSet(aIds.filter { it in bSet }, bIds.filter { it in aSet })
        var prev: String? = null
        for ((i, id) in bIds.withIndex()) {
            if (id in stable) { prev = keyOf[id]; continue }
            val next = bIds.subList(i + 1, bIds.size).firstOrNull { it in stable }?.let { keyOf[it] }
            val k = FracIndex.between(prev, next)
            if (id in aSet) {
                val op = JSONObject().put("op", "move").put("target", tgt(bare, fid, id)).put("at", k)
                // Moves are never grouped.
                places.add(CellOp("move", fid, id, op, null, null))
            } else {
                val data = bCell.getJSONObject(i)
                val kind = Ops.elementKind(data.optString("t"))
                val op = JSONObject().put("op", "insert").put("parent", parent)
                    .put("kind", kind).put("at", k).put("data", JSONObject(data.toString()))
                places.add(CellOp("insert", fid, id, op,
                    if (bare) null else "i|$id|$lid|$k|$data",
                    JSONObject().put("op", "insert").put("parent", lid).put("kind", kind)
                        .put("at", k).put("data", JSONObject(data.toString()))))
            }
            prev = k
        }
        for (i in 0 until bCell.length()) {
            val bo = bCell.getJSONObject(i); val id = bo.optString("id")
            if (id !in aSet) continue
            val ao = aCell.getJSONObject(aIds.indexOf(id))
            for (k in (ao.keySet() + bo.keySet()).sorted()) {
                if (k == "id" || Ops.same(ao.opt(k), bo.opt(k))) continue
                val v = Ops.copy(bo.opt(k))
                val op = JSONObject().put("op", "set").put("target", tgt(bare, fid, id)).put("field", k).put("value", v)
                // The value is part of the key, so sets of the same field to different values stay
                // per-frame.
                sets.add(CellOp("set", fid, id, op, if (bare) null else "s|$id|$k|${JSONObject.wrap(v)}",
                    JSONObject().put("op", "set").put("target", id).put("field", k)
                        .put("value", Ops.copy(bo.opt(k)))))
            }
        }
    }

    /** Longest subsequence of [bOrder] that keeps the relative order of
     *  [aOrder] (both hold the same ids), found as the longest increasing
     *  run of a-positions. */
    private fun stableSet(aOrder: List<String>, bOrder: List<String>): Set<String> {
        val pos = HashMap<String, Int>(); for (i in aOrder.indices) pos[aOrder[i]] = i
        val seq = bOrder.map { pos[it]!! }
        val tails = ArrayList<Int>(); val prev = IntArray(seq.size) { -1 }
        for (i in seq.indices) {
            var lo = 0; var hi = tails.size
            while (lo < hi) { val m = (lo + hi) / 2; if (seq[tails[m]] < seq[i]) lo = m + 1 else hi = m }
            if (lo > 0) prev[i] = tails[lo - 1]
            if (lo == tails.size) tails.add(i) else tails[lo] = i
        }
        val keep = HashSet<String>(); var p = tails.lastOrNull() ?: -1
        while (p >= 0) { keep.add(bOrder[p]); p = prev[p] }
        return keep
    }

    private fun arrayAt(o: JSONObject, path: List<String>): JSONArray? {
        var cur: JSONObject = o
        for (k in path.dropLast(1)) cur = cur.optJSONObject(k) ?: return null
        return cur.optJSONArray(path.last())
    }

    private fun check(c: Coll, ids: List<String>) {
        if (ids.any { it.isEmpty() })
            throw OpsError("diff: ${c.kind} without id (run Ids.ensure first)")
        // Duplicate ids would make the key map and LIS positions ambiguous.
        if (ids.toSet().size != ids.size) throw OpsError("diff: duplicate ${c.kind} id")
    }

    private fun setop(t: String, f: String, v: Any?): JSONObject =
        JSONObject().put("op", "set").put("target", t).put("field", f).put("value", Ops.copy(v))

    private fun tgt(bare: Boolean, fid: String, id: String) = if (bare) id else "$fid/$id"

    /**
     * These top-level keys are never diffed.
     */
    private val IGNORE = setOf("updatedAt", "app")
}
