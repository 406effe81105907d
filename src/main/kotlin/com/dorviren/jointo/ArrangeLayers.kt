package com.dorviren.jointo

/**
 * Moves the layers [set] as one block, keeping their order among themselves: [ArrangeStep.FRONT]
 * / [ArrangeStep.BACK] to the front / back, [ArrangeStep.FORWARD] / [ArrangeStep.BACKWARD] past
 * the next other layer above / below the block. False when nothing moved.
 */
fun EditorState.arrangeLayers(set: Set<Int>, step: ArrangeStep): Boolean {
    val n = project.layers.size
    val moving = set.filter { it in 0 until n }.sorted()
    if (moving.isEmpty()) return false
    val rest = (0 until n).filter { it !in moving }
    val order = when (step) {
        ArrangeStep.FRONT -> rest + moving
        ArrangeStep.BACK -> moving + rest
        ArrangeStep.FORWARD -> {
            // The block lands right above the first other layer that was above its top layer.
            val above = rest.indexOfFirst { it > moving.last() }
            if (above < 0) return false
            rest.subList(0, above + 1) + moving + rest.subList(above + 1, rest.size)
        }
        ArrangeStep.BACKWARD -> {
            // The block lands right below the last other layer that was below its bottom layer.
            val below = rest.indexOfLast { it < moving.first() }
            if (below < 0) return false
            rest.subList(0, below) + moving + rest.subList(below, rest.size)
        }
    }
    return applyLayerOrder(order)
}
