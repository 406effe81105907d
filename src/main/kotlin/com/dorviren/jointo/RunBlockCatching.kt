/*
 * Runs block on the IO dispatcher, returning thrown exceptions as a failed Result.
 */
package com.dorviren.jointo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun <T> runBlockCatching(block: () -> T): Result<T> =
    withContext(Dispatchers.IO) { runCatching(block) }
