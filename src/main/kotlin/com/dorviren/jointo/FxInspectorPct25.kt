/*
 * Exposes pct as a Float-to-String function value, visible across this module.
 */
package com.dorviren.jointo

internal val FxInspectorPct25: (Float) -> String = ::pct
