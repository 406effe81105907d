package com.dorviren.jointo

/** The kind of a clip. */
enum class ClipKind { LOOP, AUDIO, NOTES }
