/*
 * Enumerates the five shape kinds a Part can be tagged with.
 */
package com.dorviren.jointo

enum class PartKind {
    CAPSULE,
    ELLIPSE,
    RRECT,
    POLY,
    PIN,
}
