package com.dorviren.jointo

/** Bir MIDI olayı; [frame] olayın çerçeve konumudur. */
data class MidiEvent(val kind: Kind, val channel: Int, val data1: Int, val data2: Int, val frame: Long) {
    /**
     * The kind decides how channel, data1 and data2 are read.
     */
    enum class Kind { NOTE_ON, NOTE_OFF, SUSTAIN, CONTROL, PITCH_BEND }
}
