package com.dorviren.jointo

/**
 * Mutable holder for a slide's start and end values, start time and current value.
 */
class SlideAnim(var from: Float, var to: Float, var t0: Long, var cur: Float)
