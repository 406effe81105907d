/*
 * Delegates to MusicBridge.start and returns its Boolean result unchanged.
 */
package com.dorviren.jointo

fun bridgeSheetStart(): Boolean = MusicBridge.start()
