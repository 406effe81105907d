/*
 * Each creation or import path builds a DocProject, saves it through DocStore, and only then opens
 * it with DocNav. The import functions return without any action when the file picker gives no
 * file. Read failures go to the caller's onError as a localized message followed by friendlyError.
 */
package com.dorviren.jointo

/**
 * Hızlı oluşturma ve içe aktarma işlemleri; DocStore + DocNav üzerine iş mantığı.
 */
object SlideQuick {

  /** Şablondan yeni sunum. */
  fun newFromTemplate(id: String, lang: String = I18n.lang.code, aspect: SlideAspect = SlideAspect.WIDE) {
    val d = SlideTemplates.create(id, lang, aspect)
    DocStore.save(d)
    DocNav.open(d)
  }

  /** Boş sunum oluştur. */
  fun newBlank(name: String, aspect: SlideAspect, theme: SlideTheme) {
    // A blank name falls back to a localized default.
    val nm = name.ifBlank { td("Yeni sunum") }
    val d = SlideDoc.create(nm, aspect, theme)
    DocStore.save(d)
    DocNav.open(d)
  }

  /** PowerPoint (.pptx) içe aktar. */
  fun importPptx(onError: (String) -> Unit) {
    // Cancelling the picker yields no file, so the function returns silently.
    val f = DocNav.pickFiles(td("PowerPoint dosyası (PPTX)"), listOf("pptx"), multiple = false).firstOrNull() ?: return
    // Only exceptions from reading are caught; the document is saved and opened only on success,
    // and failures are also logged to stderr.
    runCatching { PptxReader.read(f) }
      .onSuccess { d -> DocStore.save(d); DocNav.open(d) }
      .onFailure { err ->
        System.err.println("Jointo: PPTX içe aktarma: $err")
        onError(td("PPTX okunamadı") + ": " + friendlyError(err))
      }
  }

  /** PDF'i sunum olarak içe al. */
  fun importPdf(onError: (String) -> Unit) {
    val f = DocNav.pickFiles(td("PDF'ten sunum"), listOf("pdf"), multiple = false).firstOrNull() ?: return
    // Unlike the PPTX path, a failure here is reported only through onError, without logging.
    runCatching { SlidePdfImport.open(f) }
      .onSuccess { d -> DocStore.save(d); DocNav.open(d) }
      .onFailure { onError(td("PDF açılamadı") + ": " + friendlyError(it)) }
  }
}
