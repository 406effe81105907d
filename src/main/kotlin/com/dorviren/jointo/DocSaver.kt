package com.dorviren.jointo

/**
 * Writes the document JSON to its file and bumps the store revision.
 * The result holds the revision from before the bump.
 */
public suspend fun saveDoc(id: String, json: String): Result<Int> = try {
    // Any failure from here on skips the revision bump and returns as a failure.
    val file = DocStore.file(id)

    file.writeText(json, Charsets.UTF_8)

    // Read after the write, so a failed write leaves the revision unchanged.
    val current = DocStore.rev.intValue
    DocStore.rev.intValue = current + 1

    Result.success(current)
} catch (t: Throwable) {
    Result.failure(t)
}
