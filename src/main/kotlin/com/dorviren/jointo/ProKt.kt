package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Kullanıcıyı sunucudan yeniler; yenileme hata döndürürse durum metni
// sunucuya ulaşılamadığını ve son bilinen durumu gösterir.
internal suspend fun proStatusCheckBody(busy: MutableState<Boolean>, result: MutableState<String>) {
    // busy clears after the refresh returns, and any non-null err adds the unreachable prefix.
    val err = withContext(Dispatchers.IO) { Cloud.refreshUser() }; busy.value = false; result.value = Pro.statusText(Cloud.user, err != null)
}
