/*
 * Holds an image element's frame: a shape, a corner ratio and cells, each with an optional photo.
 * fromJson checks and clamps stored data, and toJson writes it back rounded.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

// 图像元素的一帧。JSON 键：s = 形状（rect / rrect / oval / heart / arch，
// 未知时回落 rect）；r = 圆角比例 0–0.5（为 0 时不写出）；c = 每格的
// [x,y,w,h] 归一化小数（0–1）；ph = 每格照片（null = 无）。
class ElFrame(
    val shape: String,
    val r: Float,
    val cells: List<FloatArray>,
    val photos: MutableList<String?>,
) {
    /**
     * Each cell array is copied and the photo list is new, so editing the copy leaves this frame
     * unchanged.
     */
    fun copyFrame() = ElFrame(
        shape, r,
        cells.map { it.copyOf() },
        photos.toMutableList()
    )

    companion object {
        val SHAPES = setOf("rect", "rrect", "oval", "heart", "arch")

        fun fromJson(o: JSONObject?): ElFrame? {
            if (o == null) return null
            val ca = o.optJSONArray("c") ?: return null
            // Cells with fewer than four numbers are skipped, missing values become 0, and each
            // value is clamped, so 1.4 becomes 1.
            val cells = (0 until ca.length()).mapNotNull { i ->
                ca.optJSONArray(i)?.takeIf { it.length() >= 4 }?.let { a ->
                    FloatArray(4) { k -> a.optDouble(k, 0.0).toFloat().coerceIn(0f, 1f) }
                }
            }
            // Without any valid cell the whole frame reads as absent.
            if (cells.isEmpty()) return null
            val pa = o.optJSONArray("ph")
            // Photos follow cells by index; a missing or shorter ph array, or a blank entry,
            // leaves that cell without a photo.
            val photos = MutableList(cells.size) { i ->
                if (pa == null || pa.isNull(i)) null
                else pa.optString(i).takeIf { it.isNotBlank() }
            }
            return ElFrame(
                shape = o.optString("s", "rect").takeIf { it in SHAPES } ?: "rect",
                r = o.optDouble("r", 0.0).toFloat().coerceIn(0f, 0.5f),
                cells = cells,
                photos = photos
            )
        }
    }

    /** 同形状、同格位的新帧，照片全部清空。 */
    fun fresh() = ElFrame(shape, r, cells.map { it.copyOf() },
        MutableList(cells.size) { null })

    fun toJson(): JSONObject {
        val o = JSONObject().put("s", shape)
        if (r > 0f) o.put("r", Math.round(r * 1000.0) / 1000.0)
        o.put("c", JSONArray().apply {
            // Cell values keep four decimals, so 0.123456 is written as 0.1235.
            cells.forEach { c -> put(JSONArray().apply { c.forEach { put(Math.round(it * 10000.0) / 10000.0) } }) }
        })
        o.put("ph", JSONArray().apply { photos.forEach { put(it ?: JSONObject.NULL) } })
        return o
    }
}
