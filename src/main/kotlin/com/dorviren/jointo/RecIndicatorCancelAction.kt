package com.dorviren.jointo

import kotlinx.coroutines.CoroutineScope

/**
 * Suspending action that cancels the recording session it was built with.
 */
class RecIndicatorCancelAction(private val s: RecordSession) {
    operator suspend fun invoke(scope: CoroutineScope) { s.cancel() }
}
