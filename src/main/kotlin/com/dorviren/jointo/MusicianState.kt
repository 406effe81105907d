/*
 * Holds Compose-observable UI state around a RecordEngine and moves values between the two in both
 * directions. push copies user settings into the engine's metronome, punch range, latency and
 * tuner, and reconfigures the engine only while it is idle or monitoring. poll copies live meter,
 * tuner, position and MIDI readings back into state, so it must be called repeatedly to keep the
 * UI current. connectMidi and dispose manage the single open MIDI connection.
 */
package com.dorviren.jointo

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/** UI tarafı: RecordEngine'i sarar, arayüzün ihtiyaç duyduğu durumu ve
 *  kullanıcı eylemlerini tek yerde toplar. */
class MusicianState(
    val engine: RecordEngine = RecordEngine(),
    val live: Boolean = true,
) {
    // girişler
    var inputs by mutableStateOf<List<AudioInputDevice>>(emptyList())
    var deviceId by mutableStateOf<String?>(null)
    var deviceChannels by mutableStateOf(2)
    /**
     * Channel selection starts with channel 0, and config falls back to channel 0 when the list is
     * emptied.
     */
    val selected = mutableStateListOf(0)
    var sampleRate by mutableStateOf(48000)

    // metronom + zamanlama
    var bpm by mutableStateOf(engine.metronome.bpm)
    var beatsPerBar by mutableStateOf(4)
    var beatUnit by mutableStateOf(4)
    var accent by mutableStateOf(true)
    var clickWhileRecording by mutableStateOf(true)
    var countIn by mutableStateOf(1)
    var punchOn by mutableStateOf(false)
    /**
     * The punch bars only take effect when the out bar is greater than the in bar, as with the
     * defaults 5 to 9.
     */
    var punchInBar by mutableStateOf(5)
    var punchOutBar by mutableStateOf(9)
    var autoLatencyMs by mutableStateOf(0.0)
    var manualLatencyMs by mutableStateOf(0.0)

    // midi
    var midiDevices by mutableStateOf<List<MidiInDevice>>(emptyList())
    var midiDeviceId by mutableStateOf<String?>(null)
    var midiHeld by mutableStateOf<Set<Int>>(emptySet())
    var midiCount by mutableStateOf(0)

    // ayar
    var a4 by mutableStateOf(440.0)

    // ── canlı ölçümler (poll ile yenilenir) ──
    var state by mutableStateOf(RecordEngine.State.IDLE)
    var levels by mutableStateOf(FloatArray(1))
    var holds by mutableStateOf(FloatArray(1))
    var clips by mutableStateOf(BooleanArray(1))
    var reading by mutableStateOf<Tuner.Reading?>(null)
    var position by mutableStateOf(0L)
    var beat by mutableStateOf(-1)
    val takes = mutableStateListOf<Take>()
    var bestId by mutableStateOf<String?>(null)
    var toast by mutableStateOf<MToastMsg?>(null)

    /** Girişten sinyal gelmediğinden şüpheleniliyor mu? */
    var noInput by mutableStateOf(false)

    /** macOS'a özgü ipuçları gösterilsin mi. */
    var macHints = AppDirs.isMac

    /** Çekim ve MIDI notaları için kanca. */
    var onTake: ((Take, List<MidiNote>) -> Unit)? = null

    /** MIDI olayları için kanca. */
    var onMidi: ((MidiEvent) -> Unit)? = null

    private var midiConn: MidiInput.Connection? = null

    /**
     * Only device, channels, selection and sample rate come from the UI; buffer size and bit depth
     * are carried over from the engine's current config. A selection of [2, 0] becomes [0, 2].
     */
    fun config(): RecordConfig = RecordConfig(
        deviceId = deviceId,
        deviceChannels = deviceChannels,
        selected = selected.toList().sorted().ifEmpty { listOf(0) },
        sampleRate = sampleRate,
        bufferFrames = engine.config.bufferFrames,
        bits = engine.config.bits,
    )

    /** UI ayarlarını motora yansıt. */
    fun push() {
        val m = engine.metronome
        m.bpm = bpm
        m.beatsPerBar = beatsPerBar
        m.beatUnit = beatUnit
        m.accent = accent
        engine.countInBars = countIn
        engine.clickWhileRecording = clickWhileRecording
        engine.punchEnabled = punchOn
        // With in and out both at bar 5 the range is null, even though punchEnabled is still set
        // from punchOn.
        engine.punch =
            if (punchOutBar > punchInBar) PunchRange.bars(punchInBar, punchOutBar, m, sampleRate)
            else null
        engine.manualLatencyMs = manualLatencyMs
        engine.autoLatencyMs = autoLatencyMs
        engine.tuner.a4 = a4
        // yapılandırmayı da uygula (cihaz/kanal/örnek hızı değiştiyse)
        if (engine.state == RecordEngine.State.IDLE || engine.state == RecordEngine.State.MONITOR) {
            val c = config()
            // Reconfiguring is skipped when the built config equals the current one, and is never
            // attempted while the engine is in any other state.
            if (c != engine.config) engine.configure(c)
        }
    }

    fun refreshDevices() {
        inputs = AudioInputs.devices()
        midiDevices = MidiInput.devices()
    }

    fun syncTakes() {
        takes.clear()
        takes.addAll(engine.lane.takes)
        bestId = engine.lane.bestId
    }

    fun poll() {
        state = engine.state
        val m = engine.meter
        // Copying gives the state a new array object on each poll, so the UI never holds the
        // arrays the engine keeps writing into.
        levels = m.peak.copyOf()
        holds = m.hold.copyOf()
        clips = m.clip.copyOf()
        reading = engine.tuner.latest
        position = engine.position
        midiHeld = engine.midi.held
        val ni = engine.silence.suspected
        // The toast fires only when suspicion changes from false to true, so it appears once per
        // silent stretch rather than on every poll.
        if (ni && !noInput) {
            toast = MToastMsg(micPermissionText(), busy = false, error = true, holdMs = 9000)
        }
        noInput = ni
    }

    /** Platforma göre doğru "mikrofon izni yok" mesajı. */
    fun micPermissionText(): String = if (macHints)
        mx("Mikrofon izni yok: Sistem Ayarları › Gizlilik ve Güvenlik › Mikrofon › Jointo")
    else
        mx("Mikrofon izni yok: Ayarlar › Gizlilik › Mikrofon")

    /** Donanım taraması sonucu; Mac'te MIDI aygıtı yoksa yeniden başlatma notu eklenir. */
    fun devicesFoundText(): String {
        val base = mxf("%d giriş, %d MIDI aygıtı bulundu", inputs.size, midiDevices.size)
        // The restart note is added only on macOS when no MIDI device was found.
        return if (macHints && midiDevices.isEmpty())
            base + " · " + mx("Yeni aygıt görünmüyorsa Jointo'yu yeniden başlat.")
        else base
    }

    fun connectMidi(dev: MidiInDevice?) {
        // Any previous connection is closed first, so passing null simply disconnects.
        midiConn?.close(); midiConn = null; midiDeviceId = null
        if (dev != null) {
            midiConn = MidiInput.open(dev, engine.midi)
            midiDeviceId = dev.id
        }
    }

    fun dispose() {
        // A failure in stop is swallowed so that the MIDI connection is still closed.
        runCatching { engine.stop() }
        midiConn?.close()
    }
}
