package com.dorviren.jointo

import kotlinx.coroutines.CoroutineScope

/**
 * Suspending invokable wrapper that returns the result of recSources().
 */
class LoadRecSourcesTask() {
    operator suspend fun invoke(scope: CoroutineScope): RecSources {
        return recSources()
    }
}
