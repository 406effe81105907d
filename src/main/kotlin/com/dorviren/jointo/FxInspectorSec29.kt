/*
 * Gives module-wide code sec as a value of type (Float) -> String.
 */
package com.dorviren.jointo

internal val FxInspectorSec29: (Float) -> String = ::sec
