/*
 * Flow collector that ignores each emitted value and clears FontCatalogNet's preview queue.
 */
package com.dorviren.jointo

import kotlinx.coroutines.flow.FlowCollector

internal object ClearPreviewQueueCollector : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        FontCatalogNet.clearPreviewQueue()
    }
}
