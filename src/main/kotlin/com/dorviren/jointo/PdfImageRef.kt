package com.dorviren.jointo

import java.awt.image.BufferedImage
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.json.JSONArray
import org.json.JSONObject

/** Sayfada çizilen bir görselin kaynağı ve konumu. */
class PdfImageRef(
    /** Çizim işleminin sırası. */
    val op: Int,
    /** Görselin kaynak adı. */
    val name: String,
    /** Konum ve boyut (pt). */
    val x: Float, val y: Float, val w: Float, val h: Float,
    /** PDF görsel nesnesi. */
    val image: PDImageXObject,
) {
    /** JSON özeti (mm cinsinden kare, 0.1'e yuvarlanmış, ve piksel boyutu). */
    fun toJson(): JSONObject {
        // pt are divided by 2.8346457 and rounded to 0.1 mm. For example, 100 pt gives 35.277… and
        // then 35.3.
        val r = rectMm.map { Math.round(it * 10f) / 10.0 }
        return JSONObject().put("op", op).put("name", name)
            .put("rect_mm", JSONArray(r))
            .put("pixels", "${image.width}x${image.height}")
    }
    // pt → mm
    val rectMm get() = floatArrayOf(x / 2.8346457f, y / 2.8346457f, w / 2.8346457f, h / 2.8346457f)

    /** Görselin BufferedImage hâli; yoksa null. */
    var bi: BufferedImage? = null
}
