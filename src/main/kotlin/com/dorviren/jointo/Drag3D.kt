/*
 * Lists nine 3D drag modes, including NONE, as plain enum constants.
 */
package com.dorviren.jointo

enum class Drag3D { NONE, ORBIT, PAN, MOVE_PLANE, MOVE_AXIS, ROTATE, SCALE, BONE_RING, PATH }
