/*
 * Returns Audio's player for a music source, or null.
 */
package com.dorviren.jointo

fun musicPlayer(src: String): AudioPlayer? = Audio.player(src)
