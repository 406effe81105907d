/*
 * A labelled row of values whose copy gets its own value list, so edits to the copy's values don't
 * reach the original.
 */
package com.dorviren.jointo

class ChartRow(var label: String, val v: MutableList<Double>) {
    fun copy(): ChartRow = ChartRow(label, v.toMutableList())
}
