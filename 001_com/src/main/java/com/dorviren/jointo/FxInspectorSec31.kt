package com.dorviren.jointo

/**
 * The function type fixes which sec overload this reference resolves to.
 */
private val FxInspectorSec31: (Float) -> String = ::sec
