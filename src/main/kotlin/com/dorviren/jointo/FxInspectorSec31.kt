/*
 * Exposes sec as a Float-to-String function value for module-wide use.
 */
package com.dorviren.jointo

internal val FxInspectorSec31: (Float) -> String = ::sec
