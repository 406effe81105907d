package com.dorviren.jointo

import com.dorviren.jointo.gfx.RectF

import java.util.IdentityHashMap

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Writes automatic animations onto a project or a film in a chosen [AnimStyle]. Each
 * item gets an enter / exit / emphasis matched to its kind and the chosen character,
 * and the entrances are staggered on one beat, rotating so it isn't the same move
 * everywhere.
 *
 * [apply] first CLEARS the existing animations (safe to re-run as an on-tap rebuild),
 * then animates the rig's puppets, the chosen frame's layer drawings and every top-level
 * canvas piece (visuals before text, each in reading order) on one global beat.
 *
 * This engine only WRITES the `anim` specs; rendering them happens elsewhere.
 */
object AutoAnimate {
    /**
     * ei is -1 and e is null for an item that stands for a whole layer.
     */
    private class Item(val li: Int, val ei: Int, val e: Element?, val kind: Kind, val box: RectF)

    /**
     * PUPPET is only passed to outFor, so it falls into the non-text branches.
     */
    enum class Kind { IMAGE, SHAPE, DRAWING, TEXT, BUBBLE, LAYER, PUPPET }

    /** Wipe every animation on elements, layers and rig groups. Returns how many were removed. */
    fun clear(p: Project): Int {
        var removed = 0
        // Elements shared between frames are counted once.
        val seen = IdentityHashMap<Element, Boolean>()
        for (f in p.frames) {
            for (li in f.layers) {
                for (e in li) {
                    // put returns the previous value, so only the first visit to a shared element
                    // counts as a removal.
                    if (e.anim != null && seen.put(e, true) == null) {
                        e.anim = null; removed++
                    }
                }
            }
        }
        for (l in p.layers) if (l.anim != null) {
            l.anim = null; removed++
        }
        for (g in p.rig.groups) if (g.anim != null) {
            g.anim = null; removed++
        }
        return removed
    }

    /** Apply [style] to the frame at [fi] (clamped). Returns the number of items given an
     *  animation. Frame 0 is the default. */
    fun apply(p: Project, style: AnimStyle, fi: Int = 0): Int {
        // Clearing first means a re-run replaces the old animations instead of adding to them; it
        // also runs when there are no frames.
        clear(p)
        if (p.frames.isEmpty()) return 0
        // The frame list is not empty here, so the upper bound is at least 0.
        val sel = fi.coerceIn(0, p.frames.size - 1)
        val frame = p.frames[sel]
        val fIdx = p.frames.indexOf(frame)

        val W = p.width.toFloat()
        val H = p.height.toFloat()
        val area = W * H

        val items = ArrayList<Item>()
        for ((li, layer) in p.layers.withIndex()) {
            if (!layer.visible) continue
            val list = frame.layers.getOrNull(li) ?: continue
            // Only elements with bone < 0 count, and eraser strokes are never animated.
            val top = list.withIndex().filter { (_, e) -> e.bone < 0 && !(e is Stroke && e.eraser) }
            val loose = top.filter { (_, e) -> e is Stroke || e is Fill }
            // A layer made only of many loose drawings animates as one piece.
            if (loose.size > 6 && loose.size == top.size) {
                val u = RectF()
                loose.forEachIndexed { k, (_, d) ->
                    val b = ElementAnim.box(d, p)
                    if (k == 0) u.set(b) else u.union(b)
                }
                // The union is skipped at 60% or more of the page, like single backgrounds.
                if (u.width() * u.height() < 0.6f * area)
                    items.add(Item(li, -1, null, Kind.LAYER, u))
            }
            for ((ei, e) in top) {
                // With more than six loose drawings on a layer, the drawings are never animated
                // one by one. They become one LAYER item only when nothing else is on that layer.
                if (loose.size > 6 && (e is Stroke || e is Fill)) continue
                val b = ElementAnim.box(e, p)
                // On a 1000x800 page the limit is 480000, so a 700x700 box (490000) is skipped.
                if (b.width() * b.height() >= 0.6f * area) continue    // skip full-page backgrounds
                val kind = when (e) {
                    is TextEl -> if (e.bubble == Bubble.NONE) Kind.TEXT else Kind.BUBBLE
                    is ImageEl -> Kind.IMAGE
                    is Part -> Kind.SHAPE
                    else -> Kind.DRAWING
                }
                items.add(Item(li, ei, e, kind, b))
            }
        }

        // Presentation order: top→bottom in bands, left→right within a band (with layer
        // order as a stable tiebreak so coincident drawings keep their z-order).
        val BAND = max(1f, H / 3f)
        // The band index dominates the key while centerX stays under 100000. With H=900, BAND=300,
        // so a center at (40, 450) gives 1*100000 + 40 = 100040 and sorts after every item in the
        // top band.
        fun order(it: Item) = floor(it.box.centerY() / BAND) * 100_000f + it.box.centerX()
        // Texts and bubbles are scheduled after every visual, so they always enter last.
        val visuals = items.filter { it.kind != Kind.TEXT && it.kind != Kind.BUBBLE }
            .sortedWith(compareBy({ order(it) }, { it.li }, { it.ei }))
        val texts = items.filter { it.kind == Kind.TEXT || it.kind == Kind.BUBBLE }
            .sortedWith(compareBy({ order(it) }, { it.li }, { it.ei }))

        // The on-beat schedule: caps each animation's duration to the project's time domain
        // and staggers the starts.
        val totalT = p.timeOf(p.frames.size).coerceAtLeast(0.1f)
        val MAX_DELAY = 0.45f * totalT
        // With totalT 4 the cap is 1.4 s, and it never drops under 0.2 s.
        val MAX_DUR = max(0.2f, 0.35f * totalT)
        val stagger = stagger(style)
        fun timed(s: AnimSpec?, index: Int, delayed: Boolean): AnimSpec? = s?.apply {
            // A spec whose k has emph set and inOut unset keeps its own duration. Every other spec
            // is capped to MAX_DUR.
            dur = min(dur, if (k.emph && !k.inOut) dur else MAX_DUR)
            // With stagger 0.18 and totalT 4, the delay is 0.18 per index, and from index 10 on it
            // stays at MAX_DELAY 1.8.
            if (delayed) delay = AnimSpec.r3(min(index * stagger, MAX_DELAY)).toFloat()
        }

        // The index runs through puppets and then canvas items, so both share one beat.
        var idx = 0
        var n = 0

        // Puppets: one entrance per rig group, ordered left to right and staggered with the
        // canvas items below.
        val mats = if (p.rig.bones.isNotEmpty()) RigMath.matrices(p.rig, frame.pose) else null
        val pups = p.rig.puppets
        if (pups.isNotEmpty() && mats != null) {
            if (p.rig.groups.isEmpty())
                // These are the puppet objects themselves, so clear() later finds their anim
                // through groups.
                p.rig.groups.addAll(pups)       // no groups yet: use the puppets as groups
            val boxes = p.rig.groups.map { ElementAnim.puppetBox(p, it, mats) }
            // Groups without a box get no animation and use no beat slot.
            val order = p.rig.groups.indices.filter { boxes[it] != null }
                .sortedWith(compareBy({ boxes[it]!!.centerX() }, { it }))
            for (g in order) {
                val puppet = p.rig.groups[g]
                puppet.anim = ElemAnim(
                    "aap$g",
                    timed(puppetIn(style, boxes[g]!!, p.width), idx++, true),
                    timed(outFor(style, Kind.PUPPET), idx - 1, false))
                n++
            }
            // Turn on the idle breathing and blinking for the puppets.
            p.idleBreath = true
            p.idleBlink = true
        }

        for (it in (visuals + texts)) {
            val spec = ElemAnim(
                if (it.e == null) "aal${it.li}" else "aa${it.li}-${it.ei}",
                timed(inFor(style, it.kind, idx, it.box, p.width), idx, true),
                timed(outFor(style, it.kind), idx, false),
                timed(emphFor(style, it.kind, idx), idx, false))
            if (it.e == null) p.layers[it.li].anim = spec
            else for (t in ElementAnim.twins(p, fIdx, it.li, it.e)) t.anim = spec.copy()
            idx++; n++
        }
        return n
    }

    // ---- Film shots + captions ----

    /** Apply a style to a [Film]: a transition on every shot but the first (rotated by style)
     *  plus an entrance, exit and optional emphasis on every caption. [clearFilm] wipes the
     *  caption animations again. */
    fun applyFilm(f: Film, style: AnimStyle): Int {
        var n = 0
        // Shot transitions: the first shot stays a plain cut (nothing precedes it).
        for ((i, s) in f.shots.withIndex()) {
            if (i == 0) continue
            val (tr, dur) = when (style) {
                // Shots start at index 1, so the odd-index choice is used for the second shot.
                AnimStyle.HAPPY     -> Pair(if (i % 2 == 1) Transition.SLIDE else Transition.DISSOLVE, 0.5f)
                AnimStyle.CALM      -> Pair(Transition.DISSOLVE, 1.0f)
                AnimStyle.CORPORATE -> Pair(if (i % 2 == 1) Transition.WIPE else Transition.FADE, 0.5f)
                AnimStyle.TALE      -> Pair(if (i % 2 == 1) Transition.DISSOLVE else Transition.FADE, 1.2f)
                AnimStyle.FAST      -> Pair(if (i % 2 == 1) Transition.SLIDE else Transition.WIPE, 0.3f)
            }
            s.transition = tr; s.trSec = dur; n++
        }
        // Caption animations: an entrance (rotated by style), a matching exit, and a one-shot
        // emphasis where the style has one to give — each capped to the caption's own hold.
        for ((i, t) in f.texts.withIndex()) {
            // A caption of length 3 allows 1.2 s, so TALE's 1.4 s typing is cut to 1.2 s. Lengths
            // under 0.5 still allow 0.2 s.
            val maxDur = max(0.2f, t.length * 0.4f)
            fun clamp(s: AnimSpec) = s.apply { dur = min(dur, maxDur) }
            val enter = clamp(when (style) {
                AnimStyle.HAPPY -> if (t.style == FilmTextStyle.CAPTION)
                    AnimSpec(AnimPreset.WORDS, 0.8f) else AnimSpec(AnimPreset.LETTERS, 1.0f)
                AnimStyle.CALM -> AnimSpec(AnimPreset.FADE, 0.9f)
                AnimStyle.CORPORATE -> if (t.style == FilmTextStyle.LOWER)
                    AnimSpec(AnimPreset.SLIDE, 0.5f, dir = AnimDir.LEFT)
                else AnimSpec(AnimPreset.LINES, 0.7f)
                AnimStyle.TALE -> AnimSpec(AnimPreset.TYPE, 1.4f)
                AnimStyle.FAST -> if (i % 2 == 0) AnimSpec(AnimPreset.GROW, 0.3f)
                                  else AnimSpec(AnimPreset.TYPE, 0.5f)
            })
            val exit = clamp(when (style) {
                AnimStyle.CORPORATE -> AnimSpec(AnimPreset.FADE, 0.4f)
                AnimStyle.FAST -> AnimSpec(AnimPreset.FADE, 0.2f)
                else -> AnimSpec(AnimPreset.FADE, 0.5f)
            })
            val emph = if (style == AnimStyle.HAPPY && t.style == FilmTextStyle.POP)
                // Unlike enter and exit, the emphasis is not clamped to maxDur.
                AnimSpec(AnimPreset.PULSE, 1.2f) else null
            t.anim = ElemAnim("aat$i", enter, exit, emph); n++
        }
        return n
    }

    /** Wipe every caption animation on a [Film]. Returns how many captions had one. */
    fun clearFilm(f: Film): Int {
        // The count is taken before the wipe, since afterwards it would always be zero.
        var removed = f.texts.count { it.anim != null }
        for (t in f.texts) t.anim = null
        return removed
    }

    /** Entrance per element by kind + direction by position + rotation by element index, so
     *  consecutive elements don't all slide/pop the same way. */
    private fun inFor(style: AnimStyle, kind: Kind, idx: Int, box: RectF, W: Int): AnimSpec =
        when (style) {
            AnimStyle.HAPPY -> when (kind) {
                Kind.DRAWING, Kind.LAYER -> AnimSpec(AnimPreset.STITCH, 0.6f)
                Kind.TEXT   -> AnimSpec(AnimPreset.LETTERS, 1.0f)
                Kind.BUBBLE -> AnimSpec(AnimPreset.GROW, 0.5f)
                else -> AnimSpec(AnimPreset.BOUNCE, 0.8f)
            }
            AnimStyle.CALM -> when (kind) {
                Kind.DRAWING, Kind.LAYER -> AnimSpec(AnimPreset.STITCH, 1.4f)
                Kind.TEXT, Kind.BUBBLE   -> AnimSpec(AnimPreset.WORDS, 1.4f)
                else -> AnimSpec(AnimPreset.FADE, 1.0f)
            }
            AnimStyle.CORPORATE -> when (kind) {
                Kind.TEXT, Kind.BUBBLE -> AnimSpec(AnimPreset.LINES, 0.8f)
                Kind.DRAWING, Kind.LAYER -> AnimSpec(AnimPreset.FADE, 0.6f)
                else -> {
                    val dir = when {
                        // Every third index slides down whatever its side. The index includes
                        // puppets, so adding a puppet shifts which items this hits.
                        idx % 3 == 2 -> AnimDir.DOWN
                        box.centerX() < W / 2f -> AnimDir.LEFT
                        else -> AnimDir.RIGHT
                    }
                    AnimSpec(AnimPreset.SLIDE, 0.6f, dir = dir)
                }
            }
            AnimStyle.TALE -> when (kind) {
                Kind.DRAWING, Kind.LAYER -> AnimSpec(AnimPreset.STITCH, 1.2f)
                Kind.TEXT, Kind.BUBBLE   -> AnimSpec(AnimPreset.TYPE, 1.6f)
                else -> AnimSpec(AnimPreset.UNFOLD, 0.9f)
            }
            AnimStyle.FAST -> when (kind) {
                Kind.DRAWING, Kind.LAYER -> AnimSpec(AnimPreset.STITCH, 0.4f)
                Kind.TEXT, Kind.BUBBLE   -> AnimSpec(AnimPreset.TYPE, 0.6f)
                else -> AnimSpec(if (idx % 3 == 2) AnimPreset.SPIN else AnimPreset.GROW, 0.35f)
            }
        }

    /** Every style can bring a puppet in: Happy bounces it in, Calm fades, Tale unfolds,
     *  Fast grows, and Corporate slides it in from the side it stands on. */
    private fun puppetIn(style: AnimStyle, box: RectF, W: Int): AnimSpec = when (style) {
        AnimStyle.HAPPY -> AnimSpec(AnimPreset.BOUNCE, 0.8f)
        AnimStyle.CALM -> AnimSpec(AnimPreset.FADE, 1.0f)
        AnimStyle.CORPORATE -> AnimSpec(AnimPreset.SLIDE, 0.6f,
            dir = if (box.centerX() < W / 2f) AnimDir.LEFT else AnimDir.RIGHT)
        AnimStyle.TALE -> AnimSpec(AnimPreset.UNFOLD, 0.9f)
        AnimStyle.FAST -> AnimSpec(AnimPreset.GROW, 0.35f)
    }

    /** The beat: how far apart element entrances are scheduled (seconds). */
    private fun stagger(style: AnimStyle): Float = when (style) {
        AnimStyle.HAPPY -> 0.18f; AnimStyle.CALM -> 0.35f; AnimStyle.CORPORATE -> 0.15f
        AnimStyle.TALE -> 0.40f; AnimStyle.FAST -> 0.08f
    }

    /** One emphasis for marquee elements, matched to the style. */
    private fun emphFor(style: AnimStyle, kind: Kind, idx: Int): AnimSpec? = when (style) {
        AnimStyle.HAPPY -> when {
            kind == Kind.BUBBLE -> AnimSpec(AnimPreset.PULSE, 1.2f)
            (kind == Kind.IMAGE || kind == Kind.SHAPE) && idx % 3 == 1 -> AnimSpec(AnimPreset.BOUNCE, 0.9f)
            else -> null
        }
        AnimStyle.TALE -> when {
            kind == Kind.IMAGE || kind == Kind.SHAPE -> AnimSpec(AnimPreset.SWAY, 2.4f)
            else -> null
        }
        else -> null
    }

    /** Exit: CORPORATE fades text and bubbles off; CALM fades everything; the rest none. */
    private fun outFor(style: AnimStyle, kind: Kind): AnimSpec? = when (style) {
        AnimStyle.CALM -> AnimSpec(AnimPreset.FADE, 0.6f)
        AnimStyle.CORPORATE -> when (kind) {
            Kind.TEXT, Kind.BUBBLE -> AnimSpec(AnimPreset.FADE, 0.4f)
            else -> null
        }
        else -> null
    }
}
