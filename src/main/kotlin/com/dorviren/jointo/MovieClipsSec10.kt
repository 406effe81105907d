/*
 * Exposes sec as a Float-to-String function value, visible across this module.
 */
package com.dorviren.jointo

internal val MovieClipsSec10: (Float) -> String = ::sec
