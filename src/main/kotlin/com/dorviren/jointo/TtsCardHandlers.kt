/*
 * Handlers for a text-to-speech card: they turn typed text into a spoken clip, preview it or add
 * it, and keep a small pronunciation-fix form in sync. Each handler receives the card's Compose
 * state holders as parameters and touches them through the thin getters and setters at the end of
 * the file. Speaking and adding both go through ttsCardWithSpeech, which either reuses the last
 * cached speech or runs synthesis in a coroutine and then passes the speech and its saved file to
 * a callback. The busy flag blocks a second synthesis and voice changes while one is running.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Seslendir + kaydet zinciri
private suspend fun speakAndSave(
    v: TtsVoice, metin: String, dlProgress: MutableState<Float>,
    speed: MutableFloatState, kok: String,
): Result<Pair<Tts.Speech, File>> {
    // On success, the speech is paired with the saved file.
    return runCatching { Tts.speak(metin, speed.floatValue, v, kok) { dlProgress.value = it } }
}

/**
 * Runs synthesis for the card's current text, or reuses the cached result, and then calls `then`
 * with the speech and its file; this happens immediately on a cache hit and otherwise from the
 * launched coroutine.
 */
private fun ttsCardWithSpeech(
    scope: CoroutineScope, text: MutableState<String>,
    busy: MutableState<Boolean>, cache: MutableState<Triple<String, Float, Pair<Tts.Speech, File>>?>,
    speed: MutableFloatState, cacheVoice: MutableState<TtsVoice?>,
    voice: MutableState<TtsVoice>, error: MutableState<String?>,
    dlProgress: MutableState<Float>, owner: String, then: (Tts.Speech, File) -> Unit,
) {
    // The trimmed text serves as both the emptiness check and the cache key, so "Merhaba " and
    // "Merhaba" match the same entry.
    val t = ttsCardText(text).trim()
    if (t.isEmpty() || ttsCardBusy(busy)) return
    // aynı metin, hız ve ses için önbellekteki kayıt yeniden kullanılır
    val c = ttsCardCache(cache)
    // A cache hit needs the same text, the same speed, the voice recorded when the entry was
    // cached, and a file that still exists. For example, speaking "Merhaba" a second time at 1.2
    // with the same voice calls `then` at once and leaves busy and error untouched. If the file
    // has been deleted, synthesis runs again.
    if (c != null && c.first == t && c.second == ttsCardSpeed(speed)
        && ttsCardCacheVoice(cacheVoice) == ttsCardVoice(voice) && c.third.second.isFile
    ) {
        then(c.third.first, c.third.second)
        return
    }
    // Busy is set before the launch, so a second tap during synthesis returns at the check above.
    // The old error is cleared so that a retry starts without it.
    setTtsCardBusy(busy, true); setTtsCardError(error, null)
    // ses karar anına çivilenir
    val v = ttsCardVoice(voice)
    scope.launch {
        // speakAndSave wraps a synthesis failure in a Result, so the failure does not skip the
        // busy reset that follows.
        val result = withContext(Dispatchers.Default) { speakAndSave(v, t, dlProgress, speed, owner) }
        setTtsCardBusy(busy, false)
        // The cache entry stores the speed read at this point, after synthesis, along with the
        // voice captured before the launch; `then` runs only after the cache has been updated.
        result.onSuccess { (s, f) -> setTtsCardCache(cache, Triple(t, ttsCardSpeed(speed), s to f)); setTtsCardCacheVoice(cacheVoice, v); then(s, f) }
        // A failure is logged to stderr and shown as a translated message, and the previous cache
        // and cacheVoice are kept.
        result.onFailure { System.err.println("Jointo: seslendirme: $it"); setTtsCardError(error, tr("Seslendirme yapılamadı")) }
    }
}

/**
 * Input is capped at 2000 characters, so a 2500-character paste keeps only its first 2000.
 */
private fun ttsCardTextChanged(text: MutableState<String>, value: String) { setTtsCardText(text,value.take(2000)) }
// hız 0.1 adımına yuvarlanır
private fun ttsCardSpeedChanged(speed: MutableFloatState, value: Float) { setTtsCardSpeed(speed,(value * 10).roundToInt() / 10f) }
/**
 * A pick is ignored while busy. Otherwise it also updates the shared TtsVoice.chosen, not only
 * this card's state.
 */
private fun ttsCardVoicePicked(v: TtsVoice, busy: MutableState<Boolean>, voice: MutableState<TtsVoice>) {
    if (!ttsCardBusy(busy)) { setTtsCardVoice(voice,v); TtsVoice.chosen = v }
}
private fun ttsCardBubbleChanged(bubble: MutableState<Boolean>, value: Boolean) { setTtsCardBubble(bubble,value) }
/**
 * Toggles ClipPreview on the saved file's absolute path.
 */
private fun ttsCardSpeechDone(s: Tts.Speech, f: File) { ClipPreview.toggle(f.absolutePath) }
private fun ttsCardSpeakAndAdd(
    onAdd: (Tts.Speech, File, String, Boolean) -> Unit, text: MutableState<String>,
    bubble: MutableState<Boolean>, cache: MutableState<Triple<String, Float, Pair<Tts.Speech, File>>?>,
    scope: CoroutineScope, busy: MutableState<Boolean>, speed: MutableFloatState,
    cacheVoice: MutableState<TtsVoice?>, voice: MutableState<TtsVoice>, error: MutableState<String?>,
    dlProgress: MutableState<Float>,
    owner: String,
) = ttsCardWithSpeech(scope, text, busy, cache, speed, cacheVoice, voice, error, dlProgress, owner) { s, f ->
    ClipPreview.stop()
    // The text passed to onAdd is read from state again when the callback runs. Afterwards the
    // field is emptied and the cache is cleared, so the next entry is synthesized fresh.
    onAdd(s, f, ttsCardText(text).trim(), ttsCardBubble(bubble)); setTtsCardText(text,""); setTtsCardCache(cache,null)
}

// sözlükte kaydı varsa onun söylenişi, yoksa sözcüğün kendisi önerilir
private fun ttsCardFixWordChanged(fixWord: MutableState<String>, fixSay: MutableState<String>, w: String) {
    // The lookup ignores case and takes the first matching entry. For example, typing "ankara"
    // against an entry ("Ankara", "An-ka-ra") fills the say field with "An-ka-ra".
    setTtsCardFixWord(fixWord, w); setTtsCardFixSay(fixSay, TtsDictionary.current().entries.firstOrNull { it.first.equals(w, true) }?.second ?: w)
}
private fun ttsCardFixSayChanged(fixSay: MutableState<String>, value: String) {
    setTtsCardFixSay(fixSay, value)
}
private fun ttsCardShareChanged(share: MutableState<Boolean>, value: Boolean) { setTtsCardShare(share, value) }
private fun ttsCardFixRun(
    scope: CoroutineScope, fixSay: MutableState<String>, voice: MutableState<TtsVoice>, owner: String,
    speed: MutableFloatState,
) {
    // A blank pronunciation plays nothing. Otherwise playback is launched in scope with the card's
    // voice, owner, fix text and speed.
    if (ttsCardFixSay(fixSay).isNotBlank()) scope.launch { ttsCardPlayClip(voice, owner, fixSay, speed) }
}
private fun ttsCardFixSpeechDone(s: Tts.Speech, f: File) { ClipPreview.toggle(f.absolutePath) }

/**
 * Draws one chip per word, marked selected when it equals the current word; tapping a chip passes
 * its word to onWord.
 */
@Composable private fun FlowRowScope.teachPanelWords(words: List<String>, word: String, onWord: (String) -> Unit) {
    words.forEach { w -> JChip(w, w == word) { onWord(w) } }
}
/**
 * The text is cut to 80 characters before onSay receives it.
 */
private fun teachPanelSay(onSay: (String) -> Unit, text: String) { onSay(text.take(80)) }

private fun ttsDictionarySheetText(text: MutableState<String>): String = text.value
private fun setTtsDictionarySheetText(text: MutableState<String>, value: String) { text.value = value }

private fun ttsCardText(text: MutableState<String>): String = text.value
private fun setTtsCardText(text: MutableState<String>, value: String) { text.value = value }
private fun ttsCardBusy(busy: MutableState<Boolean>): Boolean = busy.value
private fun setTtsCardBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun setTtsCardError(error: MutableState<String?>, value: String?) { error.value = value }
/**
 * The cache triple holds the trimmed text, the speed, and the speech paired with its saved file.
 */
private fun ttsCardCache(
    cache: MutableState<Triple<String, Float, Pair<Tts.Speech, File>>?>,
): Triple<String, Float, Pair<Tts.Speech, File>>? = cache.value
private fun setTtsCardCache(
    cache: MutableState<Triple<String, Float, Pair<Tts.Speech, File>>?>,
    value: Triple<String, Float, Pair<Tts.Speech, File>>?,
) { cache.value = value }
private fun ttsCardSpeed(speed: MutableFloatState): Float = speed.floatValue
private fun setTtsCardSpeed(speed: MutableFloatState, value: Float) { speed.floatValue = value }
private fun ttsCardVoice(voice: MutableState<TtsVoice>): TtsVoice = voice.value
private fun setTtsCardVoice(voice: MutableState<TtsVoice>, value: TtsVoice) { voice.value = value }
private fun ttsCardCacheVoice(cacheVoice: MutableState<TtsVoice?>): TtsVoice? = cacheVoice.value
private fun setTtsCardCacheVoice(cacheVoice: MutableState<TtsVoice?>, value: TtsVoice?) { cacheVoice.value = value }
private fun ttsCardBubble(bubble: MutableState<Boolean>): Boolean = bubble.value
private fun setTtsCardBubble(bubble: MutableState<Boolean>, value: Boolean) { bubble.value = value }
private fun setTtsCardFixWord(fixWord: MutableState<String>, value: String) { fixWord.value = value }
private fun ttsCardFixSay(fixSay: MutableState<String>): String = fixSay.value
private fun setTtsCardFixSay(fixSay: MutableState<String>, value: String) { fixSay.value = value }
private fun setTtsCardShare(share: MutableState<Boolean>, value: Boolean) { share.value = value }
