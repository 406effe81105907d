package com.dorviren.jointo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Asks the system, through the recording helper, for screen recording access, off the main
 * thread; true when access is granted. Callers read the sources again afterwards.
 */
suspend fun refreshSources(): Boolean = withContext(Dispatchers.IO) { RecHelper.request() }
