package com.dorviren.jointo

import java.io.File

/** PDF'i sunum projesi olarak içe alır. */
object SlidePdfImport {
  /** PDF'i slayt projesi yap: her sayfa boş mizanpajlı, özel arka planlı slayt olur. */
  fun open(f: File): DocProject {
    val d = PdfImport.open(f, f.nameWithoutExtension)
    d.kind = "slides"
    d.margins = DocMargins(10f, 12f, 8f, 12f)
    SlideTheme.default().store(d)
    d.pages.forEach { p ->
      p.meta.layout = SlideLayout.BLANK.key
      p.meta.bgCustom = true
    }
    return d
  }
}
