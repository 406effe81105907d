/*
 * Lists MIDI input ports and connects one of them to a recording buffer. devices() drops
 * sequencers, synthesizers and devices without transmitters, and yields an empty list if the MIDI
 * system throws. open() opens the device, maps its microsecond clock onto System.nanoTime, and
 * installs a receiver that stamps each message and pushes it into the buffer. The returned
 * Connection must be closed to release the transmitters and the device.
 */
package com.dorviren.jointo

import javax.sound.midi.MidiDevice
import javax.sound.midi.MidiMessage
import javax.sound.midi.MidiSystem
import javax.sound.midi.Receiver
import javax.sound.midi.Sequencer
import javax.sound.midi.Synthesizer
import kotlin.math.abs

/** javax.sound.midi üzerinden MIDI giriş cihazları. */
object MidiInput {
    fun devices(): List<MidiInDevice> = runCatching {
        MidiSystem.getMidiDeviceInfo().mapNotNull { info ->
            val dev = runCatching { MidiSystem.getMidiDevice(info) }.getOrNull() ?: return@mapNotNull null
            // giriş üreten (transmit) ama ne sentezleyici ne sekansör olmayan cihazlar
            if (dev is Sequencer || dev is Synthesizer || dev.maxTransmitters == 0) return@mapNotNull null
            MidiInDevice(info.name, info.vendor, info.description, info)
        }
    }.getOrDefault(emptyList())

    /** Cihazı açar; gelen olaylar System.nanoTime zamanına çevrilip [buffer]'a yazılır. */
    fun open(device: MidiInDevice, buffer: MidiRecordBuffer): Connection {
        // A device with no info fails here with an error instead of opening.
        val dev = MidiSystem.getMidiDevice(device.info ?: error("MIDI aygıtı yok"))
        dev.open()
        val wall = System.nanoTime()
        val devNow = runCatching { dev.microsecondPosition }.getOrDefault(-1L)
        // cihaz saatinin sıfır anına karşılık gelen nanoTime değeri
        val nanoAtZero = wall - if (devNow > 0) devNow * 1000 else 0L
        dev.transmitter.receiver = object : Receiver {
            override fun send(message: MidiMessage, timeStamp: Long) {
                val now = System.nanoTime()
                // A non-positive timestamp means the device supplied no time, so the arrival time
                // is used.
                val devN = if (timeStamp > 0) {
                    val n = nanoAtZero + timeStamp * 1000
                    // saat kaymasına karşı: 50 ms'den uzaksa varış anını kullan
                    if (abs(n - now) < 50_000_000L) n else now
                } else now
                buffer.push(message, devN)
            }
            override fun close() {}
        }
        return Connection(dev, device)
    }

    class Connection(private val dev: MidiDevice, val device: MidiInDevice) : AutoCloseable {
        override fun close() {
            // Each step is wrapped separately, so a failure while closing transmitters still lets
            // the device close.
            runCatching { dev.transmitters.forEach { it.close() } }
            runCatching { dev.close() }
        }
    }
}
