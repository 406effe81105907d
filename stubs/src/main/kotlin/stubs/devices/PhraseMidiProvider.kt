// Stand-in for a MIDI keyboard, which this machine doesn't have. A javax.sound.midi device
// provider, so the program reaches it exactly as it reaches a real MIDI input
// (MidiSystem.getMidiDeviceInfo, MidiSystem.getMidiDevice). It is there only when JOINTO_MIDI_PHRASE
// (or -Djointo.midi.phrase) lists the phrase's notes; its transmitter then plays that phrase.
package stubs.devices

import javax.sound.midi.MidiDevice
import javax.sound.midi.spi.MidiDeviceProvider

/** Offers the phrase keyboard when JOINTO_MIDI_PHRASE is set, nothing otherwise. */
class PhraseMidiProvider : MidiDeviceProvider() {
    override fun getDeviceInfo(): Array<MidiDevice.Info> =
        if (phrase() != null) arrayOf(PhraseMidiDevice.INFO) else emptyArray()

    override fun getDevice(info: MidiDevice.Info?): MidiDevice {
        val notes = phrase()
        require(notes != null && info == PhraseMidiDevice.INFO) { "no such MIDI device: $info" }
        return PhraseMidiDevice(notes)
    }

    companion object {
        /**
         * The phrase from JOINTO_MIDI_PHRASE or -Djointo.midi.phrase: MIDI note numbers separated by
         * commas, e.g. "60,64,67,72"; null when neither gives a note.
         */
        fun phrase(): List<Int>? =
            (System.getenv("JOINTO_MIDI_PHRASE") ?: System.getProperty("jointo.midi.phrase"))
                ?.split(',')?.mapNotNull { it.trim().toIntOrNull()?.takeIf { n -> n in 0..127 } }
                ?.takeIf { it.isNotEmpty() }
    }
}
