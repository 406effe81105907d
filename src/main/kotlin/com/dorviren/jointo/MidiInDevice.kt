/*
 * Holds one MIDI input's descriptive fields. id joins vendor and name, so identical pairs share an
 * id.
 */
package com.dorviren.jointo

import javax.sound.midi.MidiDevice

/** Bir MIDI giriş cihazı. */
data class MidiInDevice(
    val name: String,
    val vendor: String,
    val description: String,
    internal val info: MidiDevice.Info?,
) {
    val id: String get() = "$vendor|$name"
}
