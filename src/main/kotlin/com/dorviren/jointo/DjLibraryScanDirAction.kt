/*
 * Suspend action that scans one directory into the library, then starts missing-analysis in the
 * background and reports success.
 */
package com.dorviren.jointo

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DjLibraryScanDirAction(
    private val lib: DjLibrary,
    private val dir: File,
    private val scope: CoroutineScope,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        lib.scan(dir)
        // Analysis runs on the IO dispatcher without being awaited, so the caller gets true as
        // soon as the scan completes.
        scope.launch(Dispatchers.IO) { lib.analyzeMissing() }
        return true
    }
}
