package com.dorviren.jointo

/** Verilen yoldaki sesi PCM'e decode eden top-level suspend. */
suspend fun decodePcm(vp: String): Audio.Pcm = Audio.decode(vp) ?: throw java.io.IOException("cannot decode $vp")
