package com.dorviren.jointo

import org.json.JSONObject

/** Element JSON'unda grp/lk alanlarının yazım ve okuma şekli tek yerde. */
object ElementMeta {
    fun write(e: Element, o: org.json.JSONObject): org.json.JSONObject {
        // Grup yoksa alan hiç yazılmaz.
        e.group?.let { if (o.put("grp", it) == null) o.remove("grp") } ?: o.remove("grp")
        // lk is written only when true, so a missing lk reads back as false.
        if (e.locked) o.put("lk", true) else o.remove("lk")
        return o
    }

    fun read(e: Element, o: org.json.JSONObject) {
        val grp = o.optString("grp", "")
        // Empty strings and JSON nulls both read as no group.
        e.group = grp.takeIf { it.isNotEmpty() && !o.isNull("grp") }
        e.locked = o.optBoolean("lk", false)
    }
}
