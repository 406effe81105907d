/*
 * Gives module-wide code pct as a value of type (Float) -> String.
 */
package com.dorviren.jointo

internal val FxInspectorPct3: (Float) -> String = ::pct
