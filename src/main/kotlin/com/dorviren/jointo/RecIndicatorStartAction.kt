package com.dorviren.jointo

import kotlinx.coroutines.CoroutineScope

/**
 * Suspending action that starts the recording session it was built with.
 */
class RecIndicatorStartAction(private val s: RecordSession) {
    operator suspend fun invoke(scope: CoroutineScope) { s.start() }
}
