package com.dorviren.jointo

/**
 * One positioned text piece of a PDF page: the [text], its box ([x], [y] top-left, [w], [h]) in
 * mm from the page's top-left corner, and the largest font [size] in pt.
 */
class PdfTextLine(val text: String, val x: Float, val y: Float, val w: Float, val h: Float, val size: Float)
