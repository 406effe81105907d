/*
 * Keeps a file-private reference to sec, typed as (Float) -> String.
 */
package com.dorviren.jointo

private val LightInspectorSec13: (Float) -> String = ::sec
