/*
 * Lists seven drag modes, including NONE, as plain enum constants.
 */
package com.dorviren.jointo

enum class Drag { NONE, MOVE, LEFT, RIGHT, RULER, LOOP, SEEK }
