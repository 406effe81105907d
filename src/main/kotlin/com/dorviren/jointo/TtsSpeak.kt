package com.dorviren.jointo

import java.io.File

/**
 * Speaks [text] at [speed] in [voice] and saves the result as a WAV under [owner]'s name.
 * A voice other than KADIN needs the voice converter; it is downloaded first if missing, with
 * [onProgress] told how far the download got. Blocking: call it off the main thread.
 */
fun Tts.speak(
    text: String,
    speed: Float,
    voice: TtsVoice,
    owner: String,
    onProgress: (Float) -> Unit,
): Pair<Tts.Speech, File> {
    if (voice != TtsVoice.KADIN && !VoiceConvert.installed) VoiceConvert.download(onProgress)
    val s = VoiceConvert.voiced(say(text, speed, 0L), voice)
    return s to TtsAudio.save(s, owner)
}
