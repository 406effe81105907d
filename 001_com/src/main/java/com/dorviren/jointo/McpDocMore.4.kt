package com.dorviren.jointo

import org.json.JSONObject

class McpDocMore {

    // paragraph / style patch — null → non touchée.
    private fun paraPatch(o: JSONObject): (ParaStyle) -> ParaStyle {
        // Values are parsed and validated before the lambda is built, so a bad value throws before
        // any style is touched. Align matches its key exactly; list and heading ignore case.
        val al = o.optString("align").takeIf { it.isNotEmpty() }
            ?.let { k -> HAlign.entries.firstOrNull { it.key == k } ?: throw OpsError("paragraph.align: left|center|right|justify") }
        val li = o.optString("list").takeIf { it.isNotEmpty() }
            ?.let { k -> ParaList.entries.firstOrNull { it.name.equals(k, true) } ?: throw OpsError("paragraph.list: none|bullet|number") }
        val he = o.optString("heading").takeIf { it.isNotEmpty() }
            ?.let { k -> ParaHeading.entries.firstOrNull { it.name.equals(k, true) }
                ?: throw OpsError("paragraph.heading: ${ParaHeading.entries.joinToString("|") { it.name.lowercase() }}") }
        // Out-of-range numbers are clamped, not rejected: a line_height of 5 becomes 3.0.
        val lh = if (o.has("line_height")) o.getDouble("line_height").toFloat().coerceIn(0.8f, 3.0f) else null
        val ind = if (o.has("indent")) o.getInt("indent").coerceIn(0, 6) else null
        val sa = if (o.has("space_after")) o.getDouble("space_after").toFloat().coerceIn(0f, 72f) else null
        return { s -> s.copy(
            align = al ?: s.align, list = li ?: s.list, heading = he ?: s.heading,
            lineHeight = lh ?: s.lineHeight, indent = ind ?: s.indent, spaceAfter = sa ?: s.spaceAfter) }
    }

    // --- band ------------------------------------------------------------------------------------
    // entête/pied. { left, center, right, size?, color?, line? }
    // On fusionne champ par champ avec la bande existante (patch partiel = ne touche que ce qui
    // est fourni) ; si le résultat est vide → null.
    private fun bandOf(o: JSONObject, cur: DocBand?): DocBand? {
        val b = cur ?: DocBand()
        // A missing key keeps the current text, but an explicit "" clears that slot.
        val left = o.optString("left", b.left); val center = o.optString("center", b.center)
        val right = o.optString("right", b.right)
        val size = if (o.has("size")) o.getDouble("size").toFloat().coerceIn(5f, 30f) else b.size
        // An empty color keeps the current color instead of clearing it.
        val color = o.optString("color").takeIf { it.isNotEmpty() }?.let { parseColor(it) ?: throw OpsError("band color must be #RRGGBB") } ?: b.color
        val line = if (o.has("line")) o.getBoolean("line") else b.line
        val nb = DocBand(left, center, right, size, color, line)
        // An all-empty band is returned as null.
        return if (nb.isEmpty()) null else nb
    }

}
