/*
 * Holds page, step and tau; done() sets step to the click count and tau to Float.MAX_VALUE.
 */
package com.dorviren.jointo

/** Slayt alt-adım durumu (tau/page/step). */
class SlideState(val page: Int, val step: Int, val tau: Float, val introDelay: Float = 0f) {
    companion object { fun done(page: Int, clicks: Int) = SlideState(page, clicks, Float.MAX_VALUE) }
}
