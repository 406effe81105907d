package com.dorviren.jointo

/** Kapıya takılan işlemi temiz biçimde durduran istisna. */
class MusicProLocked(val feature: MusicFeature) :
    MusicOps.OpError(
        "${feature.en.replaceFirstChar { it.uppercase() }} needs Jointo Pro (free plan: MP3 up to 3 min, 8 tracks, basic limiter, built-in synths and 2 drum kits)"
    )
