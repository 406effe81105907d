package com.dorviren.jointo

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** 걷기·고개 돌리기 모션을 프레임별 [Pose] 목록으로 만드는 순수 계산. */
object Motions {
    /** 0..1 로 자른 뒤 smoothstep. */
    fun smooth(u: Float): Float {
        val x = u.coerceIn(0f, 1f); return x * x * (3f - 2f * x)
    }
    fun lerp(a: Float, b: Float, u: Float): Float = a + (b - a) * u

    /** 사이클당 프레임 = max(6, round(스타일 기본 프레임 수/속도)). */
    fun framesPerCycle(p: WalkParams): Int =
        maxOf(6, Math.round(p.style.n / p.speed.coerceIn(0.5f, 2f)))

    /** 걸음 사이클에서 프레임 k(주기 n)의 포즈. [s]=세로 이동 배율, [dxAcc]=지금까지 누적된 가로 이동.
     *  [gh] 는 여기서 쓰지 않는다. */
    fun walkPose(
        p: WalkParams, k: Int, n: Int, s: Float, gh: Float, dxAcc: Float,
    ): Pose {
        val st = p.style
        // k % n repeats the angles every cycle. Frames k and k+n differ only in dxAcc.
        val w = 2 * PI * (k % n) / n   // 한 사이클 위 위상각
        val a = mutableMapOf<Int, Float>()
        // 다리 흔들기: 두 다리가 반대 위상
        val T = st.a * p.stride
        a[6] = (T * sin(w)).toFloat()
        a[8] = (-T * sin(w)).toFloat()
        // 무릎 굽힘: 위상을 π/3 앞당기고, 다른 무릎은 π 어긋나게
        val K = st.k * p.stride
        // Clamped at zero so a knee only bends one way. 2π/6 is the π/3 lead.
        a[7] = (K * kotlin.math.max(0.0, sin(w + 2 * PI / 6))).toFloat()
        a[9] = (-K * kotlin.math.max(0.0, sin(w + 2 * PI / 6 + PI))).toFloat()
        // 팔: 다리와 반대 위상, 팔꿈치는 고정 각
        val S = st.s * p.armSwing
        a[2] = (-S * sin(w)).toFloat(); a[4] = (S * sin(w)).toFloat()
        a[3] = -st.elbow; a[5] = st.elbow
        // 숙임
        a[0] = st.lean
        // 한 사이클에 두 번 흔들림 — TIRED 는 8° 더한다
        a[1] = if (st == WalkStyle.TIRED) (8 + 3 * sin(2 * w)).toFloat()
        else (3 * sin(2 * w)).toFloat()
        // 위아래 바운스; SNEAK 는 10 만큼 낮춘다
        var dy = (-st.b * abs(cos(w)) * p.bounce).toFloat()
        // The SNEAK offset is added after bounce, so bounce does not scale it, but s does on
        // return.
        if (st == WalkStyle.SNEAK) dy += 10f
        // 음수 방향이면 0번 각을 뒤집고 0번을 가로로 거울 반전
        val pls = LinkedHashMap<Int, Float>()
        if (p.dir < 0) {
            // This mirrors the lean already stored, so it must stay after a[0] is set.
            a[0] = -(a[0]!!); pls[0] = -1f
        }
        return Pose(dxAcc, dy * s, a, sx = pls)
    }

    /** 한 사이클([framesPerCycle] 프레임)을 cycles(1~4)번 이어 프레임마다 [walkPose] 를 부른다.
     *  travel 이면 첫 프레임 뒤로 매 프레임 앞으로 나아간다. */
    fun walk(p: WalkParams, s: Float, gh: Float): List<Pose> {
        val n = framesPerCycle(p)
        val cyc = p.cycles.coerceIn(1, 4)
        // For example, gh 200 and stride 1 give 70. With n 10, each frame after the first adds 14,
        // so frame 10 sits at 140.
        val baseStride = gh * 0.35f * p.stride       // 한 보폭(픽셀)
        val d = if (p.dir < 0) -1f else 1f            // 음수 방향=반전
        var dxAcc = 0f
        return (0 until cyc * n).map { k ->
            if (p.travel && k > 0) dxAcc += d * (baseStride / n) * 2f  // 한 사이클에 2×baseStride
            walkPose(p, k, n, s, gh, dxAcc)
        }
    }

    /** 고개 돌림 정도 [v](−1..1)를 각도와 가로 배율에 넣는다. */
    fun headTurnPose(v: Float, a: MutableMap<Int, Float>, sx: MutableMap<Int, Float>) {
        sx[1] = 1f - 0.45f * abs(v)
        a[1] = 6f * v
        a[0] = 2f * v
    }

    /** [to](−1..1) 쪽으로 [frames] 프레임에 걸쳐 부드럽게 고개를 돌린다. 가운데 프레임은 조금 더 좁힌다. */
    fun headTurn(to: Float, frames: Int = 8): List<Pose> =
        (0 until frames).map { k ->
            val v = to.coerceIn(-1f, 1f) * smooth(k / maxOf(1f, frames - 1f))
            val a = mutableMapOf<Int, Float>()
            val sx = mutableMapOf<Int, Float>()
            headTurnPose(v, a, sx)
            // With 8 frames this is frame 4, where the head width becomes 1 − 0.45|v| − 0.1.
            if (k == frames / 2) sx[1] = sx[1]!! - 0.1f
            Pose(0f, 0f, a, sx = sx)
        }
}
