package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import java.awt.GraphicsEnvironment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/* ═══════════════ KAYIT İNDİKATÖRÜ ═══════════════ */

/**
 * Kayıt sürerken ekranın üst ortasında duran küçük gösterge penceresi.
 * Geri sayımı, bip seslerini, hata bildirimini ve otomatik durdurmayı yürütür.
 */
@Composable
fun RecIndicatorWindow() {
    val rec = RecControl.session ?: return
    val scope = rememberCoroutineScope()
    // Başlangıç konumu: varsayılan ekranın üst ortası; ekran okunamazsa sabit bir konum.
    val screen = remember {
        // Reading the screen can throw, for example in a headless environment. In that case null
        // selects the fixed fallback position.
        runCatching {
            GraphicsEnvironment.getLocalGraphicsEnvironment()
                .defaultScreenDevice.defaultConfiguration.bounds
        }.getOrNull()
    }
    // The window is 360 wide, so subtracting 180 centres it. For a screen at x=0 that is 1920
    // wide, x is 960 - 180 = 780. Screen values are used directly as dp. Without a screen, x is
    // 800 - 180 = 620.
    val windowState = rememberWindowState(
        position = WindowPosition(
            ((screen?.let { it.x + it.width / 2 } ?: 800) - 180).dp,
            ((screen?.y ?: 0) + 34).dp
        ),
        size = DpSize(360.dp, 64.dp)
    )
    // Her 250 ms'de artar; göstergenin yeniden çizilmesini sağlar.
    val tickState = remember { mutableIntStateOf(0) }
    var tick by tickState
    // Keyed on the session object, so a new session restarts the countdown and recording steps. A
    // session that is cleared or replaced makes the loop below exit.
    LaunchedEffect(rec) {
        // İşlem başlamadan hemen önceki geri sayım (0 olunca başlar).
        while (RecControl.countdown > 0) {
            // One tick beep and one decrement per second. If the countdown is already 0 or below,
            // recording starts at once.
            Beeps.tick(); delay(1000); RecControl.countdown -= 1
        }
        // Recording is started off the UI thread. The start beep plays only if no error was set
        // once it returns.
        withContext(Dispatchers.IO) { rec.start() }
        if (rec.error == null) Beeps.start()
        // The check uses identity, so the loop stops as soon as the session is cleared or
        // replaced, not only when this effect is cancelled.
        while (isActive && RecControl.session === rec) {
            delay(250)
            tick += 1
            // Oturum hata verdiyse anlamlı bir mesaj göster ve kaydı iptal et.
            rec.error?.let { err ->
                RecControl.error = when (err) {
                    "denied" -> tr("Ekran kaydı izni yok: Sistem Ayarları › Gizlilik ve Güvenlik › Ekran ve Sistem Ses Kaydı")
                    "headless" -> tr("Ekran bulunamadı")
                    else -> tr("Ekran kaydı başlatılamadı")
                }
                // İzin yoksa sistem ayarlarını aç.
                if (err == "denied") openScreenRecordingSettings()
                // Clearing the session ends the loop on its next check. The next recomposition
                // then returns early, so no window is shown.
                rec.cancel(); RecControl.session = null
            }
            // `JOINTO_REC_AUTOSTOP=<saniye>` verilirse belirtilen süre
            // tamamlandığında kaydı otomatik bitirir.
            System.getenv("JOINTO_REC_AUTOSTOP")?.toDoubleOrNull()?.let { limit ->
                if (rec.clock() >= limit && !RecControl.saving) {
                    // The variable is read again on every 250 ms pass, and a non-numeric value is
                    // ignored. The saving check keeps finish from being called again while a save
                    // is already running.
                    Beeps.end(); RecControl.finish()
                }
            }
        }
    }
    // The close request is ignored, so the window stays as long as the session does. Because it is
    // not focusable, keyboard focus stays with other windows.
    Window(
        onCloseRequest = {},
        state = windowState,
        title = "Jointo Kayıt",
        undecorated = true,
        transparent = true,
        resizable = false,
        focusable = false,
        alwaysOnTop = true
    ) {
        // The indicator content reads the tick, so the window redraws on every increment.
        RecIndicatorContent(tickState, rec, scope, this)
    }
}

/** 00:00 biçiminde süre metni (dakika:saniye); 90.5 sn → "01:30". */
fun clockText(sec: Double): String {
    // Fractions are truncated, so 125.9 s shows "02:05". Minutes are not wrapped into hours, so
    // 3600 s gives "60:00".
    val s = sec.toInt()
    return "%02d:%02d".format(s / 60, s % 60)
}
