/*
 * Models a styled document as paragraphs of runs and moves it to and from a flat form. The flat
 * form is one newline-joined string, one run style per character and one paragraph style per line.
 * The editing methods edit, applyStyle, applyPara, slice and replace call flat(), change the flat
 * arrays by character offset, then call build() to regroup them into paragraphs. Empty paragraphs
 * have no character to hold a style, so emptyStyles() carries their style past build(). toJson and
 * fromJson persist the model, and parse builds it from marked-up source text.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/**
 * A szerkesztő forrásszövegét (amiben `**félkövér**` `__aláhúzás__` `# Címsor`
 * jelölők vannak) *rich text* modellé alakítja: szöveg + minden karakterhez stílus
 * + soronként bekezdésstílus.
 *
 * A modell a *pozíció* szerint marad - a szöveg-szerkesztéseket diffeli (prefix/suffix),
 * hogy a stílusok ne vándoroljanak.
 */
class RichText(val paras: List<DocPara>) {

  /**
   * Every offset taken by the methods below indexes into this string, so paragraphs "ab" and "c"
   * give "ab\nc", length 4.
   */
  val plain: String
    get() = paras.joinToString("\n") { it.text }

  /**
   * chars and styles stay the same length, one style per character including newlines; paraStyles
   * holds one entry per paragraph.
   */
  private class Flat(val chars: StringBuilder, val styles: ArrayList<RunStyle>, val paraStyles: ArrayList<ParaStyle>)

  private fun flat(): Flat {
    val sb = StringBuilder(); val st = ArrayList<RunStyle>(); val ps = ArrayList<ParaStyle>()
    paras.forEachIndexed { i, p ->
      if (i > 0) { sb.append('\n'); st.add(p.runs.firstOrNull()?.style ?: paras[i - 1].runs.lastOrNull()?.style ?: RunStyle.PLAIN) }
      p.runs.forEach { r -> sb.append(r.text); repeat(r.text.length) { st.add(r.style) } }
      ps.add(p.style)
    }
    /**
     * Keeps at least one paragraph style even for an empty model, so build() has something to fall
     * back on.
     */
    if (ps.isEmpty()) ps.add(ParaStyle())
    return Flat(sb, st, ps)
  }

  /** Üres bekezdés stílusa: eltárolt stílust (pl. stílus-ráírásból) fenntartjuk a build()-en. */
  private fun emptyStyles(): List<RunStyle?> = paras.map { p -> if (p.text.isEmpty()) p.runs.firstOrNull()?.style else null }

  /**
   * Splits the flat string on newlines and groups each line's characters into maximal runs of
   * equal style. For example, "abc" with styles B,B,P yields runs "ab"(B) and "c"(P). A trailing
   * newline produces a final empty paragraph, because the loop only stops once a segment reaches
   * the string end.
   */
  private fun build(f: Flat, emptyStyle: List<RunStyle?>): RichText {
    val out = ArrayList<DocPara>()
    var start = 0; var pi = 0
    val s = f.chars.toString()
    while (true) {
      val nl = s.indexOf('\n', start).let { if (it < 0) s.length else it }
      val runs = ArrayList<DocRun>()
      var i = start
      while (i < nl) {
        var j = i + 1
        while (j < nl && f.styles[j] == f.styles[i]) j++
        runs.add(DocRun(s.substring(i, j), f.styles[i])); i = j
      }
      if (runs.isEmpty()) {
        // üres bekezdés: az eltárolt stílust (vagy helye szerintit, vagy a végzett) megtartjuk
        val st = emptyStyle.getOrNull(pi) ?: f.styles.getOrNull(start) ?: f.styles.lastOrNull() ?: RunStyle.PLAIN
        runs.add(DocRun("", st))
      }
      // If there are more paragraphs than paragraph styles, the last style is reused.
      out.add(DocPara(runs, f.paraStyles.getOrNull(pi) ?: f.paraStyles.lastOrNull() ?: ParaStyle()))
      pi++
      if (nl >= s.length) break; start = nl + 1
    }
    return RichText(out)
  }

  /** Egy index (1-indexelt, a szövegen belüli kurzor-pozíció) karaktere betűstílusának. */
  fun styleAt(pos: Int): RunStyle {
    val f = flat()
    if (f.styles.isEmpty()) return paras.firstOrNull()?.runs?.firstOrNull()?.style ?: RunStyle.PLAIN
    // pos counts from 1, so styleAt(1) reads index 0, the character before a cursor at offset 1;
    // pos 0 and overlong positions are clamped into range.
    return f.styles[(pos - 1).coerceIn(0, f.styles.size - 1)]
  }

  /** Hányadik bekezdésben van a pozíció. */
  fun paraIndexAt(pos: Int): Int { val t = plain; return t.take(pos.coerceIn(0, t.length)).count { it == '\n' } }

  /** Szöveg-szerkesztés: csak a középpontot szúrjuk be a prefix/suffixbe. */
  fun edit(newPlain: String): RichText {
    // Finds the changed middle. For old "abc" and new "aXc": a=1, e1=2, e2=2, ins="X".
    val old = plain
    if (old == newPlain) return this
    var a = 0
    while (a < old.length && a < newPlain.length && old[a] == newPlain[a]) a++
    var e1 = old.length; var e2 = newPlain.length
    // The suffix scan stops at a, so prefix and suffix never overlap; for "aa"→"aaa" this gives
    // a=2, e1=2, e2=3.
    while (e1 > a && e2 > a && old[e1 - 1] == newPlain[e2 - 1]) { e1--; e2-- }
    val f = flat()
    val ins = newPlain.substring(a, e2)
    // Inserted text takes the style of the character before the change, or the first character's
    // style when the change starts at 0.
    val st = if (a > 0) f.styles[a - 1] else f.styles.firstOrNull() ?: paras.firstOrNull()?.runs?.firstOrNull()?.style ?: RunStyle.PLAIN
    // hány új bekezdés keletkezik / szűnik meg
    val p = old.take(a).count { it == '\n' }
    // These newline counts decide how many paragraph styles and empty-paragraph styles are dropped
    // and added.
    val removedNl = old.substring(a, e1).count { it == '\n' }
    val addedNl = ins.count { it == '\n' }
    // chars and styles are cut over the same range and refilled with ins.length entries, keeping
    // them equal in length.
    f.chars.replace(a, e1, ins)
    repeat(e1 - a) { f.styles.removeAt(a) }
    f.styles.addAll(a, List(ins.length) { st })
    // bekezdésstílusok karbantartása: új sorok a bal bekezdés stílusát kapják
    val cur = f.paraStyles.getOrNull(p) ?: ParaStyle()
    val nps = ArrayList<ParaStyle>()
    nps.addAll(f.paraStyles.take(p + 1))
    // New lines copy paragraph p's style, but any heading other than BODY or SMALL becomes BODY.
    // Splitting an H1 line therefore leaves p as H1 and makes the new line BODY.
    repeat(addedNl) { nps.add(cur.copy(heading = if (cur.heading == ParaHeading.BODY || cur.heading == ParaHeading.SMALL) cur.heading else ParaHeading.BODY)) }
    nps.addAll(f.paraStyles.drop(p + 1 + removedNl))
    val es = emptyStyles().toMutableList()
    // The empty-paragraph styles are realigned the same way, and newly created paragraphs get st.
    return build(Flat(f.chars, f.styles, nps), es.take(p + 1) + List(addedNl) { st } + es.drop(p + 1 + removedNl))
  }

  /** Formázás-jel (szelekció vagy cursor-sor): üres bekezdésnél is él. */
  fun applyStyle(a: Int, b: Int, fn: (RunStyle) -> RunStyle): RichText {
    val f = flat()
    // A collapsed selection widens to its whole paragraph, excluding the newline.
    val (s, e) = rangeOrPara(a, b)
    // Newline characters keep their style; only visible characters are restyled.
    for (i in s until e) if (f.chars[i] != '\n') f.styles[i] = fn(f.styles[i])
    // az üres bekezdések stílusán is átmegy
    val es = emptyStyles().mapIndexed { i, st -> if (st != null && i <= paraIndexAt(e) && paraIndexAt(s) <= i) fn(st) else st }
    return build(f, es)
  }

  /**
   * Applies fn to every paragraph from the one holding the lower offset to the one holding the
   * higher, both included.
   */
  fun applyPara(a: Int, b: Int, fn: (ParaStyle) -> ParaStyle): RichText {
    val f = flat()
    val p0 = paraIndexAt(minOf(a, b)); val p1 = paraIndexAt(maxOf(a, b))
    for (i in p0..p1) if (i < f.paraStyles.size) f.paraStyles[i] = fn(f.paraStyles[i])
    return build(f, emptyStyles())
  }

  /** [a,b) szelet külön RichText-be. */
  fun slice(a: Int, b: Int): RichText {
    val f = flat()
    val s = minOf(a, b).coerceIn(0, f.chars.length); val e = maxOf(a, b).coerceIn(0, f.chars.length)
    // Copies the paragraph styles from s's paragraph through e's paragraph, clamped to the list
    // size.
    val ps = ArrayList(f.paraStyles.subList(paraIndexAt(s).coerceAtMost(f.paraStyles.size - 1), (paraIndexAt(e) + 1).coerceAtMost(f.paraStyles.size)))
    // An empty slice becomes one empty paragraph styled like the character before s.
    if (s == e) return RichText(listOf(DocPara(listOf(DocRun("", styleAt(s))), ps.firstOrNull() ?: ParaStyle())))
    return build(Flat(StringBuilder(f.chars.substring(s, e)), ArrayList(f.styles.subList(s, e)), ps), emptyList())
  }

  /** [a,b) helyettesítése beszúrt modellel. */
  fun replace(a: Int, b: Int, ins: RichText): RichText {
    val f = flat(); val g = ins.flat()
    val s = minOf(a, b).coerceIn(0, f.chars.length); val e = maxOf(a, b).coerceIn(0, f.chars.length)
    val p = paraIndexAt(s)
    val removedNl = f.chars.substring(s, e).count { it == '\n' }
    f.chars.replace(s, e, g.chars.toString())
    repeat(e - s) { f.styles.removeAt(s) }
    f.styles.addAll(s, g.styles)
    val nps = ArrayList<ParaStyle>()
    nps.addAll(f.paraStyles.take(p + 1))
    nps.addAll(g.paraStyles.drop(1)) // az első beillesztett sor a beszúrási bekezdésbe olvad
    nps.addAll(f.paraStyles.drop(p + 1 + removedNl))
    return build(Flat(f.chars, f.styles, nps), emptyList())
  }

  fun applyAll(fn: (RunStyle) -> RunStyle): RichText =
    RichText(paras.map { p -> DocPara(p.runs.map { r -> DocRun(r.text, fn(r.style)) }, p.style) })

  /**
   * Returns the ordered, clamped range, or for a collapsed one the bounds of the paragraph around
   * it.
   */
  private fun rangeOrPara(a: Int, b: Int): Pair<Int, Int> {
    val s = minOf(a, b).coerceIn(0, plain.length); val e = maxOf(a, b).coerceIn(0, plain.length)
    if (s != e) return s to e
    val t = plain
    // lastIndexOf from s-1 finds the preceding newline; when none exists, or s is 0, the paragraph
    // starts at 0.
    val ps = (t.lastIndexOf('\n', s - 1)).let { if (it < 0) 0 else it + 1 }
    val pe = t.indexOf('\n', s).let { if (it < 0) t.length else it }
    return ps to pe
  }

  // ---- perzisztencia ----
  fun toJson(): JSONArray = JSONArray().apply {
    // Each paragraph becomes {"s": paragraph style, "r": [runs]}, and each run is its style's JSON
    // plus a "t" text field.
    paras.forEach { p ->
      put(JSONObject().put("s", p.style.toJson()).put("r", JSONArray().apply {
        p.runs.forEach { r -> put(r.style.toJson(JSONObject().put("t", r.text))) }
      }))
    }
  }

  companion object {
    fun plain(s: String, style: RunStyle = RunStyle.PLAIN, para: ParaStyle = ParaStyle()): RichText =
      RichText(s.split('\n').map { DocPara(listOf(DocRun(it, style)), para) })

    fun fromJson(a: JSONArray?): RichText {
      // A null or empty array gives one empty PLAIN paragraph rather than an empty model.
      if (a == null || a.length() == 0) return plain("")
      val paras = (0 until a.length()).map { i ->
        val p = a.getJSONObject(i)
        val rs = p.optJSONArray("r") ?: JSONArray()
        val runs = (0 until rs.length()).map { j ->
          val r = rs.getJSONObject(j); DocRun(r.optString("t"), RunStyle.fromJson(r))
        }
        // A paragraph with no runs gets one empty run, so every paragraph read here has at least
        // one run.
        DocPara(runs.ifEmpty { listOf(DocRun("")) }, ParaStyle.fromJson(p.optJSONObject("s")))
      }
      return RichText(paras)
    }

    /**
     * Forrásszöveg → RichText. Sor/bekezdés jelölők: `# ` címsor, `## `, `### `,
     * `- `/`• ` listaelem, `1. `/`1) ` számozott listaelem. A sorokon belül inline jelölők:
     * `**félkövér**`, `*dőlt*`, `__aláhúzás__`.
     */
    fun parse(src: String, align: HAlign = HAlign.LEFT, base: RunStyle = RunStyle.PLAIN): RichText {
      val paras = src.split('\n').map { line0 ->
        var line = line0
        var ps = ParaStyle(align = align)
        // At most one line marker is stripped, so a heading line is never also a list item.
        when {
          line.startsWith("### ") -> { ps = ps.copy(heading = ParaHeading.H3); line = line.drop(4) }
          line.startsWith("## ") -> { ps = ps.copy(heading = ParaHeading.H2); line = line.drop(3) }
          line.startsWith("# ") -> { ps = ps.copy(heading = ParaHeading.H1); line = line.drop(2) }
          line.startsWith("- ") || line.startsWith("• ") -> { ps = ps.copy(list = ParaList.BULLET); line = line.drop(2) }
          // Everything up to the first space is dropped, so "12) item" becomes "item".
          Regex("^\\d+[.)] ").containsMatchIn(line) -> { ps = ps.copy(list = ParaList.NUMBER); line = line.substringAfter(' ') }
        }
        val runs = inline(line, base)
        DocPara(runs.ifEmpty { listOf(DocRun("", base)) }, ps)
      }
      return RichText(paras)
    }

    /** `**félkövér**` / `*dőlt*` / `__aláhúzás__` kiterjesztése. */
    private fun inline(s: String, base: RunStyle): List<DocRun> {
      val out = ArrayList<DocRun>()
      // These toggles persist across the whole line; an unclosed marker styles the rest of it.
      var bold = false; var italic = false; var under = false
      val sb = StringBuilder()
      fun flush() {
        // Marker styles are ORed with base, so markers can add formatting but never remove it.
        if (sb.isNotEmpty()) { out.add(DocRun(sb.toString(), base.copy(bold = base.bold || bold, italic = base.italic || italic, underline = base.underline || under))); sb.clear() }
      }
      var i = 0
      while (i < s.length) {
        when {
          // "**" is tested before the single '*', so a double asterisk toggles bold instead of
          // toggling italic twice.
          s.startsWith("**", i) -> { flush(); bold = !bold; i += 2 }
          s.startsWith("__", i) -> { flush(); under = !under; i += 2 }
          // A single '*' opens italic only when a non-space character follows and closes it
          // whenever italic is on. In "a * b" the star stays as text.
          s[i] == '*' && (i + 1 < s.length && s[i + 1] != ' ' || italic) -> { flush(); italic = !italic; i += 1 }
          else -> { sb.append(s[i]); i++ }
        }
      }
      flush()
      return out
    }
  }
}
