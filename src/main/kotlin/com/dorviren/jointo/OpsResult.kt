package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/** [Ops.apply] sonucu: uygulanan işlemler, geri-al işlemleri ve üretilen id'ler. */
class OpsResult(
    val applied: JSONArray,
    val inverse: JSONArray,
    val created: List<String>,
) {
    val count: Int get() = countOps(applied)
    companion object {
        /** İşlem sayısı; "batch" işlemleri içerdikleri işlemler kadar sayılır. */
        fun countOps(a: JSONArray): Int {
            var n = 0
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                // Nested batches count recursively and non-object entries are skipped; for
                // example, [set, batch[set, set]] gives 3, and a batch with no "ops" gives 0.
                n += if (o.optString("op") == "batch") countOps(o.optJSONArray("ops") ?: JSONArray()) else 1
            }
            return n
        }
    }
}
