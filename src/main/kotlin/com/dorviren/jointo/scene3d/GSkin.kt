/*
 * Pairs a skin's joint integers with its array of ibm matrices.
 */
package com.dorviren.jointo.scene3d

class GSkin(val joints: IntArray, val ibm: Array<Mat4>)
