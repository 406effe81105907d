/*
 * Holds sec as a Float-to-String function value, visible only in this file.
 */
package com.dorviren.jointo

private val LightInspectorSec11: (Float) -> String = ::sec
