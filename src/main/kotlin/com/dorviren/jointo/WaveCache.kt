/*
 * Returns a source's cached envelope, or null while one coroutine per source decodes it on the IO
 * dispatcher; the coroutine then stores the result and bumps ver, a Compose state, to signal the
 * change.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// one small amplitude envelope per source, decoded once on demand
internal class WaveCache {
    val env = HashMap<String, FloatArray>()
    private val pending = HashSet<String>()
    var ver by mutableIntStateOf(0)
    fun get(src: String, scope: CoroutineScope): FloatArray? {
        env[src]?.let { return it }
        if (pending.add(src)) scope.launch {
            // A failed decode stores an empty array, so that source is not decoded again.
            val e = withContext(Dispatchers.IO) { Audio.decode(src, 600f)?.let { Audio.envelope(it) } ?: FloatArray(0) }
            env[src] = e; ver++
        }
        return null
    }
}
