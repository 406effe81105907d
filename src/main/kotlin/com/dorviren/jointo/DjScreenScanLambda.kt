/*
 * Suspend callback that scans the library only when it has no entries, then runs missing-analysis.
 */
package com.dorviren.jointo

import kotlinx.coroutines.CoroutineScope

class DjScreenScanLambda(private val library: DjLibrary) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (library.entries.isEmpty()) runCatching { library.scan() }
        // Each step sits in its own runCatching, so a failed scan still lets analysis run and no
        // exception reaches the caller.
        runCatching { library.analyzeMissing() }
    }
}
