package com.dorviren.jointo

/**
 * Private to this file, so no other file can use these states.
 */
private enum class Drag { NONE, MOVE, LEFT, RIGHT, RULER, LOOP, SEEK }
