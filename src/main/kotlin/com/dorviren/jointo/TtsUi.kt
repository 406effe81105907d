/*
 * Turns typed text into synthesized speech and hands it to the editor. TtsCard keeps text, speed,
 * voice and the bubble choice in remembered state. Its local withSpeech runs Tts.speak off the
 * main thread, caches the last result by trimmed text, speed and voice, and passes the speech and
 * file to a callback. The listen button previews that file, and the add button forwards it to
 * onAdd, which can call EditorState.addSpeech to place a clip. Teaching a pronunciation clears the
 * cache, so the next synthesis is fresh.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.Stop
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds an audio clip from a finished synthesis and places it at the editor's current `time` as
 * one undoable step, then refreshes and reports the result.
 */
fun EditorState.addSpeech(
    s: Tts.Speech, file: File,
    speaker: Int, text: String, bubble: Boolean,
) {
    // The clip's name comes from the text through TtsAudio.name, and its envelope from the speech
    // itself; its length is the synthesized duration.
    val c = AudioClip(
        file.absolutePath, TtsAudio.name(text), time, 1f,
        speaker, s.duration, TtsAudio.envelope(s),
    )
    // Undo is pushed before placement, so undoing restores the project without the clip.
    pushUndo()
    // The trimmed text goes to the speech bubble only when `bubble` is true; otherwise null is
    // passed.
    Voice.place(this, c, text.trim().takeIf { bubble }, null, true, true)
    // Key animation is re-baked only in key mode, after placement, so the bake includes the new
    // clip.
    if (project.keyMode) KeyAnim.bake(project)
    touchAll()
    // The duration is shown with one decimal, for example 2.34 s becomes "2.3 sn".
    message = trf("Seslendirme eklendi · %.1f sn", s.duration)
}

/** Metinden seslendir kartı. `onAdd`: üretilen sesi nereye bırakacağı; `addLabel` null ise ana buton «Ekle» yazar · `bubbleOption`: konuşma balonu seçeneği · `editorHint` false → dipnot yok. */
@Composable
fun TtsCard(
    owner: String, bubbleOption: Boolean,
    addLabel: String? = null, addIcon: ImageVector? = Icons.Default.Add,
    editorHint: Boolean = true,
    onTextFocus: (FocusState) -> Unit = {},
    onAdd: (s: Tts.Speech, file: File, text: String, bubble: Boolean) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    var speed by remember { mutableFloatStateOf(1f) }
    var bubble by remember { mutableStateOf(true) } // öntanımlı AÇIK
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    /** Son üretim: metin, hız ve üretilen ses dosyası. */
    var cache by remember { mutableStateOf<Triple<String, Float, Pair<Tts.Speech, File>>?>(null) }
    // Starts from the globally chosen voice; changing it here only affects this card.
    var voice by remember { mutableStateOf(TtsVoice.chosen) }
    // Kept apart from `cache` because the cached triple stores no voice; a cache hit needs both to
    // agree.
    var cacheVoice by remember { mutableStateOf(voice) } // son üretimin yapıldığı ses
    var dlProgress by remember { mutableStateOf<Float?>(null) } // null değilken «indiriliyor» (ilerleme)
    var dictOpen by remember { mutableStateOf(false) }
    /** Okunuş öğretme: doğrusu sorulur, sözlüğe öğrenilir, istenirse paylaşılır. */
    var teaching by remember { mutableStateOf(false) }
    // `fixWord` is the word picked from the text and `fixSay` its corrected spelling; `share`
    // decides whether a taught pair is also submitted.
    var fixWord by remember { mutableStateOf("") }
    var fixSay by remember { mutableStateOf("") }
    var share by remember { mutableStateOf(true) }

    // With no engine available the card draws nothing, including the dictionary sheet.
    if (!Tts.available) return

    // Metni seslendirir; aynı metin, hız ve ses için son üretimi yeniden kullanır.
    fun withSpeech(then: (Tts.Speech, File) -> Unit) {
        val t = text.trim()
        if (t.isEmpty()) return
        val c = cache
        // A hit needs an exact match: any slider move changes the float speed and forces new
        // synthesis, even if the label still shows the same value.
        if (c != null && c.first == t && c.second == speed && cacheVoice == voice) {
            then(c.third.first, c.third.second)
            return
        }
        // Prevents overlapping synthesis runs. Cache hits above are still served while busy.
        if (busy) return
        busy = true
        error = null
        // Voice and speed are copied before launching, so the cache records the values actually
        // used even if the user changes them mid-run.
        val v = voice
        val sp = speed
        scope.launch {
            try {
                // The progress callback feeds `dlProgress`; while it is non-null the download bar
                // is shown.
                val r = withContext(Dispatchers.IO) { Tts.speak(t, sp, v, owner) { p -> dlProgress = p } }
                cache = Triple(t, sp, r)
                cacheVoice = v
                // `then` runs inside the try, so an exception thrown by the caller's action is
                // also shown as the error.
                then(r.first, r.second)
            } catch (e: Exception) {
                // Falls back to a generic message when the exception carries none.
                error = e.message ?: tr("Metni seslendiremedim.")
            } finally {
                // Runs on success and failure alike, so the progress bar and busy flag never stay
                // stuck.
                dlProgress = null
                busy = false
            }
        }
    }

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .border(1.dp, cs.outline, RoundedCornerShape(16.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SheetLabel(tr("Metinden seslendir"))
            Box(Modifier.weight(1f))
            SmallAction(tr("Okunuş sözlüğü")) { dictOpen = true }
        }
        // Metin
        Box(Modifier.fillMaxWidth().heightIn(min = 64.dp).clip(RoundedCornerShape(12.dp))
            .background(cs.surfaceVariant).padding(horizontal = 12.dp, vertical = 10.dp)) {
            if (text.isEmpty()) Text(tr("Ne söylesin? Türkçe yaz; sayılar, saat, para ve kısaltmalar doğru okunur."), color = cs.onSurfaceVariant, fontSize = 13.sp)
            BasicTextField(value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth().onFocusChanged(onTextFocus).doneKeys(true),
                textStyle = TextStyle(color = cs.onSurface, fontSize = 14.sp), cursorBrush = SolidColor(JointoPurple))
        }
        // Hız
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Hız"), fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(36.dp))
            // Speed ranges from 0.5 to 2.0. The label below rounds it to one decimal, for example
            // 1.46 is shown as "1.5×".
            Slider(value = speed, onValueChange = { speed = it }, valueRange = 0.5f..2.0f, modifier = Modifier.weight(1f),
                colors = SliderDefaults.colors(thumbColor = JointoPurple, activeTrackColor = JointoPurple))
            Text(String.format("%.1f×", speed), fontSize = 12.sp, modifier = Modifier.width(40.dp))
        }
        // Ses seçimi — Kadın hazır; diğerleri kurulu değilse indirme boyutu eklenir.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(tr("Ses"), fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(28.dp))
            TtsVoice.offered.forEach { v ->
                val extra = if (v != TtsVoice.KADIN && !VoiceConvert.installed) " · ${VoiceConvert.sizeMb} MB" else ""
                JChip(v.label + extra, voice == v) { voice = v }
            }
        }
        dlProgress?.let { p ->
            Text(trf("Ses indiriliyor (%d MB, bir kez)…", VoiceConvert.sizeMb), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth().height(6.dp), color = JointoPurple)
        }
        if (bubbleOption) Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(bubble, { bubble = it }, colors = CheckboxDefaults.colors(checkedColor = JointoPurple))
            Text(tr("Metni konuşma balonunda da göster"), fontSize = 12.sp)
        }
        error?.let { Text(it, color = cs.error, fontSize = 12.sp) }
        // Eylem — dinle/durdur ve ekle
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val cached = cache?.third?.second?.absolutePath
            // The button shows Stop only while the player is playing this card's cached file.
            // Playing any other path still shows Listen.
            val previewing = cached != null && ClipPreview.playing == cached
            TonalButton(if (previewing) tr("Durdur") else tr("Dinle"), Modifier.weight(1f),
                if (previewing) Icons.Default.Stop else Icons.Default.PlayArrow) {
                // Listen uses the cache when it matches; otherwise it synthesizes first and then
                // plays.
                if (previewing) ClipPreview.stop() else withSpeech { _, f -> ClipPreview.play(f.absolutePath) }
            }
            GradientButton(addLabel ?: tr("Ekle"), Modifier.weight(1f), addIcon,
                text.isNotBlank() && !busy) {
                // The trimmed text is captured at click time and passed to onAdd together with the
                // current bubble choice.
                val t = text.trim()
                withSpeech { s, f -> onAdd(s, f, t, bubble) }
            }
            if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = JointoPurple, strokeWidth = 2.dp)
        }
        // Okunuş öğretme — yalnız son üretim güncel metne ve sese aitse
        if (cache != null && cache?.first == text.trim() && cacheVoice == voice) {
            // The panel opens with an empty word and spelling each time, so a previous attempt
            // never carries over.
            if (!teaching) {
                SmallAction(tr("Yanlış mı okudu? Okunuşunu öğret")) {
                    teaching = true; fixWord = ""; fixSay = ""
                }
            } else {
                // Picking a word also pre-fills the spelling with that word, but only if the
                // spelling is blank or still equals the previous word. This keeps any edit the
                // user has typed.
                TeachPanel(text, fixWord, fixSay, share,
                    { w -> if (fixSay.isBlank() || fixSay == fixWord) fixSay = w; fixWord = w },
                    { fixSay = it },
                    { share = it },
                    {
                        // A trial reading synthesizes only the corrected spelling at the current
                        // speed and voice. Failures are dropped silently, and the result is not
                        // cached.
                        val say = fixSay.trim()
                        if (say.isNotEmpty()) scope.launch {
                            runCatching { withContext(Dispatchers.IO) { Tts.speak(say, speed, voice, owner) {} } }
                                .getOrNull()?.let { ClipPreview.play(it.second.absolutePath) }
                        }
                    },
                    {
                        // The pair is always learned locally and submitted only when sharing is
                        // on. Clearing `cache` makes withSpeech synthesize again, so the replay
                        // uses the new pronunciation.
                        TtsDictionary.teach(fixWord, fixSay)
                        if (share) TtsShared.submit(fixWord, fixSay)
                        teaching = false; cache = null
                        withSpeech { _, f -> ClipPreview.play(f.absolutePath) }
                    },
                    { teaching = false })
            }
        }
        // Callers can hide this hint, but the notice after it is always shown.
        if (editorHint) {
            Text(tr("Ses bu bilgisayarda üretilir, internet gerekmez. Ses oynatma çubuğundan başlar."),
                color = cs.onSurfaceVariant, fontSize = 11.sp)
        }
        Text(tr("Yapay zekâ ile üretilmiş sestir; gerçek bir kişinin konuşması değildir."),
            color = cs.onSurfaceVariant, fontSize = 11.sp)
    }
    // Okunuş sözlüğü
    if (dictOpen) TtsDictionarySheet({ dictOpen = false })
}
