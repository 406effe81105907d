/*
 * Holds a layer's name, visibility, lock, opacity, blend mode and short random id, NaN-defaulted
 * px/py, and optional animation and JSON extra data.
 */
package com.dorviren.jointo

import org.json.JSONObject

class Layer(

    var name: String,

    var visible: Boolean = true,

    var locked: Boolean = false,

    var opacity: Float = 1f,

    var blend: LayerBlend = LayerBlend.NORMAL,

    val id: String = newId(),

    /** Varsayılan NaN (ayarlanmamış). */
    var px: Float = Float.NaN,
    var py: Float = Float.NaN,

) {

    var isStatic: Boolean = false

    var anim: ElemAnim? = null

    var extra: JSONObject? = null

    companion object {
        /**
         * Takes the first eight characters of a random UUID string.
         */
        fun newId(): String = java.util.UUID.randomUUID().toString().take(8)
    }
}
