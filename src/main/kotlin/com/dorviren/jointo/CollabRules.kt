/*
 * Decides whether a member's ops may be applied, returning null to accept or a short reason code
 * to reject. check flattens nested batches and rules on role and class state first. It then
 * replays the ops one by one on a deep copy of the document, so each op is judged against the
 * state that earlier ops produce. Each non-comment op goes to allowed, which resolves its target
 * through Run and requires every touched frame/layer cell to pass allowedCell.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/** Permission gate for incoming ops: host and teacher pass; a locked or following
 *  class blocks everyone else; a viewer may only touch comments; an assigned member
 *  may only touch its assigned frames/layers. */
object CollabRules {

    fun check(doc: OpsDoc, ops: JSONArray, m: CollabMember?, cls: CollabClass): String? {
        if (m == null) return "role"
        if (m.role == "host" || m.role == "teacher") return null
        val flat = flatten(ops)
        val onlyComments: () -> Boolean = { flat.all { isComment(doc, it) } }
        // Runs before the viewer check, so a viewer's comment-only ops are still rejected as
        // "locked" while the class is locked or following.
        if (cls.on && (cls.locked || cls.follow)) return "locked"
        if (m.role == "viewer") return if (onlyComments()) null else "viewer"
        // A member with no assignment may change anything.
        val a = m.assign ?: return null
        // The JSON round-trip gives a deep copy, so replaying the ops never alters the caller's
        // document.
        val work = OpsDoc(doc.kind, JSONObject(doc.json.toString()), HashMap(doc.keys))
        for (op in flat) {
            if (!isComment(work, op) && !allowed(work, op, a)) return "assign"
            // Apply the op to the working copy so later ops are checked against
            // the resulting state; a failing op leaves the copy unchanged.
            try { Ops.apply(work, JSONArray().put(op)) } catch (_: Throwable) {}
        }
        return null
    }

    fun flatten(ops: JSONArray): List<JSONObject> {
        val out = ArrayList<JSONObject>()
        for (i in 0 until ops.length()) {
            val o = ops.optJSONObject(i) ?: continue
            // Recursive, so [a, batch[b, batch[c]]] becomes [a, b, c]; entries that are not
            // objects are dropped.
            if (o.optString("op") == "batch") out.addAll(flatten(o.optJSONArray("ops") ?: JSONArray()))
            else out.add(o)
        }
        return out
    }

    private fun isComment(doc: OpsDoc, op: JSONObject): Boolean {
        val oname = op.optString("op")
        // Non-insert ops count as comment ops when their target matches an id in the comments
        // array.
        if (oname == "insert") return op.optString("kind") == "comment"
        val t = op.optString("target")
        val cm = doc.json.optJSONArray("comments") ?: return false
        for (i in 0 until cm.length()) if (cm.optJSONObject(i)?.optString("id") == t) return true
        return false
    }

    private fun allowed(doc: OpsDoc, op: JSONObject, a: CollabAssign): Boolean {
        val run = Run(doc, false)
        return try {
            when (op.optString("op")) {
                "insert" -> {
                    val kind = op.optString("kind")
                    if (!Ops.ELEMENT_KINDS.containsKey(kind) && kind != "element") return false
                    run.cellsOf(op.optString("parent")).first.all { (fi, li) -> allowedCell(run, a, fi, li) }
                }
                "delete", "set", "move" -> {
                    val t = run.resolve(op.optString("target"))
                    when (t) {
                        is Run.Target.Els -> {
                            var ok = t.locs.all { allowedCell(run, a, it.fi, it.li) }
                            val np = op.optString("parent", "")
                            // A move to a non-empty parent must also pass on every destination
                            // cell.
                            if (op.optString("op") == "move" && np.isNotEmpty())
                                ok = ok && run.cellsOf(np).first.all { (fi, li) -> allowedCell(run, a, fi, li) }
                            ok
                        }
                        is Run.Target.Item -> {
                            // Frame items accept only set, only on a frame within the assignment,
                            // and never on a layers field.
                            op.optString("op") == "set" && t.loc.coll.kind == "frame" &&
                                (a.frames?.contains(t.loc.obj.optString("id")) != false) &&
                                (!op.optString("field").substringBefore('.').equals("layers"))
                        }
                        else -> false
                    }
                }
                else -> false
            }
        } catch (_: Throwable) { false }
    }

    private fun allowedCell(run: Run, a: CollabAssign, fi: Int, li: Int): Boolean {
        // A null list leaves that axis open: frames=[f1] with layers=null allows any layer in f1.
        return (a.frames?.contains(run.frameId(fi)) != false) &&
               (a.layers?.contains(run.layerId(li)) != false)
    }
}
