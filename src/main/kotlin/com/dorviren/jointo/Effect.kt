/*
 * Holds one effect layer as mutable fields: a kind key, a start–end time window, a normalized area
 * and emitter settings. create fills these from an FxKind preset, and copyEffect duplicates every
 * field.
 */
package com.dorviren.jointo

import java.util.UUID

// 特效层：一个 kind + 起止时间 [start, end] + 一组发射/外观参数。
// [seed] 默认取 id.hashCode()，供渲染端复现同样的随机结果；
// [amp]/[freq] 是振幅与频率系数，[screen] 为屏幕层标记。
class Effect(
    var id: String,
    var kind: String,
    var x: Float = 0.5f,
    var y: Float = 0.5f,
    /** 区域宽高（归一化）。 */
    var w: Float = 0.5f,
    var h: Float = 0.5f,
    var start: Float = 0f,
    var end: Float = 3f,
    var rate: Float = 10f,
    var speed: Float = 1f,
    var size: Float = 1f,
    var life: Float = 1f,
    var angle: Float = -90f,
    var spread: Float = 30f,
    var gravity: Float = 0f,
    var wind: Float = 0f,
    var tint: Int = 0,
    var glow: Float = 0f,
    var seed: Int = id.hashCode(),
    var amp: Float = 24f,
    var freq: Float = 9f,
    var screen: Boolean = false,
) {
    /**
     * Arguments are positional, so their order must follow the constructor's; every field is a
     * primitive or string, so the copy shares no mutable state.
     */
    fun copyEffect() = Effect(
        id, kind, x, y, w, h, start, end, rate, speed, size, life,
        angle, spread, gravity, wind, tint, glow, seed, amp, freq, screen
    )
    /** kind 对应的预设；无对应时为 null。 */
    val preset: FxKind? get() = FxKind.of(kind)

    /**
     * create takes y, area, rate, life, angle, spread, gravity and glow from the preset, and fixes
     * x at 0.5.
     */
    companion object {
        /** "fx" + UUID 前 8 位。 */
        fun newId(): String = "fx" + UUID.randomUUID().toString().take(8)

        /** 预设 → 新建特效（seed = id.hashCode()）。 */
        fun create(k: FxKind, start: Float, end: Float, id: String = newId()) =
            Effect(id, k.key, 0.5f, k.y, k.w, k.h, start, end, k.rate, 1f, 1f,
                k.life, k.angle, k.spread, k.gravity, 0f, 0, k.glow, id.hashCode(),
                24f, 9f, false)
    }
}
