/*
 * Holds edit helpers that change a text element's effects through a callback, so each helper only
 * states what to change. Each On helper sets an effect to a default sized from the text size, or
 * clears it to null. Colour and slider helpers copy the current effect, so they change nothing
 * while it is null. Arc is a signed float where zero means off.
 */
package com.dorviren.jointo

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Edits the selected text's effects by calling [f] with the effects and the text element.
 * Slider handlers pass a key naming the slider; toggles and colour pickers pass null.
 */
private typealias TextFxEdit = (key: String?, f: (TextFx, TextEl) -> Unit) -> Unit

// ---- slider value labels ----

private fun pxWhole(it: Float): String = "${it.roundToInt()} px"

/**
 * Keeps one decimal place, where pxWhole rounds to whole pixels, e.g. 2.6 shows as 3 px there.
 */
private fun pxTenths(it: Float): String = fmt("%.1f px", it)

// ---- shadow ----

private fun TextFxEdit.shadowOn(on: Boolean) =
    this(null) { x, t -> x.shadow = if (on) TextFx.defShadow(t.size) else null }

/**
 * The colour goes in as copy's first positional argument, and the other shadow fields stay as they
 * were.
 */
private fun TextFxEdit.shadowColor(c: Int) =
    this(null) { x, _ -> x.shadow = x.shadow?.copy(c) }

private fun TextFxEdit.shadowBlur(v: Float) =
    this("sb") { x, _ -> x.shadow = x.shadow?.copy(blur = v) }

private fun TextFxEdit.shadowDx(v: Float) =
    this("sx") { x, _ -> x.shadow = x.shadow?.copy(dx = v) }

private fun TextFxEdit.shadowDy(v: Float) =
    this("sy") { x, _ -> x.shadow = x.shadow?.copy(dy = v) }

// ---- outline ----

private fun TextFxEdit.outlineOn(on: Boolean) =
    this(null) { x, t -> x.outline = if (on) TextFx.defOutline(t.size) else null }

private fun TextFxEdit.outlineColor(c: Int) =
    this(null) { x, _ -> x.outline = x.outline?.copy(c) }

private fun TextFxEdit.outlineWidth(v: Float) =
    this("ow") { x, _ -> x.outline = x.outline?.copy(w = v) }

// ---- stitch ----

private fun TextFxEdit.stitchOn(on: Boolean) =
    this(null) { x, t -> x.stitch = if (on) TextFx.defStitch(t.size) else null }

private fun TextFxEdit.stitchColor(c: Int) =
    this(null) { x, _ -> x.stitch = x.stitch?.copy(c) }

private fun TextFxEdit.stitchWidth(v: Float) =
    this("tw") { x, _ -> x.stitch = x.stitch?.copy(w = v) }

// ---- band ----

private fun TextFxEdit.bandOn(on: Boolean) =
    this(null) { x, t -> x.band = if (on) TextFx.defBand(t.size) else null }

private fun TextFxEdit.bandColor(c: Int) =
    this(null) { x, _ -> x.band = x.band?.copy(c) }

private fun TextFxEdit.bandPad(v: Float) =
    this("bp") { x, _ -> x.band = x.band?.copy(pad = v) }

// ---- neon ----

private fun TextFxEdit.neonOn(on: Boolean) =
    this(null) { x, t -> x.neon = if (on) TextFx.defNeon(t.size) else null }

private fun TextFxEdit.neonColor(c: Int) =
    this(null) { x, _ -> x.neon = x.neon?.copy(c) }

private fun TextFxEdit.neonBlur(v: Float) =
    this("nb") { x, _ -> x.neon = x.neon?.copy(blur = v) }

// ---- arc (sign of the arc value is its direction) ----

private fun TextFxEdit.arcOn(tw: Float, on: Boolean) =
    this(null) { x, _ -> x.arc = if (on) TextFx.defArc(tw) else 0f }

/**
 * Keeps the arc's size and only sets its sign, e.g. 30 with u false becomes -30; an arc of zero
 * stays zero.
 */
private fun TextFxEdit.arcUp(u: Boolean) =
    this(null) { x, _ -> x.arc = abs(x.arc) * (if (u) 1f else -1f) }

/**
 * The new size takes the current direction, e.g. arc -20 and v 35 give -35; a zero arc counts as
 * upward.
 */
private fun TextFxEdit.arcAmount(v: Float) =
    this("arc") { x, _ -> x.arc = v * (if (x.arc < 0f) -1f else 1f) }
