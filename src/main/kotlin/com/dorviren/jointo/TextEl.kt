/*
 * Models a text element with an optional bubble: constructor fields hold content, position, colour
 * and bubble, while the box-model fields below start at NaN to mark values left unset. copyElement
 * rebuilds from constructor fields, then copyModelFrom adds the box model, and
 * textStyle/applyTextStyle move typography to and from a TextStyleSpec.
 */
package com.dorviren.jointo

import org.json.JSONObject

class TextEl(
    var text: String,
    var x: Float, var y: Float,
    var size: Float,
    var color: Int,
    var font: TextFont = TextFont.ROUND,
    var bubble: Bubble = Bubble.NONE,
    var bubbleColor: Int = 0xFFFFFFFF.toInt(),
    var tailX: Float = -60f, var tailY: Float = 110f,
    var rot: Float = 0f,
    override var bone: Int = -1,
) : Element() {
    // Metin kutusu modeli:
    var bw: Float = Float.NaN        // kutu genişliği
    var bh: Float = Float.NaN        // kutu yüksekliği
    var corner: Float = Float.NaN    // köşe yuvarlağı
    var tail: Boolean = true         // konuşma kuyruğu
    var tailW: Float = Float.NaN     // kuyruk tabanı genişliği
    var tailCurve: Float = 0f        // kuyruk eğrilik
    var stroke: Float = Float.NaN    // kontur kalınlığı
    var strokeColor: Int = 0xFF1F1B2E.toInt()
    var shadow: Boolean = true
    var pad: Float = Float.NaN
    var padY: Float = Float.NaN
    var bold: Boolean = true
    var italic: Boolean = false
    var align: HAlign = HAlign.CENTER
    var valign: VAlign = VAlign.MIDDLE
    var fit: TextFit = TextFit.GROW
    var fitMin: Float = 10f
    var fitMax: Float = 160f
    var lineH: Float = 1.0f          // satır yüksekliği çarpanı
    var tracking: Float = 0f         // harf boşluğu
    var tfx: TextFx? = null          // metin efekti

    /**
     * Copies only the box model, not text, position, bubble or bone; tfx goes through its copy()
     * and extra is rebuilt by reparsing its JSON text, so both objects hold separate JSONObjects.
     */
    fun copyModelFrom(o: TextEl) {
        bw = o.bw; bh = o.bh; corner = o.corner; tail = o.tail; tailW = o.tailW
        tailCurve = o.tailCurve; stroke = o.stroke; strokeColor = o.strokeColor
        shadow = o.shadow; pad = o.pad; padY = o.padY; bold = o.bold; italic = o.italic
        align = o.align; valign = o.valign; fit = o.fit; fitMin = o.fitMin; fitMax = o.fitMax
        lineH = o.lineH; tracking = o.tracking; tfx = o.tfx?.copy(); extra = o.extra?.let { JSONObject(it.toString()) }
    }

    fun textStyle(): TextStyleSpec =
        TextStyleSpec(font, size, bold, italic, color, align, valign, lineH, tracking, fontId)

    /**
     * font is set before FontLib.setFont and, when s.family is non-null, again after it, so in
     * that case s.font is the final value whatever setFont did.
     */
    fun applyTextStyle(s: TextStyleSpec) {
        font = s.font; size = s.size; bold = s.bold; italic = s.italic
        color = s.color; align = s.align; valign = s.valign
        lineH = s.lineH; tracking = s.tracking; FontLib.setFont(this, s.family)
        if (s.family != null) font = s.font
    }

    /**
     * Constructor arguments copy the fields listed there, copyModelFrom adds the rest, and
     * meta(this) is applied last.
     */
    override fun copyElement(): TextEl =
        TextEl(text, x, y, size, color, font, bubble, bubbleColor, tailX, tailY, rot, bone)
            .also { it.copyModelFrom(this) }
            .meta(this)
}
