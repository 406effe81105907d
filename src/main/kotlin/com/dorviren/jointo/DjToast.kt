/*
 * Holds Compose-observable state for a toast that shows a busy message, then a result, then clears
 * itself. Each start increments seq and returns it as the toast id, and every delayed coroutine
 * changes state only while its id still equals seq, so a newer toast silences older ones.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DjToast {
    var text by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var ok by mutableStateOf(true)
        private set
    var locked by mutableStateOf(false)
        private set
    private var seq = 0
    private var shownAt = 0L

    fun start(t: String): Int { text = t; busy = true; ok = true; locked = false; shownAt = System.currentTimeMillis(); return ++seq }

    // Pro gerektiren özellik için kilitli toast'ı göster
    fun locked(f: DjFeature, scope: CoroutineScope) {
        val id = start(dj(f.label))
        scope.launch {
            delay(250)
            // A newer toast started within the 250 ms wait, so this one does nothing.
            if (id != seq) return@launch
            busy = false
            ok = false
            locked = true
            text = djf("Pro ile aç: %s", dj(f.label))
            delay(3200)
            if (id == seq) {
                text = null
                locked = false
            }
        }
    }

    fun finish(id: Int, success: Boolean, t: String? = null, scope: CoroutineScope) {
        scope.launch {
            // Keeps the busy state visible for at least 250 ms: finishing 100 ms after start waits
            // 150 ms, while finishing 400 ms after start gives a negative value and no wait.
            val dueIn = 250 - (System.currentTimeMillis() - shownAt)
            if (dueIn > 0) kotlinx.coroutines.delay(dueIn)
            if (id != seq) return@launch
            busy = false
            ok = success
            // Without t, success keeps the current text and failure prefixes it.
            text = t ?: if (success) text else dj("Yapılamadı") + ": " + (text ?: "")
            kotlinx.coroutines.delay(if (success) 1600 else 3200)
            if (id == seq) text = null
        }
    }

    // Komutu sonucu bildiren callback ile sar, sonucu göster.
    fun cmd(label: String, scope: CoroutineScope, post: (cb: (Boolean) -> Unit) -> Unit) {
        val id = start(label)
        // Success shows the label again, while failure passes null so finish builds the failure
        // text.
        post { success -> finish(id, success, if (success) label else null, scope) }
    }

    // Suspend (IO thread) işini çalıştır, toast'la göster
    fun work(label: String, scope: CoroutineScope, doneText: (Boolean) -> String? = { null }, block: suspend () -> Boolean) {
        val id = start(label)
        scope.launch {
            // An exception thrown by block counts as failure.
            val success = kotlin.runCatching { kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { block() } }.getOrDefault(false)
            finish(id, success, doneText(success), scope)
        }
    }
}
