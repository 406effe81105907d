package com.dorviren.jointo

import androidx.compose.runtime.MutableIntState

/**
 * Writes the project JSON to its store file and bumps MusicStore.rev.
 * Returns the revision before the bump, or a failure if anything throws.
 */
internal suspend fun writeMusicJson(id: String, json: String?): Result<Int> =
    runCatching {
        val f = MusicStore.file(id)
        // A null json throws here, so the result is a failure and rev is never bumped.
        f.writeText(json!!)
        val rev: MutableIntState = MusicStore.rev
        val n = rev.intValue
        rev.intValue = n + 1
        n
    }
