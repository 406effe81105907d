/*
 * Shows the speaker's side of a running show in the app window while the slides play in a window
 * of their own. Reading s.rev makes each step recompose the view. For as long as the view is
 * composed it takes over the app's key handler, it polls the elapsed time four times a second, and
 * it renders the current and upcoming frames through produceState. The top row holds the slide
 * position, the timer and chips that call into the session; below, SlideBox draws each frame at
 * the deck's aspect ratio beside the notes.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The speaker's view in the app window while [PresentHost] shows the slides in a window of their
 * own: the current slide, the next one ([nextThumbImage] of [PresentNav.upcoming]), the notes, the
 * slide number and the timer ([PresentSession.elapsed], [PresentSession.toggleTimer],
 * [PresentSession.resetTimer]), with back, forward and end.
 */
@Composable
internal fun PresenterView(s: PresentSession) {
    s.rev
    // The app window's keys drive the show (as in its own window), not the document underneath.
    DisposableEffect(s) {
        // The handler in place before the show is kept in prev, and both handlers go to
        // RestoreShortcutHandler as the effect's dispose result.
        val prev = Shortcuts.handler
        val h: (KeyEvent) -> Boolean = { PresentUi.onKey(s, it) }
        Shortcuts.handler = h
        RestoreShortcutHandler(h, prev)
    }
    // The display is refreshed every 250 ms, and the pause and reset chips also set secs at once,
    // so a click shows its effect without waiting for the next poll.
    var secs by remember(s) { mutableLongStateOf(s.elapsed()) }
    LaunchedEffect(s) { while (true) { secs = s.elapsed(); delay(250) } }
    val now = SlideState(s.nav.page, s.nav.step, Float.MAX_VALUE)
    val next = s.nav.upcoming()
    // Both images start as null and are produced again whenever the session, its rev or its deck
    // changes; until a render finishes, SlideBox shows an empty black box.
    val cur by produceState<ImageBitmap?>(null, s, s.rev, s.deck) { value = nextThumbImage(s, now) }
    val thumb by produceState<ImageBitmap?>(null, s, s.rev, s.deck) { value = next?.let { nextThumbImage(s, it) } }
    val ratio = s.deck.wPt / s.deck.hPt
    Column(
        Modifier.fillMaxSize().background(Color(0xFF17171C))
            // The editor underneath takes no clicks while the show runs.
            .pointerInput(s) { awaitPointerEventScope { while (true) awaitPointerEvent() } }
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(td("Sunucu görünümü"), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(tdf("Slayt %d / %d", s.nav.position, s.nav.order.size), color = Color(0xFFB0B0BA), fontSize = 14.sp)
            Spacer(Modifier.weight(1f))
            // Minutes are not wrapped into hours: secs = 3725 gives 3725 / 60 = 62 and 3725 % 60 =
            // 5, so "62:05". The digits turn amber while the timer is paused.
            Text("%02d:%02d".format(secs / 60, secs % 60), color = if (s.timerPaused) Color(0xFFFFB300) else Color.White,
                fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Chip(if (s.timerPaused) td("Sürdür") else td("Duraklat"), false) { s.toggleTimer(); secs = s.elapsed() }
            Chip(td("Sıfırla"), false) { s.resetTimer(); secs = s.elapsed() }
            Chip(td("Geri"), false) { s.prev() }
            Chip(td("İleri"), false) { s.next() }
            Chip(td("Bitir"), false) { PresentUi.end() }
        }
        Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            Column(Modifier.weight(2f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(td("Şu an"), color = Color(0xFFB0B0BA), fontSize = 13.sp)
                SlideBox(cur, ratio, td("Şu an"), null)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(td("Sonraki"), color = Color(0xFFB0B0BA), fontSize = 13.sp)
                // On the last step there is no upcoming frame, so the end-of-show text takes the
                // place of the thumbnail.
                SlideBox(thumb, ratio, td("Sonraki"), if (next == null) td("Sunumun sonu") else null)
                Text(td("Notlar"), Modifier.padding(top = 10.dp), color = Color(0xFFB0B0BA), fontSize = 13.sp)
                Text(s.nav.notes().ifBlank { td("Bu slaytta not yok.") }, color = Color.White, fontSize = s.notesSize.sp)
            }
        }
    }
}

@Composable
private fun SlideBox(img: ImageBitmap?, ratio: Float, label: String, empty: String?) {
    Box(Modifier.fillMaxWidth().aspectRatio(ratio).background(Color.Black), contentAlignment = Alignment.Center) {
        // An empty text wins over any image; with neither an image nor an empty text the box stays
        // plain black.
        if (img != null && empty == null) Image(img, label, Modifier.fillMaxSize())
        else if (empty != null) Text(empty, color = Color(0xFFB0B0BA), fontSize = 13.sp)
    }
}
