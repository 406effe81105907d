/*
 * Runs one blocking task on the IO dispatcher from the given scope and exposes busy and error as
 * Compose state that the UI can observe.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Arka plana alma + ilerleme/hata durumu. */
internal class Runner(val scope: CoroutineScope) {
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    fun <T> run(work: () -> T, done: (T) -> Unit) {
        // A call made while a task is still running is dropped, not queued.
        if (busy) return
        busy = true; error = null
        scope.launch {
            val r = withContext(Dispatchers.IO) { runCatching(work) }
            // busy is cleared before done runs, back in the scope's context. A failure is printed
            // to stderr and stored through friendlyError as the error message.
            busy = false
            r.onSuccess(done)
            r.onFailure { e ->
                System.err.println("Jointo: PDF aracı: $e")
                error = friendlyError(e)
            }
        }
    }
}
