package com.dorviren.jointo

import kotlinx.coroutines.CoroutineScope

/**
 * Suspending action that calls RecControl.finish() and needs no session of its own.
 */
class RecIndicatorFinishAction() {
    operator suspend fun invoke(scope: CoroutineScope) {
        RecControl.finish()
    }
}
