package com.dorviren.jointo

import org.json.JSONObject

sealed class Element {
    var id: String = Ids.next()
    abstract var bone: Int
    abstract fun copyElement(): Element

    /** src-ийн id, group, locked, anim, extra-г хуулж авна (anim, extra-г гүн хуулна). */
    protected fun <T : Element> T.meta(src: Element): T {
        // The copy takes the source id in place of the fresh one from Ids.next(), so both share
        // one id.
        id = src.id; group = src.group; locked = src.locked
        anim = src.anim?.copy()
        extra = src.extra?.let { JSONObject(it.toString()) }
        return this
    }

    var group: String? = null

    var locked: Boolean = false

    var anim: ElemAnim? = null

    var extra: JSONObject? = null
}
