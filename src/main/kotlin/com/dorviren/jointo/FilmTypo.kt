package com.dorviren.jointo

import com.dorviren.jointo.gfx.Fonts
import com.dorviren.jointo.gfx.Typeface

/** Typography resolution — the per-text font, size, line-height. Reads a text's
 *  NULLABLE override fields (null = inherit). */
object FilmTypo {

    const val SIZE_MIN = 8.0f
    const val SIZE_MAX = 400.0f
    const val SIZE_DEF = 72.0f
    const val LINE_MIN = 0.7f
    const val LINE_MAX = 2.5f
    const val BI = "bi:"

    /** Theme default size as a fraction of the frame's SHORT edge, per role —
     *  resolution-independent. */
    fun sizeFrac(style: FilmTextStyle): Float = when (style) {
        // Fractions of the short edge: on a 1920×1080 frame a TITLE defaults to 1080 × 0.100 = 108
        // units.
        FilmTextStyle.TITLE   -> 0.100f
        FilmTextStyle.POP     -> 0.120f
        FilmTextStyle.LOWER   -> 0.050f
        FilmTextStyle.CAPTION -> 0.045f
    }

    /** Font size in project units: the per-text override, else the role default
     *  from the short edge [filmMin]. */
    fun sizeOf(x: FilmText, filmMin: Float): Float =
        x.size ?: filmMin * sizeFrac(x.style)

    /** Default justification: LOWER text reads left; every other role centers.
     *  An explicit [FilmText.align] always wins. */
    fun defaultAlign(style: FilmTextStyle): Int =
        if (style == FilmTextStyle.LOWER) 0 else 1

    /** Effective alignment: the override, else the role default. */
    fun alignOf(x: FilmText): Int = x.align ?: defaultAlign(x.style)

    /** Effective weight. Unset text defaults to 800 with the bundled font and to
     *  700 with any other font. */
    fun weightOf(x: FilmText): Int = x.weight ?: if (x.fontId == null) 800 else 700
    /** Weight labels for the toolbar. */
    val weights: List<Pair<Int, String>> = listOf(
        400 to "Regular", 500 to "Medium", 700 to "Bold", 900 to "Black")

    /** Label of the listed weight closest to the text's effective weight. */
    fun weightLabel(x: FilmText): String {
        val w = weightOf(x)
        // Ties go to the first listed, lighter weight: the unset default 800 sits 100 from both
        // 700 and 900 and reads "Bold".
        return weights.minBy { kotlin.math.abs(it.first - w) }.second
    }

    /** Resolve a REQUESTED weight to the one this family ACTUALLY renders: the
     *  designed weight CLOSEST to `want`, ties to the heavier. */
    fun nearest(want: Int, have: List<Int>): Int =
        have.minWith(compareBy<Int> { kotlin.math.abs(it - want) }.thenByDescending { it })

    /** The device Typeface for this text's own font at its effective weight. */
    fun typeface(x: FilmText): Typeface = face(x.fontId, weightOf(x), x.fontSrc)

    /** The device Typeface for any (fontId, weight); falls back to the bundled
     *  Jakarta when the font can't be resolved. */
    fun face(id: String?, weight: Int, src: String? = null): Typeface = when {
        // A weight of 900 renders as 800; 650 ties 600 and 700 and takes 700.
        id == null -> Fonts.jakarta(nearest(weight, listOf(400, 500, 600, 700, 800)))
        // A built-in family renders its own single typeface. ROUND and unknown names fall back to
        // Jakarta at the nearest weight.
        id.startsWith("bi:") ->
            runCatching { TextFont.valueOf(id.removePrefix("bi:")) }.getOrNull()
                ?.takeIf { it != TextFont.ROUND }?.let { Renderer.typeface(it) }
                ?: Fonts.jakarta(nearest(weight, listOf(400, 500, 600, 700, 800)))
        // The font name includes family id and weight, so each weight loads its own file.
        id.startsWith("lib:") -> FontLib.lib(id.removePrefix("lib:"))?.let {
            val w = nearest(weight, it.weights)
            Fonts.fromBytes("JointoLib_${it.id}_$w") { Res.bytes("/font/lib/${it.id}_$w.ttf") }
        } ?: Fonts.jakarta(800)
        // Only a bold flag passes from 600 up, and the weight goes alongside.
        id.startsWith("gf:") ->
            FontCatalogNet.textFace(id, weight >= 600, weight)
                ?: Fonts.jakarta(nearest(weight, listOf(400, 500, 600, 700, 800)))
        // Any other id is looked up in the font library, bold from 600 up.
        else -> FontLib.face(id, weight >= 600, src) ?: Fonts.jakarta(800)
    }

    /** The designed weights a family offers. */
    fun available(id: String?): List<Int> = when {
        id == null -> listOf(400, 500, 600, 700, 800)
        id.startsWith("bi:") ->
            id.removePrefix("bi:").let { if (it == "ROUND") listOf(400, 500, 600, 700, 800) else listOf(700) }
        id.startsWith("lib:") -> FontLib.lib(id.removePrefix("lib:"))?.weights ?: listOf(400)
        id.startsWith("gf:") -> FontCatalog.resolve(id)?.weights ?: listOf(400)
        else -> listOf(400)
    }

    /** Family name for the reader/picker, by (typed) id. */
    fun nameOf(id: String?): String = when {
        id == null -> "Plus Jakarta Sans"
        id.startsWith("bi:") ->
            runCatching { TextFont.valueOf(id.removePrefix("bi:")).label }.getOrDefault(id)
        else -> FontLib.nameOf(id) ?: id
    }

    /** Family name for the reader/picker. */
    fun nameOf(x: FilmText): String = nameOf(x.fontId)

    /** Set a text's family by typed id (single write path; user font ids carry
     *  their file). */
    fun setFont(x: FilmText, id: String?, builtin: TextFont? = null) {
        // An explicit id wins. ROUND is stored as null, the bundled default, and other built-ins
        // become "bi:NAME".
        val resolved = id ?: builtin?.takeIf { it != TextFont.ROUND }?.let { "bi:${it.name}" }
        x.fontId = resolved
        // Only "usr:" ids keep a file: an unmatched user font keeps the previous file, and every
        // other id clears it.
        x.fontSrc = if (resolved?.startsWith("usr:") == true)
            FontLib.user.firstOrNull { it.key == resolved }?.file ?: x.fontSrc
        else null
    }

    /** Tolerant id resolution for config and tools — enums, ids, names, or
     *  "" for the default (ROUND). Null when nothing matches. */
    fun resolve(ref: String): String? {
        TextFont.entries.firstOrNull {
            it.name.equals(ref, true) || it.label.equals(ref, true) || "bi:${it.name}".equals(ref, true)
        }?.let { return if (it == TextFont.ROUND) "" else "bi:${it.name}" }
        FontLib.families.firstOrNull {
            it.key == ref || it.id.equals(ref, true) || it.name.equals(ref, true)
        }?.let { return it.key }
        FontLib.user.firstOrNull { it.key == ref || it.name.equals(ref, true) }?.key?.let { return it }
        // An on-demand Google family.
        FontCatalog.resolve(ref)?.let { return it.textId }
        return null
    }

    /** Per-run color override — null = the frame's default text color. */
    fun setTextColor(x: FilmText, c: Int) { x.textColor = c.takeIf { it != -1 } }

    /** Back to the theme defaults — font, weight, size, alignment and line height. */
    fun reset(x: FilmText) {
        // Style and text color stay as they are.
        x.fontId = null; x.fontSrc = null; x.weight = null
        x.size = null; x.align = null; x.lineH = null
    }

    /** Style for a position change — a POP text keeps its style when moved to
     *  the title position. */
    fun styleForPosition(x: FilmText, pos: FilmTextStyle): FilmTextStyle =
        if (pos == FilmTextStyle.TITLE && x.style == FilmTextStyle.POP) x.style else pos

    /** Read an alignment token; unknown values mean "unset". */
    fun alignOf(name: String): Int? = when (name.lowercase()) {
        "0", "left", "start" -> 0
        "1", "center", "centre", "middle" -> 1
        "2", "end", "right" -> 2
        else -> null
    }

    /** Apply the brand kit's font to a text: heading font for TITLE and POP,
     *  body font otherwise, each falling back to the other. */
    fun applyBrandDefault(x: FilmText, kit: BrandKitBData = BrandKitB.kit) {
        // With neither kit font set, the text is left unchanged.
        val ref = when (x.style) {
            FilmTextStyle.LOWER, FilmTextStyle.CAPTION -> kit.body ?: kit.heading
            else -> kit.heading ?: kit.body
        } ?: return
        setFont(x, ref)
    }
}
