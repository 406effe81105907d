/*
 * Renders the current fix text at the chosen speed off the main thread, applies the selected
 * voice, saves the audio under owner and toggles a preview of the saved file; any failure yields
 * no clip, so nothing plays.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ttsCardPlayClip(
  voiceState: MutableState<TtsVoice>,
  owner: String,
  fixSayState: MutableState<String>,
  speedState: MutableFloatState
) {
    // Dönüştürücü kurulu değilse yalnız KADIN çalınabilir.
    val voice = voiceState.value.let {
        // For example, ERKEK without the converter plays as KADIN.
        if (it == TtsVoice.KADIN || VoiceConvert.installed) it else TtsVoice.KADIN
    }
    val clip = withContext(Dispatchers.Default) {
        runCatching {
            TtsAudio.save(
                VoiceConvert.voiced(
                    Tts.say(fixSayState.value, speedState.floatValue, 0L, TtsDictionary(emptyList())),
                    voice
                ),
                owner
            )
        }.getOrNull()
    }
    clip?.let { ClipPreview.toggle(it.absolutePath) }
}
