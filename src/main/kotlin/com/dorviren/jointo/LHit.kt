package com.dorviren.jointo

/**
 * Hit area of one placed element piece on a laid-out page (pt, page origin top-left):
 * box [x], [y], [w], [h], rotation [rot] in degrees about the box centre, and the first
 * layout unit of the piece ([part]), so the editor knows which part of a split element was clicked.
 */
class LHit(val id: String, val x: Float, val y: Float, val w: Float, val h: Float, val rot: Float, val part: Int)
