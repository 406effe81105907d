package com.dorviren.jointo

/** List marker of a paragraph: none, bullet or running number. */
enum class ParaList { NONE, BULLET, NUMBER }
