package com.dorviren.jointo

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * 모션 경로 목록의 JSON 변환과 관련 유틸.
 */
object MotionPaths {
    /** 우리가 아는 키 — 이 밖의 키는 [MotionPath.extra] 보존. */
    private val KNOWN = setOf(
        "id", "target", "shape", "gait", "pace", "ease", "turn",
        "from", "len", "loop", "sc", "app",
    )

    // ── JSON ───────────────────────────────────────────────────────
    fun toJson(list: List<MotionPath>): JSONArray = JSONArray().apply {
        list.forEach { m ->
            put(JSONObject().apply {
                // Extra keys go in first so the known fields put after them overwrite any key that
                // clashes.
                m.extra?.let { x -> x.keys().forEach { k -> put(k, x.get(k)) } }
                put("id", m.id)
                put("target", m.target.toJson())
                put("shape", m.shape.toJson())
                // 어휘(gait/pace/ease) 는 기본값이어도 항상 쓴다.
                put("gait", m.gait.name.lowercase())
                put("pace", m.pace.name.lowercase())
                // Any ease other than "linear" reads back as smooth, so only these two values
                // survive a round trip.
                put("ease", if (m.smooth) "smooth" else "linear")
                put("turn", m.turn.key)
                put("from", m.from)
                put("len", m.len)
                put("loop", m.loop)
                // 배율·적용 스위치는 기본값이면 쓰지 않는다.
                if (abs(m.scale - 1f) > 0.0001f) put("sc", Math.round(m.scale * 1000.0) / 1000.0)
                if (m.app) put("app", true)
            })
        }
    }

    /**
     * A null array gives an empty list. Entries that are not objects, or whose target or shape
     * fails to parse, are dropped.
     */
    fun fromJson(a: JSONArray?): MutableList<MotionPath> {
        val out = mutableListOf<MotionPath>()
        if (a == null) return out
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val target = PathTarget.fromJson(o.optJSONObject("target")) ?: continue
            val shape = PathShape.fromJson(o.optJSONObject("shape")) ?: continue
            // len is clamped to 2..600, from to at least 0, and sc to 0.05..20. Out-of-range input
            // is clamped, not rejected.
            val m = MotionPath(
                // id 가 비었으면 새로 만든다.
                id = o.optString("id").ifBlank { MotionPath.newId() },
                target = target, shape = shape,
                gait = PathGait.entries.find { it.name.equals(o.optString("gait"), true) }
                    ?: PathGait.GLIDE,
                pace = PathPace.entries.find { it.name.equals(o.optString("pace"), true) }
                    ?: PathPace.NORMAL,
                smooth = o.optString("ease", "smooth") != "linear",
                turn = PathTurn.of(o.optString("turn")),
                from = o.optInt("from", 0).coerceAtLeast(0),
                len = o.optInt("len", 2).coerceIn(2, 600),
                loop = o.optBoolean("loop", false),
                scale = o.optDouble("sc", 1.0).toFloat().coerceIn(0.05f, 20f),
                app = o.optBoolean("app", false),
            )
            // 알 수 없는 키는 extra 에 들고 있다가 그대로 다시 쓴다.
            JSONObject().apply {
                // Only keys outside KNOWN are kept, so known fields are never written twice on the
                // next save.
                o.keys().forEach { k -> if (k !in KNOWN) put(k, o.get(k)) }
            }.let { if (it.length() > 0) m.extra = it }
            out.add(m)
        }
        return out
    }

    // ── 유틸 ───────────────────────────────────────────────────────

    /** 요소 종류와 몇몇 속성으로 만든 서명(완전 일치를 보장하지는 않는다). */
    fun sig(e: Element): String = when (e) {
        is Stroke -> "s:${e.seed}:${e.color}"
        is ImageEl -> "i:${e.path.hashCode()}"
        is TextEl -> "x:${e.text.hashCode()}"
        is Part -> "p:${e.fill}:${e.role}"
        is Fill -> "f:${e.color}:${e.cell}"
    }

    /** 퍼핏 g 를 가리키는 경로를 지우고, 더 큰 번호의 퍼핏을 가리키던 경로의 번호를 하나 당긴다. */
    fun removePuppet(p: Project, g: Int) {
        // Removal must come first. Renumbering first would turn a path on g+1 into g, and it would
        // then be removed too.
        p.paths.removeAll { (it.target as? PathTarget.Puppet)?.g == g }
        p.paths.forEach { m ->
            (m.target as? PathTarget.Puppet)?.let { t ->
                if (t.g > g) t.g = t.g - 1
            }
        }
    }
}
