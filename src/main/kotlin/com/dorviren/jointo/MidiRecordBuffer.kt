/*
 * Records incoming MIDI short messages and stamps each with a sample frame taken from a
 * nanosecond-to-frame snapshot set by sync. Each recognized message updates the held notes and the
 * sustain flag and is passed to the listener. It is stored only while armed. One lock guards the
 * mutable state shared by MIDI threads and readers. notes hands a frame-sorted snapshot to pair,
 * which turns note and per-channel pedal events into MidiNote spans.
 */
package com.dorviren.jointo

import javax.sound.midi.MidiMessage
import javax.sound.midi.ShortMessage
import kotlin.math.roundToLong

/**
 * 录制期专用的 MIDI 事件缓冲：每个事件以「模型采样帧」打戳
 * （基于同步快照把纳秒时间映射到帧）。事件来自后台 MIDI 线程，内部带锁。
 * 同时维护「当前按住的音符集合 + 延音踏板」状态。
 */
class MidiRecordBuffer(@Volatile var sampleRate: Double) {
    private val lock = Any()
    private val list = ArrayList<MidiEvent>()

    private var syncNanos = 0L
    private var syncFrame = 0L
    private var synced = false

    /**
     * When false, push still updates the held state and notifies the listener but stores nothing.
     */
    @Volatile var armed = false

    /** 每个被接受的事件的回调 */
    @Volatile var listener: ((MidiEvent) -> Unit)? = null

    // —— 「现在按住」跟踪 ——
    private val heldNow = HashSet<Int>()
    @Volatile var sustainDown = false
        private set

    /** 当前按住的音符号集合 */
    val held: Set<Int> get() = synchronized(lock) { heldNow.toSet() }

    /** 记录纳秒时间快照 ↔ 帧 的映射 → 事件打帧用 */
    fun sync(nanos: Long, frame: Long) { synchronized(lock) {
        syncNanos = nanos; syncFrame = frame; synced = true
    } }

    fun frameAt(nanos: Long): Long = synchronized(lock) {
        // The result is offset from the snapshot: for example, 10 ms later at 48000 Hz adds 480
        // frames, and times before the snapshot give negative offsets.
        syncFrame + ((nanos - syncNanos) * sampleRate / 1_000_000_000.0).roundToLong()
    }

    /** 原始短消息字节 + 接收纳秒 → 录制中则缓冲事件 + 更新按住状态 */
    fun push(status: Int, d1: Int, d2: Int, nanos: Long) {
        val cmd = status and 0xF0; val ch = status and 0xF
        val kind = when {
            cmd == 0x90 && d2 > 0 -> MidiEvent.Kind.NOTE_ON
            // A note-on with velocity zero counts as a note-off, following MIDI convention.
            cmd == 0x80 || (cmd == 0x90 && d2 == 0) -> MidiEvent.Kind.NOTE_OFF
            cmd == 0xB0 && d1 == 64 -> MidiEvent.Kind.SUSTAIN
            cmd == 0xB0 -> MidiEvent.Kind.CONTROL
            cmd == 0xE0 -> MidiEvent.Kind.PITCH_BEND
            else -> return   // 其余丢弃
        }
        val ev = synchronized(lock) {
            // Before any sync call, every event is stamped with frame 0.
            val e = MidiEvent(kind, ch, d1, d2,
                if (synced) syncFrame + ((nanos - syncNanos) * sampleRate / 1_000_000_000.0).roundToLong() else 0L)
            when (kind) {
                MidiEvent.Kind.NOTE_ON -> heldNow.add(d1)
                MidiEvent.Kind.NOTE_OFF -> heldNow.remove(d1)
                MidiEvent.Kind.SUSTAIN -> sustainDown = d2 >= 64
                else -> {}
            }
            if (armed) list.add(e)
            e
        }
        // The listener is called outside the lock, so its work does not hold the lock.
        listener?.invoke(ev)
    }

    fun push(msg: MidiMessage, nanos: Long) {
        if (msg is ShortMessage) push(msg.status, msg.data1, msg.data2, nanos)
    }

    /** 当前已缓冲的事件快照（按模型采样帧升序） */
    fun events(): List<MidiEvent> = synchronized(lock) { list.sortedBy { it.frame } }

    /** 清空缓冲 */
    fun clear() { synchronized(lock) { list.clear() } }

    /** 把事件流配对成 MidiNote（尊重延音踏板）。
     *  endFrame：末端为止；Long.MIN_VALUE = 用事件流末尾。 */
    fun notes(endFrame: Long = Long.MIN_VALUE): List<MidiNote> = pair(events(), endFrame)

    companion object {
        /** 将按采样帧升序的 MIDI 事件流配对成 [MidiNote]，并严格遵守延音踏板。
         *
         *  语义：
         *   • note-on 开启一个 (channel, note)；再次 note-on 同键 → 先关闭前者（重击重触）。
         *   • note-off：若该音符所属通道的踏板**仍按下**，改打 released 标记（保留按住的声音）；
         *     否则立刻关闭。
         *   • 踏板从按下放开时 → 该通道所有 released 音符在踏板放开帧才关闭。
         *   • 事件用尽 → 未关闭音符在 [endFrame]（Long.MIN_VALUE 则末事件帧）统统收尾；结果按 (startFrame, note) 排序。 */
        fun pair(events: List<MidiEvent>, endFrame: Long = Long.MIN_VALUE): List<MidiNote> {
            // released marks a note whose note-off arrived while its channel's pedal was down.
            data class Open(val vel: Int, val start: Long, var released: Boolean = false)
            val open = HashMap<Pair<Int, Int>, Open>()
            val out = ArrayList<MidiNote>()
            val sustain = BooleanArray(16)
            // A note never ends before start+1, so a retrigger at its own start frame still yields
            // one frame.
            fun closeNote(key: Pair<Int, Int>, o: Open, at: Long) {
                out.add(MidiNote(note = key.second, velocity = o.vel, channel = key.first,
                                 startFrame = o.start, endFrame = maxOf(at, o.start + 1)))
            }
            for (e in events) {
                val key = e.channel to e.data1
                when (e.kind) {
                    MidiEvent.Kind.NOTE_ON -> {
                        open.remove(key)?.let { closeNote(key, it, e.frame) }   // 重触：收掉前一次
                        open[key] = Open(e.data2, e.frame)
                    }
                    MidiEvent.Kind.NOTE_OFF -> {
                        // A note-off with no matching open note is ignored.
                        val o = open[key] ?: continue
                        if (sustain[e.channel]) o.released = true               // 踏板下 → 脱手不收
                        else { open.remove(key); closeNote(key, o, e.frame) }
                    }
                    MidiEvent.Kind.SUSTAIN -> {
                        val down = e.data2 >= 64
                        if (sustain[e.channel] && !down) {                       // 放开 → 收掉脱手音
                            // filter builds a separate map, so removing from open inside the loop
                            // does not alter the map being iterated.
                            val rel = open.filter { it.key.first == e.channel && it.value.released }
                            for ((k, o) in rel) { open.remove(k); closeNote(k, o, e.frame) }
                        }
                        sustain[e.channel] = down
                    }
                    else -> {}
                }
            }
            // With no end given, open notes close at the latest event frame, or at 0 for an empty
            // list.
            val last = if (endFrame == Long.MIN_VALUE) events.maxOfOrNull { it.frame } ?: 0L else endFrame
            for ((k, o) in open) closeNote(k, o, last)
            // out is in closing order, so it is re-sorted by start frame and then by note.
            return out.sortedWith(compareBy({ it.startFrame }, { it.note }))
        }
    }
}
