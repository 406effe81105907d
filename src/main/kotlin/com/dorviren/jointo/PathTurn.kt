/*
 * Maps stored keys to turn modes, giving NONE for unknown or null keys.
 */
package com.dorviren.jointo

enum class PathTurn(val key: String) {
    NONE("none"), FACE("face"), TANGENT("tangent");
    companion object { fun of(k: String?) = entries.firstOrNull { it.key == k } ?: NONE }
}
