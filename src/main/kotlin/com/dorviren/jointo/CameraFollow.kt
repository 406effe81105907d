package com.dorviren.jointo

import kotlin.math.ceil
import kotlin.math.floor

/** The follow active at the playhead, otherwise the first one. */
val EditorState.followHere: CamFollow?
    get() = CameraFollow.active(project, time) ?: project.camFollow.firstOrNull()

/**
 * Starts following puppet [g] at the playhead until the project end;
 * a follow of the same puppet already active there is returned as-is.
 */
fun EditorState.addFollow(g: Int): CamFollow? {
    if (g !in project.rig.puppets.indices) {
        message = tr("Önce bir kukla seç")
        return null
    }
    val already = CameraFollow.active(project, time)
    if (already != null && already.g == g) return already
    // Ends at the project end but at least 1 s after the playhead; a playhead at 9.5 in a 10 s
    // project ends at 10.5.
    val en = project.timelineSeconds.coerceAtLeast(time + 1f)
    val st = if (en - time < 1f) 0f else time // near the end → follow from the start
    val f = CamFollow(g, st, en)
    studioAction { project.camFollow.add(f) }
    touchAll()
    message = trf("Kamera %s kuklasını takip ediyor", puppetName(g))
    return f
}

fun EditorState.removeFollow(f: CamFollow) {
    if (project.camFollow.none { it === f }) return
    studioAction { project.camFollow.removeAll { it === f } }
    touchAll()
}

/** Changes a property — keeps the end at least 0.1 s after the start. */
fun EditorState.editFollow(f: CamFollow, key: String, change: (CamFollow) -> Unit) {
    if (project.camFollow.none { it === f }) return
    studioEdit("follow:${System.identityHashCode(f)}:$key") {
        change(f)
        if (f.en < f.st + 0.1f) f.en = f.st + 0.1f
    }
    touchAll()
}

/**
 * Bakes the follow into camera-track keys (sampled at the project fps with
 * `cameraAt` + [CameraFollow.apply], simplified with tolerance 0.25) and removes
 * the follow. Existing camera keys in the range are overwritten.
 */
fun EditorState.bakeFollow(f: CamFollow) {
    if (project.camFollow.none { it === f }) return
    val fps = project.fps.coerceAtLeast(1).toFloat()
    // First and last frame indices inside [st, en], with 1e-4 slack for float error. At 24 fps, st
    // 1.0 and en 2.0 give indices 24 to 48, so 25 samples.
    val i0 = ceil(f.st * fps - 1e-4f).toInt().coerceAtLeast(0)
    val i1 = floor(f.en * fps + 1e-4f).toInt()
    if (i1 < i0) { removeFollow(f); return } // no sample — just remove
    val times = FloatArray(i1 - i0 + 1) { (i0 + it) / fps }
    val vals = times.map { t ->
        val k = KeyAnim.cameraAt(project, t) ?: Track.CAMERA_IDENTITY
        CameraFollow.apply(project, f, t, k)
    }
    studioAction {
        val trk = project.tracks.firstOrNull { it.isCamera }
            ?: Track(-100000).also { project.tracks.add(it) }
        // yarım karelik pay
        val tol = 0.5f / fps
        // Keys within half a frame of the sampled range are dropped, so the baked keys replace the
        // old ones instead of mixing with them.
        trk.keys.removeAll { it.t >= times.first() - tol && it.t <= times.last() + tol } // range overwrite
        // simplify için r/z ölçeklenir; anahtarlar ölçeksiz değerlerle yazılır.
        val simpl = vals.map { v -> floatArrayOf(v[0], v[1], v[2] * 1000f, v[3] * 10f) }
        for (k in PathMotion.simplify(times, simpl, 0.25f))
            trk.keys.add(Key(times[k], vals[k], Ease.LINEAR))
        trk.sort()
        project.camFollow.removeAll { it === f }
    }
    touchAll()
    message = tr("Takip kamera anahtarlarına pişirildi")
}
