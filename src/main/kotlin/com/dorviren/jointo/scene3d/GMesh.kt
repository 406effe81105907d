/*
 * Groups a named list of primitives into one mesh.
 */
package com.dorviren.jointo.scene3d

class GMesh(val name: String, val prims: List<GPrim>)
