package com.dorviren.jointo

/** Sürükleme durumu. */
enum class RollDrag { NONE, ADD, MOVE, RESIZE, BAND }
