package com.dorviren.jointo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs block on the IO dispatcher and hands back its outcome: a thrown error (a refused request,
 * no network) becomes a failed Result instead of reaching the screen that asked.
 */
suspend fun <T> io(block: suspend () -> T): Result<T> = withContext(Dispatchers.IO) { runCatching { block() } }
