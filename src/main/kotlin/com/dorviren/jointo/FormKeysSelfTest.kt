/*
 * Exercises form key handling at three levels and reports each through a caller-supplied callback.
 * The levels are the pure decisions of `FormKeys.classify` and `FormKeys.consumes`, the
 * `Shortcuts` text-session guard, and a real `ImageComposeScene` holding two `BasicTextField`s.
 * Each level returns a short summary string or throws `IllegalStateException` from Kotlin's
 * `check`. `guard` changes global `Shortcuts` state and `scene` owns a scene, and each releases
 * these in `finally` so a failure does not leak into later levels.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.unit.Density

/**
 * Form tuşlarının sınaması: karar mantığı, yazarken editör kısayollarının
 * alana bırakılması ve metin alanlarıyla kurulan bir Compose sahnesi.
 */
object FormKeysSelfTest {

    /**
     * Shared default event type, so every `classify` and `sceneKey` call is a key press unless it
     * says otherwise.
     */
    private val keyDownType = KeyEventType.KeyDown

    private val keyUpType = KeyEventType.KeyUp

    /**
     * Runs the levels in this order: decisions, guard, scene. The callback receives a label and a
     * lambda and decides how to invoke it and report a thrown failure.
     */
    fun run(check: (String, () -> String) -> Unit) {
        check("form tuşları: karar mantığı (Enter / NumPadEnter / Shift+Enter / Ctrl+Enter / Esc / Tab)") { logic() }
        check("form tuşları: yazarken Enter / Esc / Tab editöre gitmez") { guard() }
        check("form tuşları: metin alanında gönder / vazgeç / devre dışı / çok satırlı (Compose sahnesi)") { scene() }
    }

    /** Katman 1: yalnız karar mantığı. */
    private fun logic(): String {
        // Local wrapper whose defaults mean key down, no modifiers and a single-line field, so
        // each check below names only what differs from that baseline.
        fun classify(
            k: Key,
            t: KeyEventType = keyDownType,
            shift: Boolean = false,
            cmd: Boolean = false,
            alt: Boolean = false,
            ml: Boolean = false,
        ): FormKey = FormKeys.classify(k, t, shift, cmd, alt, ml)

        check(classify(Key.Enter) == FormKey.SUBMIT) { "Enter göndermedi" }
        check(classify(Key.NumPadEnter) == FormKey.SUBMIT) { "sayısal Enter göndermedi" }
        check(classify(Key.Enter, cmd = true) == FormKey.SUBMIT) { "Ctrl+Enter göndermedi" }
        check(classify(Key.Enter, shift = true) == FormKey.NONE) { "Shift+Enter gönderdi" }
        check(classify(Key.Enter, alt = true) == FormKey.NONE) { "Alt+Enter gönderdi" }
        // A key-up event must classify as `NONE`, so one press submits once rather than on both
        // press and release.
        check(classify(Key.Enter, t = keyUpType) == FormKey.NONE) { "Enter bırakma gönderdi" }
        check(classify(Key.Escape) == FormKey.CANCEL) { "Esc vazgeçmedi" }
        check(classify(Key.Escape, t = keyUpType) == FormKey.NONE) { "Esc bırakma vazgeçti" }
        check(
            classify(Key.Escape, shift = true) == FormKey.NONE &&
                classify(Key.Escape, cmd = true) == FormKey.NONE,
        ) { "değiştiricili Esc vazgeçti" }
        // In a single-line field Tab stays `NONE`, leaving focus movement to Compose. Contrast the
        // multiline case below, where Tab maps to `NEXT`, or `PREVIOUS` with Shift.
        check(classify(Key.Tab) == FormKey.NONE) { "tek satırda Tab alana dokundu (Compose geçişi yapar)" }
        check(classify(Key.A) == FormKey.NONE && classify(Key.Spacebar) == FormKey.NONE) { "harf / boşluk işlendi" }
        // Çok satırlı alanda Enter satır başıdır; gönderme Ctrl+Enter ile.
        check(classify(Key.Enter, ml = true) == FormKey.NONE) { "çok satırda Enter gönderdi" }
        check(classify(Key.NumPadEnter, ml = true) == FormKey.NONE) { "çok satırda sayısal Enter gönderdi" }
        check(classify(Key.Enter, shift = true, ml = true) == FormKey.NONE) { "çok satırda Shift+Enter gönderdi" }
        check(classify(Key.Enter, cmd = true, ml = true) == FormKey.SUBMIT) { "çok satırda Ctrl+Enter göndermedi" }
        check(
            classify(Key.Tab, ml = true) == FormKey.NEXT &&
                classify(Key.Tab, shift = true, ml = true) == FormKey.PREVIOUS,
        ) { "çok satırda Tab geçmedi" }
        check(classify(Key.Escape, ml = true) == FormKey.CANCEL) { "çok satırda Esc vazgeçmedi" }
        // Tüketme kararı: karar NONE olsa da tek satırlı alanda Enter yutulur.
        check(FormKeys.consumes(FormKey.NONE, Key.Enter, keyDownType, false)) {
            "tek satırda Shift+Enter sızdı"
        }
        // In a multiline field, Enter with a `NONE` decision is not consumed, so the field still
        // receives it as a line break.
        check(!FormKeys.consumes(FormKey.NONE, Key.Enter, keyDownType, true)) {
            "çok satırda Enter yutuldu"
        }
        check(!FormKeys.consumes(FormKey.NONE, Key.A, keyDownType, false)) {
            "harf yutuldu"
        }
        // `consumes` returns false for a `CANCEL` decision on Escape, so consuming Esc is not
        // decided by `consumes`.
        check(!FormKeys.consumes(FormKey.CANCEL, Key.Escape, keyDownType, false)) {
            "Esc kararı tüketmeyi kendisi vermeli"
        }
        // 21 is the number of `check` statements above (17 for `classify`, 4 for `consumes`).
        // Adding or removing a check changes this summary.
        return "21 karar"
    }

    /** Katman 2: metin oturumu sürerken Enter / Esc / Tab editör kısayoluna geçmemeli. */
    private fun guard(): String {
        // Starts a text session so `Shortcuts.typing` is set, then expects Enter, NumPadEnter,
        // Escape and Tab to be withheld from the editor, both with and without Ctrl.
        try {
            Shortcuts.textSessionStarted()
            for (k in listOf(Key.Enter, Key.NumPadEnter, Key.Escape, Key.Tab)) {
                check(!Shortcuts.passes(k, keyDownType, false)) { "$k editöre gitti" }
                check(!Shortcuts.passes(k, keyDownType, true)) { "Ctrl+$k editöre gitti" }
            }
            // Only those keys are held back. Ctrl+S must still reach the editor while typing.
            check(Shortcuts.passes(Key.S, keyDownType, true)) { "Ctrl+S kapandı" }
        } finally {
            // açık kalan tüm oturumları kapat
            while (Shortcuts.typing) {
                // Ends sessions until `typing` is false, however many are open, so a failed check
                // cannot leave global state in typing mode.
                Shortcuts.textSessionEnded()
            }
        }
        // Runs after `finally`, so it checks the restored state: with no session open, Enter
        // passes to the editor again.
        check(Shortcuts.passes(Key.Enter, keyDownType, false)) { "alan yokken Enter editöre gitmedi" }
        return "Enter / Esc / Tab (Ctrl'li dahil) alanda; Ctrl+S geçer"
    }

    /**
     * Sends one key event, flushes snapshot notifications so handler writes (counters, text) are
     * applied, then renders so recomposition happens before the caller's assertion. It returns
     * whether the scene consumed the event.
     */
    @OptIn(androidx.compose.ui.InternalComposeUiApi::class)
    private fun sceneKey(
        scene: androidx.compose.ui.ImageComposeScene,
        k: Key,
        t: KeyEventType = keyDownType,
        shift: Boolean = false,
        ctrl: Boolean = false,
    ): Boolean {
        val consumed = scene.sendKeyEvent(KeyEvent(k, t, isCtrlPressed = ctrl, isShiftPressed = shift))
        Snapshot.sendApplyNotifications()
        scene.render()
        return consumed
    }

    /**
     * Katman 3: tek satırlı ve çok satırlı iki `BasicTextField` içeren bir
     * Compose sahnesine tuş olayları gönderilir.
     */
    private fun scene(): String {
        // Snapshot state read by the composition. The counters are incremented by the
        // `onSubmit`/`onCancel` handlers, so the test reads them directly after each `sceneKey`.
        var single by mutableStateOf("ornek@ornek.example")
        var multi by mutableStateOf("")
        var enabled by mutableStateOf(true)
        var submits by mutableIntStateOf(0)
        var cancels by mutableIntStateOf(0)
        var msubmits by mutableIntStateOf(0)
        val f1 = FocusRequester()
        val f2 = FocusRequester()
        val scene = androidx.compose.ui.ImageComposeScene(400, 300, Density(1f)) {
            Column {
                // The single-line field has a submit gated by `enabled` plus a cancel handler. The
                // multiline field below has only a multiline submit.
                BasicTextField(
                    value = single,
                    onValueChange = { single = it },
                    singleLine = true,
                    modifier = Modifier
                        .focusRequester(f1)
                        .onSubmit(enabled) { submits++ }
                        .onCancel { cancels++ },
                )
                BasicTextField(
                    value = multi,
                    onValueChange = { multi = it },
                    modifier = Modifier
                        .focusRequester(f2)
                        .onSubmit(multiline = true) { msubmits++ },
                )
            }
        }
        try {
            // The first render attaches the focus requesters. Focus can only be requested on an
            // attached node, and the second render applies it.
            scene.render()
            f1.requestFocus()
            scene.render()
            check(sceneKey(scene, Key.Enter)) { "Enter tüketilmedi" }
            // Return value ignored: only the counter matters, and it must still be 1 after the
            // release.
            sceneKey(scene, Key.Enter, keyUpType) // bırakma yeniden göndermemeli
            check(submits == 1) { "Enter gönderme sayısı $submits" }
            // sayısal klavyenin Enter'ı da göndermeli
            sceneKey(scene, Key.NumPadEnter)
            // NumPadEnter press takes `submits` from 1 to 2.
            check(submits == 2) { "sayısal Enter göndermedi ($submits)" }
            // Shift+Enter göndermemeli
            sceneKey(scene, Key.Enter, shift = true)
            // Shift+Enter leaves it at 2.
            check(submits == 2) { "Shift+Enter gönderdi" }
            // tek satırlı alana yeni satır girmemeli
            check(single == "ornek@ornek.example") { "tek satırlı alana yeni satır girdi: '$single'" }
            // devre dışıyken Enter tüketilmeli ama göndermemeli
            enabled = false
            // Flush and render so the modifier recomposes with `enabled = false` before the next
            // key is sent.
            Snapshot.sendApplyNotifications()
            scene.render()
            // Disabled means consumed but not counted: `submits` stays 2.
            check(sceneKey(scene, Key.Enter)) { "devre dışıyken Enter yutulmadı" }
            check(submits == 2) { "devre dışıyken gönderdi" }
            enabled = true
            Snapshot.sendApplyNotifications()
            scene.render()
            // Esc vazgeçmeli ve tüketmeli
            check(sceneKey(scene, Key.Escape)) { "Esc tüketilmedi" }
            check(cancels == 1) { "Esc vazgeçmedi" }
            // çok satırlı alanda: Enter göndermez, Ctrl+Enter gönderir
            f2.requestFocus()
            scene.render()
            // Consumption is not checked here, because in a multiline field Enter may reach the
            // text as a newline.
            sceneKey(scene, Key.Enter)
            check(msubmits == 0) { "çok satırlı alanda Enter gönderdi" }
            sceneKey(scene, Key.Enter, ctrl = true)
            check(msubmits == 1) { "çok satırlı alanda Ctrl+Enter göndermedi" }
            // odakta olmayan alan olay almamalı
            check(submits == 2 && cancels == 1) { "odaktaki olmayan alan olay aldı" }
        } finally {
            // Closes the scene even when a check throws.
            scene.close()
        }
        return "gönder 2, devre dışı yutuldu, Esc 1, çok satırlı Ctrl+Enter 1"
    }
}
