package com.dorviren.jointo

/**
 * The recorded draw ops [from, to) of one placed element on a laid-out page, with its box
 * ([x], [y], [w], [h], pt), so a player can treat the element's ops as one group.
 */
class LSpan(val id: String, val from: Int, val to: Int, val x: Float, val y: Float, val w: Float, val h: Float)
