/*
 * Returns the backend's camera devices, or an empty list when the backend or its listing is null.
 */
package com.dorviren.jointo

import kotlinx.coroutines.CoroutineScope

class LoadCameraDevicesTask() {
    operator suspend fun invoke(scope: CoroutineScope): List<CamDevice> =
        Cameras.backend?.list()?.devices ?: emptyList()
}
