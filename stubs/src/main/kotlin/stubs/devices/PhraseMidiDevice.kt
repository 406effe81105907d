// Stand-in for a MIDI keyboard: the input device of the phrase keyboard (see PhraseMidiProvider).
// While it is open and a receiver listens on its transmitter, it plays its notes one after another
// in real time (a quarter note each at 120 BPM, velocity 100) and starts the phrase again after a
// beat's rest, as a player would.
package stubs.devices

import javax.sound.midi.MidiDevice
import javax.sound.midi.Receiver
import javax.sound.midi.ShortMessage
import javax.sound.midi.Transmitter

/** A MIDI input with one transmitter that plays [notes] in a loop while a receiver is set. */
class PhraseMidiDevice(private val notes: List<Int>) : MidiDevice {
    @Volatile private var open = false
    private val transmitters = mutableListOf<Transmitter>()
    private var player: Thread? = null

    override fun getDeviceInfo(): MidiDevice.Info = INFO

    @Synchronized override fun open() {
        if (open) return
        open = true
        player = Thread({ play() }, "phrase-midi").apply { isDaemon = true; start() }
    }

    @Synchronized override fun close() {
        open = false
        player?.interrupt(); player = null
        transmitters.toList().forEach { it.close() }
    }

    override fun isOpen(): Boolean = open

    /** The device gives no time of its own: events carry -1 and the receiver uses their arrival. */
    override fun getMicrosecondPosition(): Long = -1L

    override fun getMaxReceivers(): Int = 0
    override fun getMaxTransmitters(): Int = -1
    override fun getReceiver(): Receiver = throw javax.sound.midi.MidiUnavailableException("input only")
    override fun getReceivers(): List<Receiver> = emptyList()

    @Synchronized override fun getTransmitter(): Transmitter {
        val t = object : Transmitter {
            @Volatile private var r: Receiver? = null
            override fun setReceiver(receiver: Receiver?) { r = receiver }
            override fun getReceiver(): Receiver? = r
            override fun close() { synchronized(this@PhraseMidiDevice) { transmitters.remove(this) } }
        }
        transmitters += t
        return t
    }

    @Synchronized override fun getTransmitters(): List<Transmitter> = transmitters.toList()

    private fun send(status: Int, note: Int, vel: Int) {
        val m = ShortMessage(status, 0, note, vel)
        synchronized(this) { transmitters.mapNotNull { it.receiver } }.forEach { it.send(m, -1L) }
    }

    private fun play() {
        try {
            while (open) {
                // The phrase waits for a listener, so it starts when the program connects.
                if (synchronized(this) { transmitters.none { it.receiver != null } }) { Thread.sleep(20); continue }
                for (n in notes) {
                    send(ShortMessage.NOTE_ON, n, 100)
                    Thread.sleep(BEAT_MS * 9 / 10)
                    send(ShortMessage.NOTE_OFF, n, 0)
                    Thread.sleep(BEAT_MS / 10)
                }
                Thread.sleep(BEAT_MS)
            }
        } catch (_: InterruptedException) {
        }
    }

    companion object {
        /** A quarter note at 120 BPM. */
        const val BEAT_MS = 500L

        val INFO = object : MidiDevice.Info("Jointo MIDI stand-in", "Jointo", "Scripted phrase keyboard", "1.0") {}
    }
}
