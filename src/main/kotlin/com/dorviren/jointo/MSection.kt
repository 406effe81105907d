/*
 * Holds a timeline section and round-trips it through JSON: the read object is kept as extra, and
 * toJson copies it, then overwrites bar, kind and name.
 */
package com.dorviren.jointo

import org.json.JSONObject

/** Sección en la línea de tiempo. kind estructura; name es libre. */
class MSection(
    var bar: Double,                      // compás
    var kind: SectionKind = SectionKind.CUSTOM,
    var name: String = "",
    val extra: JSONObject = JSONObject()
) {
    fun copy(): MSection = MSection(bar, kind, name, copyObjPro(extra))
    val title: String get() = name.ifBlank { td(kind.label) }

    fun toJson(): JSONObject = copyObjPro(extra).also {
        // bar is rounded to six decimals on save, so 1.23456789 is written as 1.234568.
        it.put("bar", MNote.r6(bar)); it.put("kind", kind.key); it.put("name", name)
    }
    companion object {
        fun from(o: JSONObject): MSection = MSection(
            bar = o.optDouble("bar", 0.0).coerceAtLeast(0.0),
            kind = SectionKind.of(o.optString("kind")),
            name = o.optString("name"),
            extra = o
        )
    }
}
