package com.dorviren.jointo

/** Ust duzey ekranlar. */
enum class Screen { HOME, GUIDE, FILM }
