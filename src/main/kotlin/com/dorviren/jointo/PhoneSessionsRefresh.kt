/*
 * Suspends the caller until MusicCloud.refresh(false) completes on the IO dispatcher.
 */
package com.dorviren.jointo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun phoneSessionsRefresh() {
    // Yenileme arka planda.
    withContext(Dispatchers.IO) { MusicCloud.refresh(false) }
}
