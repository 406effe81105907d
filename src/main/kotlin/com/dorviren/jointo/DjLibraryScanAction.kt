/*
 * Suspend action that scans the whole library, then starts missing-analysis in the background and
 * reports success.
 */
package com.dorviren.jointo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DjLibraryScanAction(
    private val lib: DjLibrary,
    private val scope: CoroutineScope,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        lib.scan()
        // The launch is not joined, so true comes back before analysis finishes; if scan throws,
        // neither the launch nor the return happens.
        scope.launch(Dispatchers.IO) { lib.analyzeMissing() }
        return true
    }
}
