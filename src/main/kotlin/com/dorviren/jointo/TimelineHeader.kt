/*
 * Builds the timeline's top bar from an EditorState: a play toggle, a mode switch, a clickable
 * time readout, a flexible info area and a fixed-width tool cluster. It reads state.tick and
 * state.timingRev so the bar recomposes as playback advances and timings change. The info area
 * shows ease controls when a key is selected. Otherwise it shows drag info or, failing that, hover
 * info. The tool cluster offers key tools when the project is in key mode and frame tools
 * otherwise. Every tool button goes through ToolBtn, which wraps ToolBtnContent in a delayed
 * tooltip.
 */
package com.dorviren.jointo

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.automirrored.filled.ArrowRightAlt
import com.dorviren.jointo.icons.filled.Diamond
import com.dorviren.jointo.icons.filled.FiberManualRecord
import com.dorviren.jointo.icons.filled.Layers
import com.dorviren.jointo.icons.filled.MoreHoriz
import com.dorviren.jointo.icons.filled.Pause
import com.dorviren.jointo.icons.filled.RadioButtonUnchecked
import com.dorviren.jointo.icons.filled.Repeat
import com.dorviren.jointo.icons.filled.SwapHoriz
import com.dorviren.jointo.icons.filled.Timer
import com.dorviren.jointo.icons.filled.ZoomIn
import com.dorviren.jointo.icons.filled.ZoomOut
import com.dorviren.jointo.icons.filled.ContentCopy

/**
 * Fixed bar height; the 34dp play button and info box sit inside it, centred vertically.
 */
private val TimelineHeaderH = 44.dp
/**
 * The tools box has a fixed width, so the weighted info box gets whatever width is left; raising
 * this value shrinks the info area.
 */
private val TimelineToolsW = 330.dp
/**
 * The OpenType "tnum" feature asks for tabular digits, all of equal width, so numbers that change
 * do not shift the text around them.
 */
private val TabularNums = TextStyle(fontFeatureSettings = "tnum")

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TimelineHeader(
    state: EditorState,
    span: Float,
    zoomT: Float,
    hoverOf: () -> Pair<String, Float>?,
    info: (Pair<String, Float>?) -> String?,
    drag: FrameDragUi? = null,
    onZoom: (Float) -> Unit,
) {
    // Read so the header recomposes on playback ticks and timing edits.
    state.tick
    state.timingRev
    // Calling hoverOf during composition ties this header's recomposition to whatever state the
    // lambda reads; the result is only used when no key is selected and drag info is null.
    val hover = hoverOf()
    val cs = MaterialTheme.colorScheme
    val p = state.project
    var more by remember { mutableStateOf(false) }
    // The MutableState object is kept, not just its delegated value, because it is handed to
    // TimelineHeaderDurationItems; dur below reads and writes the same state.
    val durMenu = remember { mutableStateOf(false) }
    var dur by durMenu
    var onionMenu by remember { mutableStateOf(false) }
    val measurer = rememberTextMeasurer()
    val timeStyle = TabularNums.merge(TextStyle(fontSize = 12.sp, fontWeight = FontWeight.ExtraBold))
    val prefs = remember { Prefs.of("jointo") }
    // Read once from the "tl.timeFmt" preference, defaulting to 0 and clamped to 0..2, so an
    // out-of-range stored value still maps to one of timeText's three formats.
    var timeFmt by remember { mutableIntStateOf(prefs.getInt("tl.timeFmt", 0).coerceIn(0, 2)) }
    val total = p.frames.size

    // Format 1 shows seconds to two decimals against span, format 2 adds the project fps, and
    // anything else is the one-based frame over the frame count; e.g. frame 4 of 12 in format 0
    // gives "5 / 12".
    fun timeText(frame: Int, sec: Float): String = when (timeFmt) {
        1 -> "%.2f / %.2f s".format(sec, span)
        2 -> "${frame + 1} / $total · ${p.fps} fps"
        else -> "${frame + 1} / $total"
    }

    // Widest possible time string: every digit replaced by '8' so the label width stays stable.
    val widest = timeText(total - 1, span).map { if (it.isDigit()) '8' else it }.joinToString("")
    // Measures the widest string plus 22dp, which matches the 11dp horizontal padding on each side
    // of the label. With 12 frames in format 0, "12 / 12" becomes "88 / 88". With no frames,
    // timeText(-1, …) gives "0 / 0", which is measured as "8 / 8".
    val timeW = with(LocalDensity.current) {
        measurer.measure(widest, timeStyle).size.width.toDp() + 22.dp
    }

    Row(
        Modifier
            .fillMaxWidth()
            .height(TimelineHeaderH)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Circular play button; a click flips state.playing, and the icon and its description
        // below follow that flag.
        Box(
            Modifier
                .size(34.dp)
                .shadow(5.dp, CircleShape, ambientColor = JointoPurple, spotColor = JointoPurple)
                .clip(CircleShape)
                .background(primaryGradient)
                .clickable { state.playing = !state.playing },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (state.playing) Icons.Default.Pause else Icons.Default.PlayArrow,
                if (state.playing) tr("Duraklat") else tr("Oynat"),
                Modifier.size(18.dp),
                tint = Color.White,
            )
        }
        ModeSwitch(state)
        TooltipArea(
            tooltip = {
                Text(
                    tr("Zaman biçimi"),
                    color = cs.onSurface,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(cs.surfaceVariant)
                        .padding(horizontal = 7.dp, vertical = 4.dp),
                )
            },
            delayMillis = 700,
        ) {
            // The label's width is fixed to timeW, so it keeps its size as the frame or time
            // changes; clicking it cycles the format.
            Text(
                timeText(state.frameIndex, state.time),
                Modifier
                    .width(timeW)
                    .clip(RoundedCornerShape(8.dp))
                    .background(cs.surfaceVariant)
                    .clickable {
                        // The modulo wraps 2 back to 0, keeping the stored value inside the range
                        // the clamp above expects; it is written to prefs immediately so the
                        // choice persists.
                        timeFmt = (timeFmt + 1) % 3
                        prefs.put("tl.timeFmt", timeFmt)
                    }
                    .padding(horizontal = 11.dp, vertical = 6.dp),
                color = cs.onSurface,
                maxLines = 1,
                style = timeStyle,
            )
        }
        // Takes the width left over by its fixed-width siblings; clipToBounds cuts off content
        // wider than that, such as a long row of ease chips.
        Box(
            Modifier
                .weight(1f)
                .height(34.dp)
                .probe("info")
                .clipToBounds(),
            contentAlignment = Alignment.CenterStart,
        ) {
            val sel = state.selectedKey
            // A selected key switches the area to ease editing. With no selection, drag info takes
            // precedence over hover info, and nothing is drawn when both are null.
            if (sel != null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Icon(Icons.Default.Diamond, null, Modifier.size(12.dp), tint = JointoPink)
                    // The count appears only for multi-selection; a single key shows just the
                    // diamond.
                    if (state.keySel.size > 1) {
                        Text(
                            trf("%d anahtar seçili", state.keySel.size),
                            color = JointoPurple,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                    }
                    // The curve editor's menu lives while a key is selected.
                    val curveOpen = remember { mutableStateOf(false) }
                    // One chip per Ease entry, each in its own Box so a dropdown can anchor to it.
                    Ease.entries.forEach { e ->
                        val on = state.keySel.ifEmpty { listOf(sel) }.all { it.second.ease == e }
                        Box {
                            Text(
                                e.label,
                                Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (on) primaryGradient else SolidColor(cs.surfaceVariant))
                                    .clickable {
                                        // The curve chip opens the curve editor; a key not yet on a
                                        // curve starts from its stored curve or the default.
                                        if (e == Ease.BEZIER) {
                                            // Only a key not already on the curve ease is
                                            // switched. It takes its own stored bz or, if that is
                                            // null, EaseMath.BEZIER_DEFAULT, so the editor opens
                                            // on a defined curve.
                                            if (!on) state.setBezier(sel.second.bz ?: EaseMath.BEZIER_DEFAULT)
                                            writeCurveOpen(curveOpen, true)
                                        } else state.setEase(e)
                                    }
                                    .padding(horizontal = 9.dp, vertical = 6.dp),
                                color = if (on) Color.White else cs.onSurface,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                            )
                            // Only the curve chip carries a dropdown; the other eases apply
                            // directly on click.
                            if (e == Ease.BEZIER) {
                                // Visibility comes from curveOpen, and dismissing writes false to
                                // it; curveEditorItem receives the selected key and the state to
                                // edit.
                                DropdownMenu(readCurveOpen(curveOpen), { writeCurveOpen(curveOpen, false) }) {
                                    curveEditorItem(sel, state)
                                }
                            }
                        }
                    }
                    // Deletion goes through state.deleteKey, with the Danger tint marking it as
                    // destructive.
                    ToolBtn(Icons.Default.Delete, tr("Anahtarı sil"), Danger) { state.deleteKey() }
                }
            } else {
                (dragInfo(state, drag) ?: info(hover))?.let { text ->
                    Row(
                        Modifier
                            .clip(CircleShape)
                            .background(JointoPurple.copy(alpha = 0.08f))
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.Info, null, Modifier.size(12.dp), tint = JointoPurple)
                        Spacer(Modifier.width(6.dp))
                        // Long info text is cut to one line with an ellipsis, and tabular digits
                        // keep changing hover values from jittering.
                        Text(
                            text,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = TabularNums,
                        )
                    }
                }
            }
        }
        // Fixed-width container that right-aligns the tools; the trash zone below is drawn in the
        // same box, after the tool row.
        Box(
            Modifier
                .width(TimelineToolsW)
                .probe("tools"),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Icon(Icons.Default.ZoomOut, null, Modifier.size(14.dp), tint = cs.onSurfaceVariant)
                    Box(Modifier.width(96.dp)) {
                        // The slider spans 1 to 12; each change is reported through onZoom, and
                        // the caller supplies the current zoomT back.
                        PremiumSlider(zoomT, 1f..12f) { onZoom(it) }
                    }
                    Icon(Icons.Default.ZoomIn, null, Modifier.size(14.dp), tint = cs.onSurfaceVariant)
                }
                // The icon follows the loop mode. LOOP is tinted dim and the other modes purple,
                // so a non-default mode stands out. Clicking advances to loopMode.next.
                ToolBtn(
                    when (state.loopMode) {
                        LoopMode.LOOP -> Icons.Default.Repeat
                        LoopMode.ONCE -> Icons.AutoMirrored.Filled.ArrowRightAlt
                        LoopMode.PINGPONG -> Icons.Default.SwapHoriz
                    },
                    tr("Oynatma") + ": " + state.loopMode.label,
                    if (state.loopMode == LoopMode.LOOP) cs.onSurfaceVariant.copy(alpha = 0.6f) else JointoPurple,
                ) { state.loopMode = state.loopMode.next }
                Box {
                    // A right click opens the onion settings menu, while a normal click on the
                    // button toggles onion skinning; the tooltip names the Shift+O shortcut in the
                    // platform's notation.
                    Box(Modifier.onRightClick { onionMenu = true }) {
                        ToolBtn(
                            Icons.Default.Layers,
                            (if (state.onion) tr("Soğan kabuğu açık") else tr("Soğan kabuğu kapalı")) +
                                "  (" + (if (AppDirs.isMac) "⇧O" else "Shift+O") + " · " +
                                tr("sağ tık: ayarlar") + ")",
                            if (state.onion) JointoPurple else cs.onSurfaceVariant.copy(alpha = 0.6f),
                        ) { state.onion = !state.onion }
                    }
                    // The menu's one item toggles the same onion flag as the button.
                    DropdownMenu(onionMenu, { onionMenu = false }) {
                        DropdownMenuItem(
                            text = {
                                Text(if (state.onion) tr("Soğan kabuğu açık") else tr("Soğan kabuğu kapalı"))
                            },
                            onClick = { state.onion = !state.onion },
                        )
                    }
                }
                // Key mode shows record, key-all and duration tools; otherwise the frame add and
                // duplicate tools are shown.
                if (p.keyMode) {
                    ToolBtn(
                        if (state.record) Icons.Default.FiberManualRecord else Icons.Default.RadioButtonUnchecked,
                        (if (state.record) tr("Kayıt açık") else tr("Kayıt kapalı")) + "  (R)",
                        if (state.record) Danger else cs.onSurfaceVariant,
                    ) { state.record = !state.record }
                    ToolBtn(Icons.Default.Diamond, tr("Tüm pozu anahtarla") + "  (A)", JointoPurple) {
                        state.keyAll()
                    }
                    Box {
                        // Opens the duration menu; its items get durMenu itself rather than only
                        // the current value.
                        ToolBtn(Icons.Default.Timer, tr("Süre"), cs.onSurface) { dur = true }
                        DropdownMenu(dur, { dur = false }) { TimelineHeaderDurationItems(state, p, durMenu) }
                    }
                } else {
                    // The number of selected frames only changes the duplicate button's tooltip
                    // wording.
                    val n = state.selectedFrames().size
                    ToolBtn(
                        Icons.Default.Add,
                        tr("Kare ekle") + "  (" + (if (AppDirs.isMac) "⇧⌘N" else "Ctrl+Shift+N") + ")",
                        cs.onSurface,
                    ) { state.addFrame() }
                    // The label switches to a counted form when more than one frame is selected;
                    // the click duplicates the selection either way.
                    ToolBtn(
                        Icons.Default.ContentCopy,
                        (if (n > 1) trf("%d kareyi çoğalt", n) else tr("Kareyi çoğalt")) +
                            "  (" + (if (AppDirs.isMac) "⌘D" else "Ctrl+D") + ")",
                        cs.onSurface,
                    ) { state.duplicateFrames() }
                    Box {
                        ToolBtn(Icons.Default.MoreHoriz, tr("Diğer"), cs.onSurface) { more = true }
                        // The overflow menu repeats the duplicate action and closes itself
                        // afterwards by resetting more.
                        DropdownMenu(more, { more = false }) {
                            DropdownMenuItem(
                                text = { Text(tr("Kareyi çoğalt")) },
                                onClick = {
                                    state.duplicateFrames()
                                    more = false
                                },
                            )
                        }
                    }
                }
            }
            // Copying reorder into a local lets the null check smart-cast. The trash zone appears
            // only while a drag carries a reorder, and it receives the number of frames being
            // dragged.
            val ro = drag?.reorder
            if (drag != null && ro != null) {
                TrashZone(drag, ro.frames.size)
            }
        }
    }
}

/**
 * Shows the label as a tooltip after 700ms, placed at the cursor, aligned bottom-end and shifted
 * 8dp down; the clickable body is ToolBtnContent.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ToolBtn(
    icon: ImageVector,
    label: String,
    tint: Color,
    onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    TooltipArea(
        tooltip = {
            Text(
                label,
                color = cs.onSurface,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(cs.surfaceVariant)
                    .padding(horizontal = 7.dp, vertical = 4.dp),
            )
        },
        delayMillis = 700,
        tooltipPlacement = TooltipPlacement.CursorPoint(
            alignment = Alignment.BottomEnd,
            offset = DpOffset(0.dp, 8.dp),
        ),
    ) {
    ToolBtnContent(
        icon,
        label,
        tint,
        onClick,
    )
    }
}

/**
 * A 28dp rounded target with no ripple (indication is null), so the only feedback is the
 * translucent background shown while hovered; the label doubles as the icon's content description.
 */
@Composable
private fun ToolBtnContent(
    icon: ImageVector,
    label: String,
    tint: Color,
    onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // Remembered so that the same interaction source feeds both clickable and the hover collector;
    // a fresh source on each recomposition would lose the hover state.
    val src = remember { MutableInteractionSource() }
    val hov by src.collectIsHoveredAsState()
    Box(
        Modifier
            .size(28.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (hov) cs.surfaceVariant.copy(alpha = 0.55f) else Color.Transparent)
            .clickable(interactionSource = src, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = label, tint = tint, modifier = Modifier.size(15.dp))
    }
}
