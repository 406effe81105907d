package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import kotlin.math.min

/**
 * The running presentation of [PresentUi.session], drawn over the whole app window: the current
 * frame of the deck (builds, transitions, playing media), the laser dot and the pen ink, the speaker
 * notes (Alt), the session's messages and the phone remote's QR code and address. Keys go to
 * [PresentUi.onKey]; with no tool a click steps forward and a right click back, the laser follows
 * the pointer and the pen draws on the slide. While the show has a window of its own, the app window
 * shows the presenter view ([PresenterView]).
 */
@Composable
fun PresentHost() {
    val s = PresentUi.session ?: return
    // A show asked to record starts its recording once it is up.
    LaunchedEffect(s) { if (s.recordAtStart) s.startRecording() }
    // Beside the app window the show gets a window of its own, which presentWindow lays over the
    // audience screen (the other screen when there are two); off-screen it is drawn in place.
    val app = AppWindow.window ?: return PresentFrame(s)
    Window(onCloseRequest = { PresentUi.end() }, title = s.doc.name, undecorated = true) {
        LaunchedEffect(Unit) {
            val screens = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
                .map { it.defaultConfiguration.bounds }
            val aud = screens.firstOrNull { !it.contains(app.bounds.centerX, app.bounds.centerY) }
                ?: app.graphicsConfiguration.bounds
            presentWindow(this@Window, windowed = false, aud = aud)
        }
        PresentFrame(s)
    }
    // The app window meanwhile is the speaker's: the next slide, the notes and the timer.
    PresenterView(s)
}

/** The show of [s]: frame, laser, pen, notes, messages and the remote's link, keys and clicks. */
@Composable
private fun PresentFrame(s: PresentSession) {
    // Read so every step, tick and ink change redraws the frame.
    s.rev; s.tick
    val fr = remember(s) { FocusRequester() }
    LaunchedEffect(s) { runCatching { fr.requestFocus() } }
    // Time runs on while a build or transition moves or a video plays on the slide.
    LaunchedEffect(s, s.rev) {
        while (s.nav.animating() || s.hasMedia()) withFrameNanos { s.tick = it }
    }
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .focusRequester(fr).focusable()
            .onKeyEvent { PresentUi.onKey(s, it) }
            .pointerInput(s) {
                awaitPointerEventScope {
                    while (true) {
                        val e = awaitPointerEvent()
                        val ch = e.changes.firstOrNull() ?: continue
                        // The slide's box inside the window, as drawFrame fits it.
                        val w = size.width.toFloat(); val h = size.height.toFloat()
                        val sc = min(w / s.deck.wPt, h / s.deck.hPt)
                        val dw = s.deck.wPt * sc; val dh = s.deck.hPt * sc
                        val n = Offset((ch.position.x - (w - dw) / 2) / dw, (ch.position.y - (h - dh) / 2) / dh)
                        val inside = n.x in 0f..1f && n.y in 0f..1f
                        when (s.tool) {
                            PresentTool.LASER -> s.laser = if (inside) n else null
                            PresentTool.PEN -> when (e.type) {
                                PointerEventType.Press -> { s.stroke.clear(); if (inside) s.stroke.add(n) }
                                PointerEventType.Move -> if (ch.pressed && inside) s.stroke.add(n)
                                PointerEventType.Release -> {
                                    if (s.stroke.size > 1) s.ink[s.nav.page] = (s.ink[s.nav.page] ?: emptyList()) + listOf(s.stroke.toList())
                                    s.stroke.clear()
                                }
                            }
                            PresentTool.NONE -> if (e.type == PointerEventType.Press) {
                                if (e.buttons.isSecondaryPressed) s.prev() else s.next()
                            }
                        }
                    }
                }
            }
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Read again here: the draw block is kept across recompositions and redraws only on
            // the state it reads itself.
            s.rev; s.tick
            val w = size.width; val h = size.height
            val sc = min(w / s.deck.wPt, h / s.deck.hPt)
            drawIntoCanvas { c ->
                SlideRender.drawFrame(c.nativeCanvas, w, h, s.deck, s.nav.frame()) { m, sp -> s.media(m, sp, sc) }
            }
            val dw = s.deck.wPt * sc; val dh = s.deck.hPt * sc
            val ox = (w - dw) / 2; val oy = (h - dh) / 2
            fun at(p: Offset) = Offset(ox + p.x * dw, oy + p.y * dh)
            // Pen ink of this slide, then the stroke being drawn.
            val strokes = (s.ink[s.nav.page] ?: emptyList()) + listOf(s.stroke.toList())
            for (st in strokes) if (st.size > 1) {
                val path = Path().apply { moveTo(at(st[0]).x, at(st[0]).y); for (p in st.drop(1)) lineTo(at(p).x, at(p).y) }
                drawPath(path, Color(0xFFE53935), style = Stroke(4f * sc))
            }
            s.laser?.let { drawCircle(Color(0xFFFF1744), 7f * sc, at(it)) }
        }
        if (s.notesOverlay) {
            val notes = s.nav.notes()
            Text(notes.ifBlank { td("Bu slaytta not yok") },
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0xCC000000)).padding(16.dp),
                color = Color.White, fontSize = s.notesSize.sp)
        }
        s.message?.let {
            Text(it, Modifier.align(Alignment.TopCenter).padding(16.dp).background(Color(0xCC000000)).padding(10.dp),
                color = Color.White, fontSize = 14.sp)
        }
        // The phone remote (key Q): its link as a QR code and as the address to type.
        val remote = if (s.remoteQr) PresentRemote.url else null
        if (remote != null) {
            val qr = remember(remote) { PadAddress.qr(remote) }
            Column(Modifier.align(Alignment.Center).clip(RoundedCornerShape(12.dp)).background(Color.White).padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(td("Telefondan yönet"), color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                qr?.let { Image(it, null, Modifier.size(240.dp)) }
                Text(remote, color = Color.Black, fontSize = 14.sp)
                Text(td("Telefonun kamerasıyla okut; aynı Wi-Fi ağında olmalı. Uygulama gerekmez."), color = Color.DarkGray, fontSize = 12.sp)
            }
        }
    }
}
