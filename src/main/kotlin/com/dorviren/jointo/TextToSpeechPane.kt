package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.Save

// Text-to-speech pane: intro, the speech card inside a rounded panel, and the saved-file message.
@Composable
fun TextToSpeechPane() {
    // Declared before the early return so the remembered slot is created whether or not speech is
    // available.
    var saved by remember { mutableStateOf<String?>(null) }
    var failed by remember { mutableStateOf<String?>(null) }
    Intro(tr("Metinden sese"), tr("Türkçe yaz, sesi seç, dinle ve WAV olarak kaydet. Projene eklemek için animasyonda Seslendir'i, filmde Ses sekmesini kullan."))
    if (!Tts.available) {
        Text(tr("Bu sürümde seslendirme modeli yok."), color = MusicUi.muted, fontSize = 13.sp)
        return
    }
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(MusicUi.panel)) {
        // The spoken file is copied to where the user picks; the saved name replaces the message,
        // so each new save shows the latest file.
        TtsCard(
            "ses-ve-yazi",
            false,
            tr("WAV olarak kaydet…"),
            Icons.Filled.Save,
            false
        ) { _, f, text, _ -> saveWav(f, text, onFailed = { saved = null; failed = it }) { saved = it; failed = null } }
    }
    // Null until the first save, so no message appears before then.
    saved?.let {
        Text(trf("Kaydedildi: %s", it), color = JointoTealText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
    failed?.let { Text(it, color = Color(0xFFD32F2F), fontSize = 12.sp) }
}
