/*
 * Holds one track's external sidechain settings. `from` reads them from JSON with defaults and
 * clamping. `toJson` writes them back over `copyObjPro(extra)`, so keys it doesn't recognise go
 * back out with the saved object.
 */
package com.dorviren.jointo

import kotlin.ranges.coerceIn
import org.json.JSONObject

// 某条轨的外部侧链：source 指向触发轨
class MSidechain(
    var source: String? = null,
    var amount: Float = 0f,        // [0,1] 0 = 关闭
    var release: Float = 0.18f,    // 释放时长 [0.02,1.5]
    val extra: JSONObject = JSONObject(),
) {
    /**
     * Needs both a source and a positive amount, so an amount of 0 disables the sidechain even
     * when a source is set.
     */
    val active: Boolean get() = source != null && amount > 0f

    fun copy(): MSidechain = MSidechain(source, amount, release, copyObjPro(extra))

    fun toJson(): JSONObject = copyObjPro(extra)
        .put("source", source ?: JSONObject.NULL)
        .put("amount", j(amount))
        .put("release", j(release))

    companion object {
        // A null object gives all defaults. A missing, JSON-null or blank source becomes null.
        // Out-of-range numbers are clamped: for example, release 3.0 becomes 1.5.
        fun from(o: JSONObject?): MSidechain =
            if (o == null) MSidechain()
            else MSidechain(
                source = if (o.isNull("source")) null
                else o.optString("source").takeIf { it.isNotBlank() },
                amount = o.optDouble("amount", 0.0).toFloat().coerceIn(0f, 1f),
                release = o.optDouble("release", 0.18).toFloat().coerceIn(0.02f, 1.5f),
                extra = o,
            )
    }
}
