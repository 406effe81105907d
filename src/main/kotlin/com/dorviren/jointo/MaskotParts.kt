package com.dorviren.jointo

/**
 * The parts a single mascot picture can be cut into, as slot → label, in the skeleton's slot
 * order with the mouth last.
 */
internal val MASKOT_PARTS: List<Pair<String, String>>
    get() = SkinSlots.ALL.map { it to SkinSlots.label(it) }
