/*
 * Holds pct as a Float-to-String function value, visible only in this file.
 */
package com.dorviren.jointo

private val LightTabPctThree: (Float) -> String = ::pct
