package com.dorviren.jointo

/**
 * Five kinds of tab; ordinal and entries follow this declared order.
 */
enum class TabKind { PROJECT, FILM, DOC, MUSIC, TOOL }
