/*
 * Bundles the fixed inputs of one draw as vals, while li, lb, textSt and puppets start as zero, an
 * empty RectF and null and can change during a pass. Each Ctx makes its own AnimState in st.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Matrix
import com.dorviren.jointo.gfx.RectF

// Drawing context: project, time, painter and per-pass animation state.
class Ctx(val p: Project, val t: Float, val mats: Array<Matrix>?, val ghost: Boolean, val pt: Painter, val audioT: Float, val hide: Element? = null, val fi: Int = 0, val animOn: Boolean = false, val preview: AnimPreview? = null) {
    var li = 0
    var lb: RectF = RectF()
    val st = AnimState()
    var textSt: AnimState? = null
    var puppets: Array<AnimState?>? = null

}
