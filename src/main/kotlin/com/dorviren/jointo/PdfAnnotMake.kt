/*
 * Builds annotations of several kinds, each placed on the page by an anchor box set through at(x,
 * y, w, h). Every builder starts from base, which sets the author and either the given color or
 * the default color for that kind. Markup, line and ink first take the bounding box of their
 * input. They raise its width and height to a minimum so no division is by zero, then store their
 * geometry as fractions of that box.
 */
package com.dorviren.jointo

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * [DocAnnot] inşa edicileri. Her biri çapayı ve normalize girdileri kendisi üretir.
 */
object PdfAnnotMake {

    private fun base(k: AnnotKind, color: Int?): DocAnnot = DocAnnot(k).apply {
        this.color = color ?: DocAnnot.defaultColor(k)
        author = DocAnnot.author()
    }

    /** Metin işaretleme — kutuları tek bir çapaya birleştirilmiş yaz. */
    fun markup(k: AnnotKind, rects: List<FloatArray>, color: Int? = null, contents: String = ""): DocAnnot {
        // Each rect is [x, y, w, h]. An empty list is rejected here with a message, before minOf
        // would throw.
        if (rects.isEmpty()) throw IllegalArgumentException("kutu yok")
        val x0 = rects.minOf { it[0] }; val y0 = rects.minOf { it[1] }
        val x1 = rects.maxOf { it[0] + it[2] }; val y1 = rects.maxOf { it[1] + it[3] }
        // The floor keeps the divisions below finite when all boxes have zero width or height.
        val w = max(0.5f, x1 - x0); val h = max(0.5f, y1 - y0)
        return base(k, color).apply {
            this.contents = contents
            at(x0, y0, w, h)
            // Example: rects (10,20,30,5) and (10,26,15,5) give anchor x0=10, y0=20, w=30, h=11,
            // so the second quad becomes (0, 6/11, 0.5, 5/11).
            quads = rects.map { r ->
                floatArrayOf((r[0] - x0) / w, (r[1] - y0) / h, r[2] / w, r[3] / h)
            }.toMutableList()
        }
    }

    /** Not (ikon). */
    fun note(x: Float, y: Float, contents: String, color: Int? = null): DocAnnot = base(AnnotKind.NOTE, color).apply {
        this.contents = contents
        at(x, y, 6.5f, 6.5f)
    }

    /** Kare/elips; biçim nesnesi içine yerleşir. [width] kalem kalınlığı. */
    fun shape(k: AnnotKind, x: Float, y: Float, w: Float, h: Float, color: Int? = null,
              fill: Int? = null, width: Float = 1.5f,
    ): DocAnnot = base(k, color).apply {
        this.fill = fill; this.width = width
        at(x, y, max(1f, w), max(1f, h))
    }

    /** Düz çizgi/ok — başlangıç/bitiş noktaları çapaya göre normalize edilir. */
    fun line(k: AnnotKind, x1: Float, y1: Float, x2: Float, y2: Float, color: Int? = null,
             width: Float = 1.5f,
    ): DocAnnot {
        val x0 = min(x1, x2); val y0 = min(y1, y2)
        val w = max(0.5f, abs(x2 - x1)); val h = max(0.5f, abs(y2 - y1))
        return base(k, color).apply {
            this.width = width
            at(x0, y0, w, h)
            // Direction is kept. A line from (10,40) to (30,20) gives a 20×20 box and pts
            // (0,1,1,0).
            pts = floatArrayOf((x1 - x0) / w, (y1 - y0) / h, (x2 - x0) / w, (y2 - y0) / h)
        }
    }

    /** Serbest çizim — çoklu vuruş, tek çapa; vuruşlar birleşik kutuya normaliz. */
    fun ink(strokes: List<FloatArray>, color: Int? = null, width: Float = 1.6f): DocAnnot {
        // Strokes are flat x,y sequences. Arrays with fewer than two values are dropped before the
        // box is computed.
        val all = strokes.filter { it.size >= 2 }
        if (all.isEmpty()) throw IllegalArgumentException("çizgi yok")
        val xs = all.flatMap { s -> s.filterIndexed { i, _ -> i % 2 == 0 }.toList() }
        val ys = all.flatMap { s -> s.filterIndexed { i, _ -> i % 2 == 1 }.toList() }
        val x0 = xs.min(); val y0 = ys.min()
        val w = max(1f, xs.max() - x0); val h = max(1f, ys.max() - y0)
        return base(AnnotKind.INK, color).apply {
            this.width = width
            at(x0, y0, w, h)
            this.strokes = all.map { s ->
                FloatArray(s.size) { i -> if (i % 2 == 0) (s[i] - x0) / w else (s[i] - y0) / h }
            }.toMutableList()
        }
    }

    /** Metin kutusu (anchor null) veya anchor noktasına bağlı açıklama kutusu (anchor verilince). */
    fun textbox(x: Float, y: Float, w: Float, h: Float, text: String,
                anchor: FloatArray? = null, color: Int? = null, size: Float = 12f,
    ): DocAnnot = base(if (anchor != null) AnnotKind.CALLOUT else AnnotKind.TEXTBOX, color).apply {
        this.text = text
        fontSize = size; width = 1f
        at(x, y, max(8f, w), max(5f, h))
        // Must follow at(...), since it reads this.x and this.w. An anchor outside the box yields
        // fractions outside 0..1.
        if (anchor != null) pts = floatArrayOf((anchor[0] - this.x) / this.w, (anchor[1] - this.y) / this.h)
    }
}
