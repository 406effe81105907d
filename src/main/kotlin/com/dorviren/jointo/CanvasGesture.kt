/*
 * Handles one pointer gesture on the canvas, from first press to release, and sends it to a single
 * handler in priority order: closing an open text edit, collaboration draft placement or pin
 * opening, a restricted-session notice, mouse panning, path editing, effect dragging, or the
 * ordinary tool stroke with pinch zoom. Screen positions become canvas coordinates through
 * transforms rebuilt by xfOf from the current size, zoom and pan. Editor work goes through
 * EditorState in begin, move and end style calls (pathDown/pathMove/pathUp,
 * beginFxDrag/dragFx/endFxDrag, begin/move/end). lastDownAt and lastDownPos outlive the gesture so
 * the next press can detect a double click.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed
import androidx.compose.ui.input.pointer.positionChange

/**
 * Tuval işaretçi jesti — ilk basıştan bırakışa kadar tek bir jesti işler.
 */
internal suspend fun AwaitPointerEventScope.canvasGesture(
    state: EditorState,
    zoomS: State<Float>,
    panS: State<Offset>,
    focus: FocusManager,
    density: Float,
    onTransform: (Float, Offset) -> Unit,
    project: Project,
    panning: MutableState<Boolean>,
    tabletS: State<Boolean>,
    lastDownAt: MutableState<Long>,
    lastDownPos: MutableState<Offset>,
) {
        // The press is received even if another pointer handler has already consumed it.
        val down = awaitFirstDown(requireUnconsumed = false)
        // Ped dokunuşu sürerken bu jest yok sayılır.
        if (state.padTouching) return
        // Button and modifier checks below apply only to mouse presses; touch and stylus presses
        // skip them.
        val mouse = down.type == PointerType.Mouse
        // Çizim yalnız birincil (sol) düğme — sağ/ortadaki tık araçları tetikleme.
        val dt = currentEvent.buttons
            // Only the first matching branch runs; while a shortcut field is typing, focus is
            // dropped and the press goes on to the checks below.
            when {
                // Metin düzenlenirken: baloncuğun dışına basınca düzenleme
                // kaydedilir (kutu içi dokunuşlara dokunulmaz).
                state.textEdit != null -> {
                    val xf = xfOf(
                        state, project, size.width, size.height,
                        zoomS.value, panS.value,
                    )
                    // The bubble's edit quad is mapped to screen space with xf.so; when it is
                    // null, any press counts as outside and commits the edit.
                    val onC = bubbleEditQuad(state) { x, y ->
                        xf.so(x, y)
                    }
                    val hitEdit = onC != null && insideQuad(onC, down.position)
                    if (!hitEdit) {
                        focus.clearFocus()
                        state.commitTextEdit()
                        // Consuming the commit press stops it from also starting a tool action
                        // elsewhere.
                        down.consume()
                        return
                    }
                    // A press inside the bubble returns unconsumed, so the text field keeps
                    // receiving it.
                    return
                }
                Shortcuts.typing -> {
                    focus.clearFocus()
                }
            }
            // İşbirliği: yerleştirme bekleniyorken basış taslağı oraya koyar;
            // bir pime basılırsa o konuşma ve yorumlar açılır.
            if (mouse && dt.isPrimaryPressed || !mouse) {
                val xf = xfOf(
                    state, project, size.width, size.height,
                    zoomS.value, panS.value,
                )
                // Placement is one-shot: the flag is cleared and the press point is stored in
                // canvas coordinates as the draft position.
                if (CollabUi.placing) {
                    CollabUi.placing = false
                    CollabUi.draft = Offset(
                        xf.cx(down.position), xf.cy(down.position),
                    )
                    down.consume()
                    return
                }
                val pin = CollabUi.pinAt(state, down.position, xf, density)
                if (pin != null) {
                    CollabUi.thread = pin
                    CollabUi.commentsOpen = true
                    down.consume()
                    return
                }
            }
            // Kısıtlı oturumda (izleyici / öğretmeni izleme / kilit) giriş
            // sahneye işlenmez: dokunuş yutulur, yalnız bilgi notu gösterilir.
            Collab.session?.let { se ->
                if (se.restricted) {
                    // The viewer role is checked first, then follow mode, and any other restricted
                    // case is shown as the teacher's lock.
                    se.notice = when {
                        se.role == "viewer" ->
                            tr("İzleyicisin: yalnızca yorum yazabilirsin.")
                        se.cls.follow ->
                            tr("Öğretmenin ekranına bakıyorsun")
                        else ->
                            tr("Öğretmen düzenlemeyi kilitledi.")
                    }
                    down.consume()
                    return
                }
            }
            // Orta tuş ya da basılı Boşluk ile fareyle kaydırma.
            if (mouse && (dt.isTertiaryPressed || SpaceKey.held)) {
                // Records that Space was used for panning while it was held.
                if (SpaceKey.held) SpaceKey.panned = true
                // Pan advances by each frame's pointer delta; moving from (100,100) to (110,95)
                // adds (10,-5) to pan and leaves zoom unchanged.
                var lastP = down.position
                panning.value = true
                try {
                    while (true) {
                        val ev = awaitPointerEvent()
                        // The pan ends when the original pointer disappears from the event or is
                        // released.
                        val c = ev.changes.find { it.id == down.id } ?: break
                        if (!c.pressed) break
                        onTransform(zoomS.value, panS.value + (c.position - lastP))
                        lastP = c.position
                        c.consume()
                    }
                } finally {
                    // The panning flag is reset even if the coroutine is cancelled mid-drag.
                    panning.value = false
                }
                return
            }

            val stylus = down.type == PointerType.Stylus
            // A mouse press without the primary button, such as a right click, ends here with no
            // action.
            if (mouse && !dt.isPrimaryPressed) return

            // The transform is rebuilt on every call, so conversions made later in the gesture
            // reflect any zoom or pan change.
            fun AwaitPointerEventScope.toCanvas(o: Offset): Pair<Float, Float> {
                val xf = xfOf(
                    state, project, size.width, size.height,
                    zoomS.value, panS.value,
                )
                return xf.cx(o) to xf.cy(o)
            }

            // Yol düzenleme: basış, sürükleme ve bırakış yol düzenleyicisine gider.
            if (state.pathEdit != null) {
                state.playing = false
                val dpEdit = tolPx(tabletS, density)
                val s = xfOf(
                    state, project, size.width, size.height,
                    zoomS.value, panS.value,
                ).k
                // Screen tolerance is divided by the view scale k to get canvas units; 12 px at k
                // = 3 becomes 4.
                val tolEdit = dpEdit / s
                var (lx, ly) = toCanvas(down.position)
                var shiftEdit = currentEvent.keyboardModifiers.isShiftPressed
                state.pathDown(lx, ly, tolEdit, shiftEdit)
                down.consume()
                while (true) {
                    val ev = awaitPointerEvent()
                    val c = ev.changes.find { it.id == down.id }
                    if (c == null) break
                    // Position and Shift are updated before the release check, so pathUp gets the
                    // final point and modifier state.
                    val (nx, ny) = toCanvas(c.position)
                    lx = nx
                    ly = ny
                    shiftEdit = ev.keyboardModifiers.isShiftPressed
                    if (!c.pressed) break
                    if (c.positionChange() != Offset.Zero) {
                        state.pathMove(lx, ly, tolEdit, shiftEdit)
                        c.consume()
                    }
                }
                // pathUp is called both on release and when the pointer vanishes from the event.
                state.pathUp(lx, ly, tolEdit, shiftEdit)
                return
            }

            val (sx, sy) = toCanvas(down.position)
            var multi = false
            // Tuvale basış oynatmayı durdurur.
            state.playing = false
            // ⌘/Ctrl basılıyken fareyle basış, seçim aracı açık değilse
            // hızlı seçim yapar.
            val mods = currentEvent.keyboardModifiers
            // Quick select applies only to mouse presses with Ctrl or Meta held, and never while
            // the SELECT tool is active.
            state.quickSelect = mouse &&
                (mods.isCtrlPressed || mods.isMetaPressed) &&
                state.tool != Tool.SELECT
            // Akıllı araçlar: Alt basılı mı ve çift tık mı (350 ms ve 6 dp
            // içinde) bu basışta kaydedilir.
            val tNow = System.currentTimeMillis()
            state.smartAlt = mouse && mods.isAltPressed
            // A press counts as a double click within 350 ms and 6 dp of the previous press; with
            // density 2, a press 200 ms later and 8 px away qualifies.
            state.smartDouble = tNow - lastDownAt.value < 350L &&
                (down.position - lastDownPos.value).getDistance() < 6f * density
            // Every press that reaches this point becomes the reference for the next double-click
            // test.
            lastDownAt.value = tNow
            lastDownPos.value = down.position
            // Alt + tık: çizim araçlarında araç korunarak tuvalden örnek alınır.
            if (mouse && mods.isAltPressed &&
                state.tool.group == ToolGroup.DRAW && state.activeTool != Tool.SELECT
            ) {
                // Samples the canvas at the press point without switching away from the current
                // draw tool.
                state.pickKeepTool(sx, sy)
                down.consume()
                return
            }
            // Basış bir efekti yakalarsa jest efekt sürüklemesi olur; drawYield,
            // çizim aracında ya da akıllı isabette alanı bırakır.
            val s = xfOf(
                state, project, size.width, size.height,
                zoomS.value, panS.value,
            ).k
            // Passed as a lambda, so the smart hit test runs only if beginFxDrag invokes it.
            val drawYield = {
                state.activeTool.group == ToolGroup.DRAW ||
                    state.smartHitAt(
                        sx, sy, tolPx(tabletS, density) / s,
                    ).kind != SmartKind.NONE
            }
            // Both the hit tolerance and the 46 dp value are divided by k, so they stay a constant
            // size on screen at any zoom.
            if (state.beginFxDrag(
                    sx, sy,
                    tolPx(tabletS, density) / s,
                    46f * density / s,
                    drawYield,
                )
            ) {
                while (true) {
                    val ev = awaitPointerEvent()
                    val c = ev.changes.find { it.id == down.id } ?: break
                    if (!c.pressed) break
                    if (c.positionChange() != Offset.Zero) {
                        val (x, y) = toCanvas(c.position)
                        // The Shift constraint is honoured only for mouse drags.
                        state.dragFx(
                            x, y,
                            mouse && ev.keyboardModifiers.isShiftPressed,
                        )
                        c.consume()
                    }
                }
                // The effect drag ends on release or when the original pointer is lost.
                state.endFxDrag()
                return
            }
            // Alt basılıyken fareyle basış kemik modunu (boneAlt) açar.
            state.boneAlt = mouse && currentEvent.keyboardModifiers.isAltPressed
            // Real pressure is sent only for a stylus; other pointers pass -1.
            state.begin(
                sx, sy,
                tolPx(tabletS, density) / s,
                if (stylus) down.pressure else -1f,
            )
            try {
                while (true) {
                    val ev = awaitPointerEvent()
                    val pressed = ev.changes.filter { it.pressed }
                    // A second pressed pointer turns the gesture into a pinch: the stroke is
                    // cancelled once, and from then on only zoom and pan are applied.
                    if (pressed.size >= 2) {
                        if (!multi) {
                            multi = true
                            state.cancelGesture()
                        }
                        // The zoom factor for this frame is applied and the result clamped between
                        // the project's minimum and 8; 6 × 1.5 = 9 becomes 8.
                        val nz = (zoomS.value * ev.calculateZoom()).coerceIn(
                            SceneWorld.viewZoomMin(project),
                            8f,
                        )
                        onTransform(nz, panS.value + ev.calculatePan())
                        ev.changes.forEach { it.consume() }
                        continue
                    }
                    // The loop ends once no pointer is pressed.
                    if (pressed.isEmpty()) break
                    // After a pinch, a single remaining finger does not resume drawing.
                    if (!multi) {
                        // This is the first pressed change in the event, which need not be the
                        // pointer that started the gesture.
                        val c = pressed[0]
                        if (c.positionChange() != Offset.Zero) {
                            val (nx, ny) = toCanvas(c.position)
                            state.move(
                                nx, ny,
                                if (stylus) c.pressure else -1f,
                                mouse && ev.keyboardModifiers.isShiftPressed,
                                mouse && ev.keyboardModifiers.isAltPressed,
                            )
                            c.consume()
                        }
                    }
                }
                // end is skipped after a pinch because cancelGesture has already closed the
                // stroke.
                if (!multi) state.end()
            } finally {
                // Hızlı seçim jestin her çıkışında kapatılır.
                state.quickSelect = false
            }
}
