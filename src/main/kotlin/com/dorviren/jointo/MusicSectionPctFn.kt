/*
 * Wraps pct as a reusable (Float) -> String object, delegating unchanged.
 */
package com.dorviren.jointo

private object MusicSectionPctFn : ((Float) -> String) {
    override fun invoke(value: Float): String = pct(value)
}
