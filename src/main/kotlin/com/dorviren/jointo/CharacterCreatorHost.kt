package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.util.UUID

/**
 * The character creator as a global overlay: shown while [CharacterStudio.session] is open. The
 * look editor's tabs ([CTab]) pick the look's preset, body, colours and items ([LookOptions]) with
 * the look walking on the stage; its last tab is the skin builder (the skin being built, its name,
 * save and place actions and the slot options). [CreatorKeyHandler] takes the keys (Escape closes,
 * Ctrl/⌘+S saves, Ctrl/⌘+Enter places). Closing with unsaved changes asks first; saving or placing
 * a look with Pro items without Pro opens the Pro sheet.
 */
@Composable
fun CharacterCreatorHost() {
    val s = CharacterStudio.session ?: return
    // Keyed on the session, so a new session starts from its own look instead of the last one's.
    key(s) {
        val cs = MaterialTheme.colorScheme
        val look = remember { mutableStateOf(s.look) }
        // The look as last saved; closing with a look that differs from it asks first.
        val baseline = remember { mutableStateOf<CharacterLook?>(s.look) }
        val proSheet = remember { mutableStateOf(false) }
        val confirmClose = remember { mutableStateOf(false) }
        val toast = remember { mutableStateOf<String?>(null) }
        val close: () -> Unit = { CharacterStudio.session = null }
        val keys = remember { CreatorKeyHandler(s, proSheet, confirmClose, close, look, baseline, toast) }
        // The skin starts empty under the character's name.
        val edit = remember { SkinEdit(SkinLook(UUID.randomUUID().toString(), s.look.name)) }
        val focus = remember { FocusRequester() }
        // The look editor's tabs; the last one (Kendi görsellerin) is the skin builder.
        val tab = remember { mutableStateOf(CTab.PRESETS) }

        Box(
            Modifier.fillMaxSize().background(cs.background)
                .onPreviewKeyEvent(keys)
                .focusRequester(focus).focusable(),
        ) {
            Row(Modifier.fillMaxSize().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                if (tab.value == CTab.OWN) SkinStage(edit, Modifier.weight(1f).fillMaxHeight())
                else LookStage(look.value, Modifier.weight(1f).fillMaxHeight())
                Column(
                    Modifier.width(380.dp).fillMaxHeight().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(if (s.redressing) tr("Giydir") else tr("Karakter yarat"), Modifier.weight(1f),
                            fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                        TextButton(onClick = { requestClose(close, look, baseline, confirmClose) }) { Text(tr("Kapat")) }
                    }
                    LookTabs(tab)
                    if (tab.value == CTab.OWN) {
                        // Placing a skin is offered only to sessions that can take one (new characters).
                        SkinActions(
                            edit, canPlace = s.onPlaceSkin != null,
                            onSaved = { saved -> toast.value = trf("%s kaydedildi", saved.name) },
                            onCancel = null,
                            onPlace = { placed -> s.onPlaceSkin?.invoke(placed); close() },
                        )
                        SkinOptions(edit)
                    } else {
                        LookActions(s, look, onSave = { save(look, proSheet, baseline, toast) },
                            onPlace = { place(s, close, look, proSheet) })
                        LookOptions(tab.value, look)
                    }
                }
            }
            toast.value?.let { t ->
                Text(
                    t, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 28.dp)
                        .clip(RoundedCornerShape(12.dp)).background(Color(0xE6201B38))
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                )
            }
        }
        // The overlay takes the keys as soon as it opens.
        LaunchedEffect(Unit) { focus.requestFocus() }
        // A toast stays for 2.5 s; a newer one restarts the wait.
        LaunchedEffect(toast.value) {
            if (toast.value != null) { delay(2500); toast.value = null }
        }
        if (confirmClose.value) {
            AlertDialog(
                onDismissRequest = { confirmClose.value = false },
                title = { Text(tr("Kaydedilmemiş değişiklikler")) },
                text = { Text(tr("Karakteri kaydetmeden kapatmak istiyor musun?")) },
                confirmButton = {
                    TextButton(onClick = { confirmClose.value = false; close() }) { Text(tr("Kaydetmeden kapat")) }
                },
                dismissButton = {
                    TextButton(onClick = { confirmClose.value = false }) { Text(tr("Vazgeç")) }
                },
            )
        }
        if (proSheet.value) ProSheet(onDismiss = { proSheet.value = false })
    }
}
