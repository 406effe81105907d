/*
 * Returns a Result pairing the converted speech with its saved file; any exception, including a
 * failed download, becomes a failure instead of propagating.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Gerekirse ses dönüştürücüyü indirir (ilerleme dlProgress'te, bitince null), sonra konuşmayı üretip kaydeder.
internal suspend fun ttsCardWithSpeech(
  v: TtsVoice, t: String, dlProgress: MutableState<Float?>, speed: MutableFloatState, owner: String
) = runCatching {
    if (v != TtsVoice.KADIN && !VoiceConvert.installed) {
        dlProgress.value = 0f
        try {
            withContext(Dispatchers.IO) {
                VoiceConvert.download({ dlProgress.value = it })
            }
        } finally {
            // The finally block clears the progress even when the download throws, so the
            // indicator does not stay stuck at a partial value.
            dlProgress.value = null
        }
    }
    val s = VoiceConvert.voiced(Tts.say(t, speed.floatValue, 0L), v)
    s to TtsAudio.save(s, owner)
}
