/*
 * Builds the body of a recording setup sheet: a permission banner, a left column that chooses what
 * to capture, a right column with the camera placement preview, and a footer with cancel and start
 * buttons. Every choice lives in a state holder that the caller passes in and owns, so values
 * survive recomposition and reopening the sheet. Region choice goes through RecControl's picking
 * and picked fields, and the resulting rectangle comes back in as the picked parameter. The start
 * button hands the holders themselves to startRecordingFromSheet, which reads their values at
 * click time.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.CropFree
import com.dorviren.jointo.icons.filled.FiberManualRecord
import java.awt.Rectangle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws the setup controls inside the caller's column and writes each user choice straight back
 * into the matching holder parameter.
 */
@Composable
fun ColumnScope.RecordStudioSheetContent(
    sourcesState: MutableState<RecSources?>,
    scope: CoroutineScope,
    reloadState: MutableIntState,
    cs: ColorScheme,
    screenOnState: MutableState<Boolean>,
    modeState: MutableState<RecMode>,
    displayState: MutableState<RecDisplay?>,
    windowState: MutableState<RecWindow?>,
    picked: Rectangle?,
    fpsState: MutableIntState,
    sideState: MutableIntState,
    camState: MutableState<RecCam>,
    devicesState: MutableState<List<CamDevice>>,
    deviceState: MutableState<CamDevice?>,
    shapeState: MutableState<RecShape>,
    micState: MutableState<Boolean>,
    countdownState: MutableState<Boolean>,
    placeState: MutableState<OverlayPlace>,
    scaleState: MutableFloatState,
    camImgState: MutableState<ImageBitmap?>,
    onDismiss: () -> Unit,
    canStart: Boolean,
    prefs: Prefs,
    engine: MocapEngine,
    films: FilmStore,
    editor: EditorState?
) {
    // Each delegate reads the holder on access and writes back on assignment, so a chip click
    // updates the caller's state and recomposes the sheet; sources, devices and camImg are only
    // read here.
    val sources by sourcesState
    var reloadCount by reloadState
    var screenOn by screenOnState
    var mode by modeState
    var display by displayState
    var window by windowState
    var fps by fpsState
    var side by sideState
    var cam by camState
    val devices by devicesState
    var device by deviceState
    var shape by shapeState
    var mic by micState
    var countdown by countdownState
    var place by placeState
    var scale by scaleState
    val camImg by camImgState
    // Copied into a plain local because a delegated property cannot be smart-cast; the null check
    // below needs s.
    val s = sources
    // The banner appears only once sources have loaded, report native capture and report no
    // permission; while sources is null nothing is shown.
    if (s != null && s.native && !s.granted) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .background(Color(0xFFFFF4E5)).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(tr("Ekran kaydı izni gerekli"), fontWeight = FontWeight.ExtraBold, fontSize = 14.sp, color = Color(0xFF8A4B00))
            Text(tr("Sistem Ayarları › Gizlilik ve Güvenlik › Ekran ve Sistem Ses Kaydı " +
                "bölümünde Jointo'yu aç. macOS izni verdikten sonra Jointo'yu kapatıp " +
                "yeniden açmanı isteyebilir."), fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                DeskSmallButton(tr("İzin iste"), Icons.Default.PlayArrow) {
                    // The launch runs in the caller's scope so the click returns at once;
                    // reloadCount is incremented only after refreshSources returns in the same
                    // coroutine.
                    scope.launch {
                        refreshSources()
                        reloadCount++
                    }
                }
                DeskSmallButton(tr("Ayarları aç"), Icons.Default.CropFree) { openScreenRecordingSettings() }
                // Unlike the first button, this only bumps the shared counter and calls nothing
                // else.
                DeskSmallButton(tr("Yeniden denetle"), Icons.Default.CropFree) { reloadCount++ }
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
        // Sol: kayıt türü + ekran + kamera.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SwitchLine(tr("Ekranı kaydet"), screenOn) { screenOn = it }
            // Turning the switch off hides the screen options but leaves mode, display, window,
            // fps and side holding their last values.
            if (screenOn) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One chip per RecMode entry; the when has no else branch, so a new entry will
                    // not compile until it gets a label.
                    RecMode.entries.forEach { m ->
                        SmallChip(
                            when (m) {
                                RecMode.SCREEN -> "Tam ekran"
                                RecMode.REGION -> "Bölge"
                                RecMode.WINDOW -> "Pencere"
                            },
                            mode == m, Modifier
                        ) { mode = m }
                    }
                }
                when (mode) {
                    // The display chooser appears only with two or more displays; with one,
                    // display keeps whatever the holder already has, which may be null.
                    RecMode.SCREEN -> if ((s?.displays?.size ?: 0) > 1) {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Labels count from one, so a display with id 0 and size 1920 by 1080
                            // reads "Ekran 1 · 1920×1080"; selection compares ids, not whole
                            // objects.
                            s?.displays?.forEach { d ->
                                SmallChip("Ekran ${d.id + 1} · ${d.w}×${d.h}",
                                    display?.id == d.id, Modifier
                                ) { display = d }
                            }
                        }
                    }
                    RecMode.WINDOW -> {
                        // Açık pencerelerden uygulama penceresi seç; liste kaydırılır.
                        val windows = s?.windows.orEmpty()
                        // The height cap plus the vertical scroll keeps a long window list from
                        // stretching the sheet.
                        Column(
                            Modifier.fillMaxWidth().heightIn(max = 170.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .border(1.dp, cs.outline, RoundedCornerShape(10.dp))
                                .verticalScroll(rememberScrollState()).padding(6.dp),
                            verticalArrangement = Arrangement.Top
                        ) {
                            if (windows.isEmpty()) {
                                Text(
                                    if (s == null) tr("Pencereler listeleniyor…") else tr("Pencere bulunamadı"),
                                    fontSize = 12.sp, color = cs.onSurfaceVariant,
                                    modifier = Modifier.padding(6.dp)
                                )
                            }
                            windows.forEach { w ->
                                val sel = window?.id == w.id
                                // Labels are cut to one line so every row keeps the same height in
                                // the scrolling list.
                                Text(
                                    w.label,
                                    fontSize = 12.sp,
                                    fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                                    color = if (sel) JointoPurple else cs.onSurface,
                                    maxLines = 1,
                                    modifier = Modifier.fillMaxWidth()
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(
                                            if (sel) JointoPurple.copy(alpha = 0.1f)
                                            else Color.Transparent
                                        )
                                        .clickable { window = w }
                                        .padding(6.dp)
                                )
                            }
                        }
                    }
                    RecMode.REGION -> Row(verticalAlignment = Alignment.CenterVertically) {
                        DeskSmallButton(tr("Bölge seç…"), Icons.Default.CropFree) {
                            // This only raises RecControl.picking; the size text below changes
                            // only when a new rectangle arrives through the picked parameter.
                            RecControl.picking = true
                        }
                        Spacer(Modifier.width(6.dp))
                        DeskSmallButton(tr("Jointo penceresi"), Icons.Default.CropFree) {
                            // Writes the rectangle into RecControl.picked directly rather than
                            // through any state here, so the label updates only when the caller
                            // passes that value back as picked.
                            RecControl.picked = jointoWindowRect()
                        }
                        Spacer(Modifier.width(8.dp))
                        Text(
                            picked?.let { "${it.width}×${it.height}" } ?: tr("Bölge seçilmedi"),
                            fontSize = 12.sp, color = cs.onSurfaceVariant
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("Kare hızı"), fontSize = 12.sp, modifier = Modifier.weight(1f))
                    // Only 15, 24 and 30 are offered; if fps holds any other number, no chip is
                    // highlighted.
                    listOf(15, 24, 30).forEach { f ->
                        SmallChip("$f fps", fps == f, Modifier.padding(start = 4.dp)) { fps = f }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("Çözünürlük"), fontSize = 12.sp, modifier = Modifier.weight(1f))
                    // side stores a pixel width, not a label: 1280 shows as 720p and 1920 as
                    // 1080p, and the highlight compares the pixel value.
                    listOf(1280 to "720p", 1920 to "1080p").forEach { (px, lab) ->
                        SmallChip(lab, side == px, Modifier.padding(start = 4.dp)) { side = px }
                    }
                }
            }
            Text(tr("Kamera"), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                RecCam.entries.forEach { c ->
                    SmallChip(
                        when (c) {
                            RecCam.NONE -> "Yok"
                            RecCam.BUBBLE -> "Gerçek kamera"
                            RecCam.NARRATOR -> "Maskot anlatıcı"
                        },
                        cam == c, Modifier
                    ) { cam = c }
                }
            }
            // Camera options appear only when a camera kind is chosen; with no devices only a
            // message shows.
            if (cam != RecCam.NONE) {
                if (devices.isEmpty())
                    Text(tr("Kamera bulunamadı"), fontSize = 12.sp, color = cs.onSurfaceVariant)
                else if (devices.size > 1) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    devices.forEach { d ->
                        SmallChip(d.name.take(24), device?.id == d.id, Modifier) { device = d }
                    }
                }
                // Shape applies only to the real camera bubble; the narrator mode has no shape
                // choice.
                if (cam == RecCam.BUBBLE) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    RecShape.entries.forEach { sh ->
                        SmallChip(
                            when (sh) {
                                RecShape.CIRCLE -> "Daire"
                                RecShape.ROUNDED -> "Yuvarlak kare"
                            },
                            shape == sh, Modifier
                        ) { shape = sh }
                    }
                }
                if (cam == RecCam.NARRATOR)
                    HintText(tr("Kameran yerine köşede keçe kukla anlatır: hareketlerin kuklaya " +
                        "aktarılır, sesin ağzını oynatır."))
            }
            SwitchLine(tr("Mikrofon"), mic) { mic = it }
            SwitchLine(tr("3 saniye geri say"), countdown) { countdown = it }
        }
        // Sağ: yerleşim önizlemesi.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(tr("Yerleşim"), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // The preview gets the current choices and reports a new corner through the callback,
            // which is the only place place changes here.
            PlacementPreview(cam, shape, place, scale, camImg, screenOn) { place = it }
            if (cam != RecCam.NONE) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("Boyut"), fontSize = 12.sp, modifier = Modifier.weight(1f))
                    // This s is the chip's size fraction and hides the outer sources copy inside
                    // the lambda; the 0.01 tolerance absorbs float error, so a stored 0.3000001
                    // still highlights the middle size.
                    listOf(0.22f to tr("Küçük"), 0.30f to tr("Orta"), 0.42f to tr("Büyük")).forEach { (s, lab) ->
                        SmallChip(lab, kotlin.math.abs(scale - s) < 0.01f,
                            Modifier.padding(start = 4.dp)) { scale = s }
                    }
                }
            }
            HintText(tr(
                "Ekran ve kamera ayrı izlere kaydedilir: film editöründe kamerayı " +
                    "taşıyabilir, kırpabilir ya da kaldırabilirsin."
            ))
            HintText(tr(
                "Kayıt sürerken ekranın üstünde kırmızı kayıt göstergesi durur; " +
                    "göstergenin kendisi kayda girmez."
            ))
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Spacer(Modifier.weight(1f))
        // Cancel only closes the sheet; the holders keep every choice made so far.
        TonalButton(tr("Vazgeç"), Modifier.width(150.dp), onClick = onDismiss)
        // Starting needs the caller's canStart plus something to capture: with the screen off and
        // camera NONE the button is disabled even when the microphone is on.
        val canRec = canStart && (screenOn || cam != RecCam.NONE)
        // The holders, not their values, are passed on, so the start code sees the choices as they
        // stand at the moment of the click.
        GradientButton(
            tr("Kaydı başlat"), Modifier.width(210.dp), Icons.Default.FiberManualRecord,
            enabled = canRec
        ) {
            // Saves the choices, builds the capture options and hands them to RecControl.begin;
            // the camera preview is released first and the sheet closes last.
            startRecordingFromSheet(
                prefs, sources, picked, engine, films, editor, onDismiss,
                modeState, camState, micState, fpsState, sideState, screenOnState,
                displayState, windowState, deviceState, shapeState, placeState, scaleState,
                countdownState
            )
        }
    }
}
