/*
 * Holds one slide's editing metadata and converts it to and from JSON. toJson writes only fields
 * that differ from their defaults and rounds floats with AnimSpec.r3. fromJson rebuilds the
 * object, filling absent keys with the same defaults and clamping numbers into range. isEmpty
 * tests those same defaults, so an empty meta serializes to {}.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/**
 * 각 슬라이드(=페이지)의 편집 메타 — [DocPage.slide].
 *
 * [toJson]은 기본값인 필드를 생략한다([isEmpty]==true면 빈 객체가 된다).
 */
class SlideMeta {
    var notes: String = ""
    var transition: SlideTransition = SlideTransition.NONE
    /** 전환 지속시간. */
    var tdur: Float = 0.6f
    var hidden: Boolean = false
    /** 목차 섹션명(없으면 null). */
    var section: String? = null
    /** 레이아웃 id(없으면 null). */
    var layout: String? = null
    /** 자동 넘김 간격. */
    var advance: Float = 0f
    /** 슬라이드 배경을 직접 지정했는지 여부. */
    var bgCustom: Boolean = false
    val anims: MutableList<SlideEntry> = mutableListOf()

    /**
     * Must stay in step with toJson: a field checked in only one of them makes isEmpty disagree
     * with an empty JSON object.
     */
    val isEmpty get() = notes.isEmpty() && transition == SlideTransition.NONE && !hidden &&
        section == null && layout == null && advance == 0f && !bgCustom && anims.isEmpty() && tdur == 0.6f

    fun toJson(): JSONObject = JSONObject().apply {
        if (notes.isNotEmpty()) put("notes", notes)
        if (transition != SlideTransition.NONE) put("tr", transition.key)
        if (tdur != 0.6f) put("tdur", AnimSpec.r3(tdur))
        if (hidden) put("hidden", true)
        section?.let { put("section", it) }
        layout?.let { put("layout", it) }
        if (advance != 0f) put("advance", AnimSpec.r3(advance))
        if (bgCustom) put("bgCustom", true)
        if (anims.isNotEmpty()) put("anims", JSONArray().also { ja -> anims.forEach { ja.put(it.toJson()) } })
    }

    companion object {
        fun fromJson(o: JSONObject?): SlideMeta? {
            if (o == null) return null
            return SlideMeta().also { m ->
                m.notes = o.optString("notes")
                m.transition = SlideTransition.of(o.optString("tr"))
                // Clamped to 0.1..5, so a stored 8.0 reads back as 5.
                m.tdur = o.optDouble("tdur", 0.6).toFloat().coerceIn(0.1f, 5f)
                m.hidden = o.optBoolean("hidden")
                // A missing or blank value becomes null, which is the default that toJson omits.
                m.section = o.optString("section", "").ifBlank { null }
                m.layout = o.optString("layout", "").ifBlank { null }
                // Clamped to 0..600, so a negative stored value reads back as 0.
                m.advance = o.optDouble("advance", 0.0).toFloat().coerceIn(0f, 600f)
                m.bgCustom = o.optBoolean("bgCustom")
                // Skips non-object items and any that SlideEntry.fromJson returns as null, and
                // keeps the rest in their original order.
                o.optJSONArray("anims")?.let { ja ->
                    for (i in 0 until ja.length()) ja.optJSONObject(i)?.let { ao ->
                        SlideEntry.fromJson(ao)?.let { m.anims.add(it) }
                    }
                }
            }
        }
    }
}
