package com.dorviren.jointo

/** Önceki / sonraki kare gölgelerinin rengi. */
private const val GHOST_PREV = 0x506EDC
/**
 * Six hex digits, so no alpha byte is packed in.
 */
private const val GHOST_NEXT = 0x3CAA5A
