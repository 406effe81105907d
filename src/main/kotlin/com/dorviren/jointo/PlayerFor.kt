/*
 * Delegates directly to Audio.player, giving a nullable player for src.
 */
package com.dorviren.jointo

fun playerFor(src: String): AudioPlayer? = Audio.player(src)
