package com.dorviren.jointo

import org.json.JSONObject

/** Grafik öğesi. Asıl model [spec]; tipe özel tüm ayarları taşır (ChartSpec). */
class DocChart : DocElement() {
    override val type = "chart"
    var spec: JSONObject = JSONObject()
    /**
     * Puts the spec object itself under "spec", so later edits to spec also show in o.
     */
    override fun writeBody(o: JSONObject) { o.put("spec", spec) }
}
