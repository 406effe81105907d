/*
 * A shape element whose kind, fill, stroke, stroke width, corner radius and dash flag make up its
 * JSON body.
 */
package com.dorviren.jointo

import org.json.JSONObject

/** Şekil: dikdörtgen/yuvarlak köşe/elips/üçgen/çizgi/ok/yıldız/vurgu/beyaz örtü… */
class DocShape(var kind: DocShapeKind = DocShapeKind.RECT) : DocElement() {
    override val type = "shape"
    var fill: Int? = 0xFFEDE8FF.toInt(); var stroke: Int? = null; var strokeW = 1f
    var radius = 3f     // köşe yarıçapı; varsayılandan farklıysa yazılır
    var dash = false    // kesikli çizgi

    override fun writeBody(o: JSONObject) {
        o.put("kind", kind.name.lowercase()).putColor("fill", fill).putColor("stroke", stroke).put("strokeW", strokeW)
        // Radius and dash are written only when they differ from 3f and false, so a missing key
        // means the default.
        if (radius != 3f) o.put("radius", radius)
        if (dash) o.put("dash", true)
    }
}
