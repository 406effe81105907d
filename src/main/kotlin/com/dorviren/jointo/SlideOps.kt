/*
 * Editor-level slide commands: each one applies its model change inside st.change, and most then
 * rebuild st.layoutCache with DocLayout.layout in editor mode and move the view with goSlide.
 * toggleHidden and the editor relayout only run the change and do not touch layoutCache. Relayout
 * first reads the text and image from the old placeholders into a SlideContent. It then removes
 * placeholders and decorations, keeping only the first table or chart. Finally it rebuilds the
 * slide from the new layout and appends the remaining user elements after the generated ones.
 */
package com.dorviren.jointo

/** Slayt işlemleri: ekle / çoğalt / sil / taşı / gizle / mizanpaj değiştir. */
object SlideOps {

  /**
   * By default the new slide goes right after the current one; idx is set inside the change block
   * by finding the returned page in the list, so navigation targets wherever the slide actually
   * landed.
   */
  fun add(st: DocEditorState, layout: SlideLayout, at: Int = slideIndex(st) + 1) {
    var idx = 0
    st.change {
      val p = SlideDoc.addSlide(st.doc, layout, at = at)
      idx = st.doc.pages.indexOf(p)
    }
    st.layoutCache = DocLayout.layout(st.doc, editor = true)
    goSlide(st, idx)
  }

  fun duplicate(st: DocEditorState, i: Int) {
    st.change { SlideModelOps.duplicate(st.doc, i) }
    st.layoutCache = DocLayout.layout(st.doc, editor = true)
    // Navigation goes to i + 1, the position just after the source slide.
    goSlide(st, i + 1)
  }

  fun delete(st: DocEditorState, i: Int) {
    // Deleting is refused while only one slide remains; the user gets a message and the document
    // is left unchanged.
    if (st.doc.pages.size <= 1) { st.message = td("Sunumda en az bir slayt kalmalı"); return }
    st.change { SlideModelOps.delete(st.doc, i) }
    st.layoutCache = DocLayout.layout(st.doc, editor = true)
    // Clamping keeps the index valid after removal: with 5 slides, deleting index 4 leaves 4
    // slides and moves to index 3.
    goSlide(st, i.coerceAtMost(st.doc.pages.size - 1))
  }

  fun move(st: DocEditorState, from: Int, to: Int) {
    // Only from is checked here; to is clamped when navigating afterwards.
    if (from == to || from !in st.doc.pages.indices) return
    st.change { SlideModelOps.move(st.doc, from, to) }
    st.layoutCache = DocLayout.layout(st.doc, editor = true)
    goSlide(st, to.coerceIn(0, st.doc.pages.size - 1))
  }

  fun toggleHidden(st: DocEditorState, i: Int) {
    st.change { st.doc.pages[i].meta.hidden = !st.doc.pages[i].meta.hidden }
  }

  // ─── mizanpajı değiştir ────────────────────────────────────────────────

  /**
   * Slaytın mizanpajını değiştirir; yer tutuculardaki içeriği (başlık, alt başlık, gövde, sütunlar,
   * alıntı, yazar, görsel) yeni düzene aktarır. Kullanıcı kutuları ve tablo/grafik nesnesi korunur.
   */
  fun relayout(st: DocEditorState, i: Int, l: SlideLayout) {
    st.change { relayout(st.doc, st.doc.pages[i], l) }
  }

  fun relayout(d: DocProject, p: DocPage, l: SlideLayout) {
    val title = relayoutPlain(p, "ph:title")
    // If there is no body text, the column texts are used instead: left "A" and right "B" give the
    // body "A\nB".
    val body = relayoutMd(p, "ph:body").ifBlank {
      listOf(relayoutMd(p, "ph:left"), relayoutMd(p, "ph:right")).filter { it.isNotBlank() }.joinToString("\n")
    }
    // The fallbacks run both ways: left takes the body when it has no column text, and quote takes
    // the title; image is kept only if that element is a DocImage.
    val c = SlideContent(
      title = title,
      sub = relayoutPlain(p, "ph:sub"),
      body = body,
      left = relayoutMd(p, "ph:left").ifBlank { relayoutMd(p, "ph:body") },
      right = relayoutMd(p, "ph:right"),
      quote = relayoutPlain(p, "ph:quote").ifBlank { title },
      author = relayoutPlain(p, "ph:author").removePrefix("— "),
      image = p.elements.firstOrNull { it.role == "ph:image" }?.let { (it as? DocImage)?.src },
    )
    // Tablo/grafik nesnesi korunur, diğer yer tutucular ve dekorlar yeniden kurulur
    val keepTable = p.elements.firstOrNull { it.role == "ph:table" || it.role == "ph:chart" }
    // Identity comparison keeps only that exact table or chart element; any other table or chart
    // placeholders are removed.
    p.elements.removeAll { e -> (e.role?.startsWith("ph:") == true || e.role?.startsWith("deco:") == true) && e !== keepTable }
    // Kalan (kullanıcı) kutuları yeni düzenin üstüne eklenir
    val user = p.elements.toList()
    // Clearing before build and re-adding afterwards places the user elements, including any kept
    // table, after the generated layout elements.
    p.elements.clear()
    SlideLayouts.build(d, p, l, c)
    p.elements.addAll(user)
    // This removes the body box that build created, so text does not cover the kept table.
    if (keepTable != null) p.elements.removeAll { it.role == "ph:body" }   // tablo alanını gövde metniyle örtme
    p.meta.layout = l.key
    SlideAnims.prune(p)
    SlideTheme.of(d).applyPage(d, p)
  }

  /** Zengin metni markdown'a çevir. */
  fun markdown(r: RichText): String = r.paras.joinToString("\n") { p ->
    val pre = when (p.style.heading) {
      ParaHeading.H1, ParaHeading.TITLE -> "# "; ParaHeading.H2 -> "## "; ParaHeading.H3 -> "### "
      else -> if (p.style.list == ParaList.BULLET) "- " else if (p.style.list == ParaList.NUMBER) "1. " else ""
    }
    pre + p.runs.joinToString("") { r ->
      var t = r.text
      // Bold is wrapped first, so a bold italic run "x" becomes "***x***"; blank runs stay
      // unwrapped.
      if (r.style.bold && t.isNotBlank()) t = "**$t**"
      if (r.style.italic && t.isNotBlank()) t = "*$t*"
      t
    }
  }

  /**
   * Returns an empty string when no element has the role or it is not a DocText.
   */
  private fun relayoutMd(p: DocPage, role: String): String = (p.elements.firstOrNull { it.role == role } as? DocText)?.let { markdown(it.rich) } ?: ""
  private fun relayoutPlain(p: DocPage, role: String): String = (p.elements.firstOrNull { it.role == role } as? DocText)?.rich?.plain.orEmpty()
}
