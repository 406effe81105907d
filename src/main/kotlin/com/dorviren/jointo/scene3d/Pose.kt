package com.dorviren.jointo.scene3d

/**
 * Состояние позы rig'а: мутируемые TRS каждого узла + мировые матрицы.
 * Базовая = значения узлов ассета; [reset] возвращает к ней. Сэмплирует
 * [GAnim] на заданное время (с зацикливанием) и строит мировые матрицы с заданным
 * root-transform.
 */
class Pose(val asset: GltfAsset) {
    /** новая локальная трансформация, когда анимация трогает узел */
    val t = Array(asset.nodes.size) { Vec3() }
    val r = Array(asset.nodes.size) { Quat() }
    val s = Array(asset.nodes.size) { Vec3(1f, 1f, 1f) }

    /**
     * This starts the pose at the asset's base TRS rather than at identity.
     */
    init { reset() }

    fun reset() {
        for ((i, n) in asset.nodes.withIndex()) {
            t[i] = Vec3(n.t.x, n.t.y, n.t.z)
            r[i] = Quat(n.r.x, n.r.y, n.r.z, n.r.w)
            s[i] = Vec3(n.s.x, n.s.y, n.s.z)
        }
    }

    /**
     * Сэмплирует канал ([out] длиной n, переиспользуемый — БЕЗ аллокаций в горячем пути,
     * полишим/скраббим анимацию каждый кадр). Линейно между ключами; для кватернионов — slerp
     * (короткий путь). n: 4 для rotation, иначе 3. CUBICSPLINE — Hermite.
     */
    private fun sampleChannel(c: GChannel, time: Float, n: Int, out: FloatArray) {
        val ts = c.times
        val v = c.values
        val cubic = c.interp == "CUBICSPLINE"
        /** значение ключа k, компонента j; для cubic берём t_k в центре (offset по 3). */
        fun v3(k: Int, j: Int): Float = if (cubic) v[(k * 3 + 1) * n + j] else v[k * n + j]

        // With a single key, or a time before the first key, the first key is held.
        if (ts.size == 1 || time <= ts[0]) { for (j in 0 until n) out[j] = v3(0, j); return }
        val last = ts.size - 1
        if (time >= ts[last]) { for (j in 0 until n) out[j] = v3(last, j); return }

        // бинарный поиск i: ts[i] <= time < ts[i+1]
        var lo = 0; var hi = last
        // Invariant: ts[lo] <= time < ts[hi]. The loop ends with hi == lo + 1.
        while (hi - lo > 1) { val mid = (lo + hi) ushr 1; if (ts[mid] <= time) lo = mid else hi = mid }
        val t0 = ts[lo]; val t1 = ts[hi]
        val dt = t1 - t0
        // Two keys at the same time give u = 0, which avoids dividing by zero.
        val u = if (dt > 0f) (time - t0) / dt else 0f

        if (c.interp == "STEP") { for (j in 0 until n) out[j] = v3(lo, j); return }

        if (cubic) {
            // Hermite: p(u) = h00 p0 + h10 m0 + h01 p1 + h11 m1, m — касательные (×dt)
            val u2 = u * u; val u3 = u2 * u
            val h00 = 2 * u3 - 3 * u2 + 1; val h10 = u3 - 2 * u2 + u
            val h01 = -2 * u3 + 3 * u2; val h11 = u3 - u2
            for (j in 0 until n) {
                val p0 = v[(lo * 3 + 1) * n + j]; val m0 = v[(lo * 3 + 2) * n + j] * dt
                // Each cubic key stores in-tangent, value and out-tangent at offsets 0, 1 and 2. A
                // segment uses the out-tangent of lo and the in-tangent of hi, scaled by dt.
                val p1 = v[(hi * 3 + 1) * n + j]; val m1 = v[(hi * 3 + 0) * n + j] * dt
                out[j] = h00 * p0 + h10 * m0 + h01 * p1 + h11 * m1
            }
            return
        }
        if (n == 4) {
            // rotation: slerp, короткий путь
            val a = Quat(v[lo * n + 0], v[lo * n + 1], v[lo * n + 2], v[lo * n + 3])
            val b = Quat(v[hi * n + 0], v[hi * n + 1], v[hi * n + 2], v[hi * n + 3])
            val q = a.slerp(b, u)
            out[0] = q.x; out[1] = q.y; out[2] = q.z; out[3] = q.w
        } else {
            for (j in 0 until n) out[j] = v[lo * n + j] + (v[hi * n + j] - v[lo * n + j]) * u
        }
    }

    /** Сэмплировать анимацию на time (с). loop → localTime wraparound [0, длина). */
    fun sample(anim: GAnim, time: Float, loop: Boolean = true) {
        val d = anim.duration
        // Looping wraps negative times too: with d = 2 and time = -0.5, tt = 1.5. Without looping,
        // time is clamped to [0, d], and a negative d counts as 0.
        val tt = if (loop && d > 0f) ((time % d) + d) % d else time.coerceIn(0f, maxOf(d, 0f))
        val buf = FloatArray(4) // переиспользуем: на кадр — 0 аллокаций
        for (c in anim.channels) {
            val n = if (c.path == GPath.R) 4 else 3
            sampleChannel(c, tt, n, buf)
            when (c.path) {
                GPath.T -> t[c.node] = Vec3(buf[0], buf[1], buf[2])
                // Linear and cubic results are not unit length, so every sampled rotation is
                // renormalized.
                GPath.R -> r[c.node] = Quat(buf[0], buf[1], buf[2], buf[3]).normalized()
                GPath.S -> s[c.node] = Vec3(buf[0], buf[1], buf[2])
            }
        }
    }

    /** Поворот узла в локальных осях: rotation ← rotation * q. */
    fun rotateLocal(node: Int, q: Quat) {
        // A negative index means no node, and the call does nothing.
        if (node < 0) return
        r[node] = (r[node] * q).normalized()
    }

    /** Мировые матрицы всех узлов от root. */
    fun globals(root: Mat4): Array<Mat4> {
        val out = arrayOfNulls<Mat4>(asset.nodes.size)
        for (ri in asset.roots) visit(out, ri, root)
        // Nodes not reachable from any root get the root matrix itself.
        return out.map { it ?: root }.toTypedArray()
    }

    private fun visit(out: Array<Mat4?>, i: Int, parent: Mat4) {
        val n = asset.nodes[i]
        // An explicit node matrix replaces TRS, so sampled or rotated values for that node have no
        // effect here.
        val local = n.matrix ?: Mat4.fromTRS(t[i], r[i], s[i])
        val g = parent * local
        out[i] = g
        for (c in n.children) visit(out, c, g)
    }
}
