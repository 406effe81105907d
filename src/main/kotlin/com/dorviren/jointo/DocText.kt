package com.dorviren.jointo

import org.json.JSONObject

/** Metin öğesi: biçimli [rich] içerik; yazı tipi, renk, dolgu, çerçeve, iç boşluk ve dikey hizalama ayarlarıyla.
 *  [borderW] yalnızca [border] varken yazılır. */
class DocText(
    rich: RichText = RichText.plain(""),
) : DocElement() {
    override val type = "text"

    var rich: RichText = rich
    var font: String = "jakarta"
    var size: Float = 11f
    var color: Int = 0xFF1F1B2E.toInt()
    var fill: Int? = null
    var border: Int? = null
    var borderW: Float = 0.75f
    var pad: Float = 0f
    var radius: Float = 0f
    var valign: VAlign = VAlign.TOP
    /** Kutu içeriğe göre büyüsün mü; yalnızca false olduğunda yazılır. */
    var grow: Boolean = true

    /**
     * Only non-default values are written. A reader must assume zero pad and radius, TOP alignment
     * and grow = true when those keys are absent.
     */
    override fun writeBody(o: JSONObject) {
        o.put("rich", rich.toJson())
            .put("font", font).put("size", size.toDouble())
            .putColor("color", color).putColor("fill", fill).putColor("border", border)
        // borderW is kept even when border is null but is written only with a border.
        if (border != null) o.put("borderW", borderW.toDouble())
        if (pad != 0f) o.put("pad", pad.toDouble())
        if (radius != 0f) o.put("radius", radius.toDouble())
        if (valign != VAlign.TOP) o.put("valign", valign.key)
        if (!grow) o.put("grow", false)
    }
}
