/*
 * Adapts a scope-taking suspend callback into one call to the library's analyzeMissing.
 */
package com.dorviren.jointo

import kotlinx.coroutines.CoroutineScope

class DjLibraryAnalyzeAction(private val lib: DjLibrary) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { lib.analyzeMissing() }
}
