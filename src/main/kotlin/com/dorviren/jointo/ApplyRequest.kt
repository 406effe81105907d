/*
 * Bundles a source index, an ApplyTarget and a layer that defaults to -1.
 */
package com.dorviren.jointo

class ApplyRequest(val source: Int, val target: ApplyTarget, val layer: Int = -1)
