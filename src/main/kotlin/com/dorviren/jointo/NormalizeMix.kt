package com.dorviren.jointo

/** Projeyi hedef ses yüksekliğine normalize eder. */
internal suspend fun normalizeMix(q: MusicProject, v: Double): MusicLoudness.Result =
    MusicLoudness.normalize(q, v)
