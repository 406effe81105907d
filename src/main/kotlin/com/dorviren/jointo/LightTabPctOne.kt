/*
 * Keeps a file-private reference to pct, typed as (Float) -> String.
 */
package com.dorviren.jointo

private val LightTabPctOne: (Float) -> String = ::pct
