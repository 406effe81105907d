package com.dorviren.jointo

import androidx.compose.runtime.internal.StabilityInferred
import org.json.JSONArray
import org.json.JSONObject

/**
 * Element tool handlers: apply properties, arrange (align, distribute, group, lock, order),
 * delete, duplicate and paste style. Each reports the affected elements.
 *
 * @see DocOps
 */
@StabilityInferred(parameters = 0)
object McpDocMore {
    private lateinit var ALLPROPS: Set<String>

    /** Gives a run the document's accent colour. */
    private fun accentRun(d: DocProject, st: RunStyle): RunStyle = st.copy(color = d.accent)

    /**
     * Applies the given properties (and optional icon) to the selected elements.
     */
    private fun t_apply_properties(s: McpSession, a: JSONObject): McpResult {
        val d = McpDoc.docOf(s, a)
        val p = a.keySet()
        // At least one argument key must name a known property, and the error lists the valid
        // names in sorted order.
        if (p.none { it in ALLPROPS }) throw OpsError("no property given (valid: ${ALLPROPS.sorted().joinToString()})")
        // The icon is looked up locally first and fetched only if missing, and an unknown icon
        // fails before any edit runs.
        val icon = A.str(a, "icon")?.let { IconLib.get(it) ?: IconLib.fetch(listOf(it)).firstOrNull() ?: throw OpsError("icon '$it' not found (search_icons)") }
        val r = McpDoc.edit(d) { dd -> elems(dd, a).map { (pg, e) -> applyProps(dd, pg, e, a, icon)
            JSONObject().put("id", e.id).put("type", e.type).put("box_mm", box(e)) } }
        return McpResult.json(JSONObject().put("ok", true).put("elements", JSONArray(r)))
    }

    private fun t_arrange(s: McpSession, a: JSONObject): McpResult {
        val d0 = McpDoc.docOf(s, a)
        // op is required, and a missing op throws here.
        val op = A.str(a, "op")!!
        val r = McpDoc.edit(d0) { d ->
            val items = elems(d, a)
            val res = JSONObject()
            when (op) {
                "left", "hcenter", "right", "top", "vcenter", "bottom" -> {
                    val ao = mapOf(
                        "left" to AlignOp.LEFT,
                        "hcenter" to AlignOp.HCENTER,
                        "right" to AlignOp.RIGHT,
                        "top" to AlignOp.TOP,
                        "vcenter" to AlignOp.VCENTER,
                        "bottom" to AlignOp.BOTTOM,
                    ).getValue(op)
                    val pages = items.map { it.first }
                    // Alignment only accepts elements that are all on one page.
                    if (pages.distinct().size > 1) throw OpsError("elements must be on the same page")
                    val n = DocOps.align(d, items, ao, A.str(a, "to") == "page"); res.put("moved", n)
                }
                "distribute_h", "distribute_v" -> if (!DocOps.distribute(items, op == "distribute_h"))
                    throw OpsError("distribute needs at least 3 unlocked elements")
                "group" -> res.put("group", DocOps.group(items) ?: throw OpsError("group needs at least 2 elements"))
                "ungroup" -> if (!DocOps.ungroup(items)) throw OpsError("elements are not grouped")
                "lock", "unlock" -> DocOps.lock(items, op == "lock")
                "forward", "backward" -> DocOps.step(items, op == "forward")
                "back", "front" -> DocOps.order(items, op == "front")
                else -> throw OpsError("unknown op '$op'")
            }
            // z is the element's index in its page's element list, and group is written as JSON
            // null so the key is always present.
            res.put("elements", JSONArray(items.map { (pg, e) -> JSONObject().put("id", e.id).put("box_mm", box(e)).put("z", pg.elements.indexOf(e)).put("group", e.group ?: JSONObject.NULL).put("locked", e.locked) }))
        }
        return McpResult.json(r.put("ok", true).put("op", op))
    }

    private fun t_delete(s: McpSession, a: JSONObject): McpResult {
        val d0 = McpDoc.docOf(s, a)
        val n = McpDoc.edit(d0) {
            DocOps.delete(it, elems(it, a).map { (_, e) -> e.id })
        }
        return McpResult.json(JSONObject().put("ok", true).put("deleted", n))
    }

    /** Copies the style of the `from` element onto the `to` elements of the same type. */
    private fun t_paste_style(s: McpSession, a: JSONObject): McpResult {
        val d0 = McpDoc.docOf(s, a)
        val n = McpDoc.edit(d0) { d ->
            val src = elem(d, A.str(a, "from")!!).second
            val targets = elems(d, a, "to").map { it.second }
            val done = DocOps.pasteStyle(src.copy(), targets)
            // Styling zero targets is reported as an error, not as success.
            if (done == 0) throw OpsError("no target of the same type (${src.type})")
            done
        }
        return McpResult.json(JSONObject().put("ok", true).put("styled", n))
    }

    private fun t_duplicate(s: McpSession, a: JSONObject): McpResult {
        val d0 = McpDoc.docOf(s, a)
        val r = McpDoc.edit(d0) { d ->
            val pageTo = A.int_(a, "page")?.let { d.pages[(it - 1).coerceIn(0, d.pages.size - 1)] }
            val clones = DocOps.duplicate(
                elems(d, a),
                A.num(a, "dx") ?: if (pageTo != null) 0f else 5f,
                A.num(a, "dy") ?: if (pageTo != null) 0f else 5f,
                pageTo,
            )
            clones.map { it.id }
        }
        return McpResult.json(JSONObject().put("ok", true).put("elements", JSONArray(r)))
    }

}
