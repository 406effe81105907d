/*
 * Top-level float constants shared in the package: five sizes and one minimum split fraction.
 */
package com.dorviren.jointo

const val DESK_RAIL_W = 93f
const val DESK_HANDLE_W = 7f
const val DESK_MIN_CANVAS_W = 360f
const val DESK_MIN_CANVAS_H = 220f
const val DESK_TL_HANDLE_H = 9f
const val DESK_MIN_SPLIT = 0.15f
