package com.dorviren.jointo

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Bekleyen silmeyi arka planda (IO) uygulayan süreç; hata olursa yutulur. Bittikten sonra çöp
 * göstergesi yenilensin diye [trashRev] artırılır.
 */
internal suspend fun runCommit(d: PendingDelete, trashRev: MutableIntState) {
    withContext(Dispatchers.IO) {
        runCatching { d.commit() }
    }
    // Reached even if commit threw, so the trash indicator refreshes after every attempt.
    trashRev.intValue++
}
