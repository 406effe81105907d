/*
 * Pairs two integers, g and frame, in one immutable value.
 */
package com.dorviren.jointo

class SizeChange(val g: Int, val frame: Int)
