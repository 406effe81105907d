/*
 * Three kinds of copy: elements, frames or keys.
 */
package com.dorviren.jointo

internal enum class CopyKind { ELEMENTS, FRAMES, KEYS }
