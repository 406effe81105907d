/*
 * Holds a character look, an optional redress group and place callbacks; any group below zero,
 * including the default -1, means not redressing.
 */
package com.dorviren.jointo

class CreatorSession(
    val look: CharacterLook,
    val redressGroup: Int = -1,
    val onPlace: ((CharacterLook) -> Unit)?,
) {
    val redressing get() = redressGroup >= 0
    var onPlaceSkin: ((SkinLook) -> Unit)? = null
}
