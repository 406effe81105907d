package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Motor yükünü yaklaşık 300 ms'lik örneklerle güncelle. */
suspend fun pollCpu(cpuState: MutableState<Float>) {
    // This never returns by itself; it stops when its coroutine is cancelled at delay.
    while (true) {
        delay(300L)
        cpuState.value = MusicPlayer.cpu
    }
}
