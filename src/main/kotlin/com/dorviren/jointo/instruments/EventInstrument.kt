package com.dorviren.jointo.instruments

/**
 * Olay tabanlı enstrümanlar için ortak altyapı: zamanlı NoteOn/Off kuyruğu,
 * alt-parça (sub-block) hassasiyetinde olay uygulama ve oynatıcı-saati takibi.
 * Yalnızca ses üretim çekirdeği (seslere dağıt / sese işle / hepsini bırak) alt sınıfa aittir.
 */
abstract class EventInstrument : Instrument {
    /**
     * The queue is a fixed-size ring of parallel arrays, so pushing an event never allocates. Slot
     * `head` always holds the earliest pending event.
     */
    private val cap = 4096
    private val evKind = IntArray(cap)   // 1 on, 2 off, 3 allOff, 4 sert allOff
    private val evPitch = IntArray(cap)
    private val evVel = FloatArray(cap)
    private val evAt = LongArray(cap)
    private var head = 0
    private var count = 0               // dairesel kuyruk; doluyken yeni olay atılır
    private val lock = Any()
    @Volatile private var playhead = 0L

    final override val position: Long get() = playhead

    final override fun noteOn(pitch: Int, vel: Float, atSample: Long) = push(1, pitch, vel, atSample)
    final override fun noteOff(pitch: Int, atSample: Long) = push(2, pitch, 0f, atSample)
    final override fun allNotesOff(atSample: Long, hard: Boolean) = push(if (hard) 4 else 3, 0, 0f, atSample)

    private fun push(kind: Int, pitch: Int, vel: Float, at: Long) {
        synchronized(lock) {
            // When the queue is full, the new event is dropped silently.
            if (count == cap) return
            // Sıralı (at bakımından monoton artan) dairesel kuyruk — eklemede kuyruk
            // arkasından geriye, aynı örnekte önce gelen önce işlenecek şekilde kaydır.
            var i = count
            // This is an insertion shift. Only strictly later events move back, so events with the
            // same timestamp keep their arrival order.
            while (i > 0 && evAt[(head + i - 1) % cap] > at) {
                val from = (head + i - 1) % cap; val to = (head + i) % cap
                evKind[to] = evKind[from]; evPitch[to] = evPitch[from]
                evVel[to] = evVel[from]; evAt[to] = evAt[from]; i--
            }
            val s = (head + i) % cap
            // Pitch is clamped to 0..127 and velocity to 0..1 here, so render never sees
            // out-of-range values.
            evKind[s] = kind; evPitch[s] = pitch.coerceIn(0, 127)
            evVel[s] = vel.coerceIn(0f, 1f); evAt[s] = at
            count++
        }
    }

    final override fun render(out: FloatArray, frames: Int, sampleRate: Int) {
        var done = 0
        while (done < frames) {
            // `playhead` only advances after the whole block, so `now` is the absolute sample at
            // offset `done` in this block.
            val now = playhead + done
            // Bu alt-parçanın başındaki (mutlak zamanı gelmiş) tüm olayları uygula.
            while (true) {
                var kind = 0; var pitch = 0; var vel = 0f
                synchronized(lock) {
                    if (count > 0 && evAt[head] <= now) {
                        kind = evKind[head]; pitch = evPitch[head]; vel = evVel[head]
                        head = (head + 1) % cap; count--
                    }
                }
                if (kind == 0) break
                when (kind) {
                    // A noteOn with velocity 0 is treated as a noteOff.
                    1 -> if (vel > 0f) startNote(pitch, vel, sampleRate) else stopNote(pitch, sampleRate)
                    2 -> stopNote(pitch, sampleRate)
                    3 -> stopAll(false)
                    4 -> stopAll(true)
                }
            }
            // Sonraki olayın zamanına (ya da parça sonuna) kadar işle; en az bir örnek ilerle.
            var next = frames
            synchronized(lock) {
                if (count > 0) {
                    // This splits the block at the next event. Example: playhead 1000, frames 256,
                    // next event at 1100 gives next = 100. Forcing at least done + 1 guarantees
                    // progress, so the loop always ends.
                    next = minOf(frames.toLong(), evAt[head] - playhead).toInt().coerceAtLeast(done + 1)
                }
            }
            val cnt = next - done
            renderChunk(out, done, cnt, sampleRate)
            done += cnt
        }
        playhead += frames
    }

    final override fun reset() {
        // The queue is cleared before voices are stopped, so no pending event can restart a note
        // after reset.
        synchronized(lock) { head = 0; count = 0 }
        stopAll(true)
        playhead = 0
        onReset()
    }

    /** Alt sınıfın ek durumunu sıfırlaması için kanca. */
    protected open fun onReset() {}

    protected abstract fun startNote(pitch: Int, vel: Float, sampleRate: Int)
    protected abstract fun stopNote(pitch: Int, sampleRate: Int)
    protected abstract fun stopAll(hard: Boolean)
    protected abstract fun renderChunk(out: FloatArray, offset: Int, n: Int, sampleRate: Int)
}
