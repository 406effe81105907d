/*
 * Decodes audio sources into 16-bit PCM, then plays, imports, measures and mixes that PCM, and
 * lists microphone inputs. A source is either a "res:" name resolved to a bundled WAV resource or
 * a file path. Decoding picks a route by extension: MP4-family files go through JCodec's AAC
 * decoder, WAV through a built-in chunk parser, and everything else through Java Sound conversion
 * to signed 16-bit little-endian. The resulting Pcm objects feed the looping Clip player, the
 * waveform envelope, and mixSegments, which resamples each source linearly into a stereo 44100 Hz
 * float buffer and scales the result to fit 16 bits. decodeChunks offers the same routes in
 * streaming form and hands short chunks to a sink instead of building one array. Most entry points
 * wrap their work in runCatching and report failure as null, false or an empty list.
 */
package com.dorviren.jointo

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.DataLine
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine
import kotlin.math.max
import kotlin.math.sqrt

/** オーディオの読み込み・デコード・ミックス */
object Audio {
    /** 音楽の表示名（MusicTrack のラベル→保存名→ファイル名→なし） */
    fun label(p: Project): String? =
        MusicTrack.of(p.music)?.label ?: p.musicName ?: p.music?.let { File(it).nameWithoutExtension }

    /** JCodec で AAC デコードする MP4 系の拡張子 */
    val MP4_FAMILY = setOf("m4a", "mp4", "aac", "mov", "m4v")

    /**
     * Bundled names map to /sfx/<name>.wav or /music/<name>.wav on the classpath. Any other string
     * is treated as a file path and yields null unless it is a regular file.
     */
    private fun open(src: String): InputStream? = when {
        // This check must come before the general "res:" branch, because both prefixes match
        // "res:sfx_" names.
        src.startsWith("res:sfx_") ->
            Audio::class.java.getResourceAsStream("/sfx/${src.removePrefix("res:")}.wav")
        src.startsWith("res:") ->
            Audio::class.java.getResourceAsStream("/music/${src.removePrefix("res:")}.wav")
        else -> File(src).takeIf { it.isFile }?.let { FileInputStream(it) }
    }

    /** デコードの上限秒数（10分）。超過分はデコードしない */
    const val MAX_SEC = 600f

    /** 1音源をループ再生するプレイヤー */
    fun player(src: String): AudioPlayer? =
        decode(src, maxSec = MAX_SEC)?.let { player(it) }

    /**
     * The shorts are written as little-endian bytes to match the signed 16-bit format declared
     * here. The duration passed on is in milliseconds, e.g. 88200 stereo shorts at 44100 Hz give 1
     * s, so 1000. Failing to obtain or open a line yields null.
     */
    fun player(pcm: Pcm): AudioPlayer? = runCatching {
        val fmt = AudioFormat(pcm.rate.toFloat(), 16, pcm.ch, true, false)
        val bytes = ByteArray(pcm.data.size * 2)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm.data)
        val clip = AudioSystem.getLine(DataLine.Info(Clip::class.java, fmt)) as Clip
        clip.open(fmt, bytes, 0, bytes.size)
        AudioPlayer(clip, (pcm.seconds * 1000).toInt()).apply { isLooping = true }
    }.getOrNull()

    /** 取り込み: 一度デコードして形式を検証→audio へコピー（(絶対パス, 表示名) を返す） */
    fun import(file: File, id: String): Pair<String, String>? {
        // Decoding only the first second checks that the file is readable audio without decoding
        // all of it. The return inside the block leaves import directly with the pair or null.
        // Exceptions, for example from copyTo, end up in ok instead.
        val ok = runCatching {
            return decode(file.absolutePath, maxSec = 1f)?.let {
                val dir = File(AppDirs.files, "audio").apply { mkdirs() }
                // For example, id "a1" and "Song.MP3" give "a1-<millis>.mp3". The extension is
                // lowercased and cut to five characters.
                val dest = File(dir, "$id-${System.currentTimeMillis()}.${file.extension.lowercase().take(5)}")
                file.copyTo(dest, overwrite = true)
                dest.absolutePath to file.nameWithoutExtension
            }
        }
        // This line is only reached when the block threw, so it yields null.
        return ok.getOrNull()
    }

    // ───── デコード ─────

    /** 音源を PCM に。デコード不可なら null。maxSec 超は打ち切り */
    fun decode(src: String, maxSec: Float = MAX_SEC): Pcm? = runCatching {
        // mp4系は JCodec で AAC デコード
        if (src.startsWith("res:") || File(src).extension.lowercase() !in MP4_FAMILY) { /* 通常経路へ */ }
        else return decodeAac(File(src), maxSec)
        // wav は自前の最小パーサ（LIST 等の付加チャンクは読み飛ばし、拡張形式の PCM も受理）
        if (src.startsWith("res:") || File(src).extension.lowercase() == "wav") {
            // If readWav rejects the bytes (for example 24-bit or non-PCM data), control falls
            // through to the Java Sound route below, which opens the source again.
            open(src)?.use { it.readBytes() }?.let { b -> readWav(b, maxSec)?.let { return@runCatching it } }
        }
        val raw = open(src) ?: return null
        // AudioSystem.getAudioInputStream on a raw stream needs mark/reset support, which
        // BufferedInputStream provides.
        val input = if (raw is BufferedInputStream) raw else BufferedInputStream(raw)
        input.use {
            val src0 = AudioSystem.getAudioInputStream(it)
            val srcFmt = src0.format
            // The target keeps the source rate and channel count but forces signed 16-bit
            // little-endian, so one frame is channels × 2 bytes.
            val target = AudioFormat(
                AudioFormat.Encoding.PCM_SIGNED,
                srcFmt.sampleRate, 16, srcFmt.channels,
                srcFmt.channels * 2, srcFmt.sampleRate, false,
            )
            val ais = if (srcFmt.matches(target)) src0 else AudioSystem.getAudioInputStream(target, src0)
            // For example, 600 s at 44100 Hz stereo gives 26,460,000 frames × 4 = 105,840,000
            // bytes.
            val limit = (maxSec * target.sampleRate).toLong() * target.frameSize  // 上限 bytes
            val out = ByteArrayOutputStream()
            val buf = ByteArray(1 shl 16)
            var total = 0L
            // The limit is checked before each read, so the final buffer may carry total past it.
            while (total < limit) {
                val n = ais.read(buf); if (n < 0) break
                out.write(buf, 0, n); total += n
            }
            // Truncation is reported only when the limit was reached and one more read still
            // returns data.
            val truncated = total >= limit && ais.read(buf) > 0
            ais.close()
            val bytes = out.toByteArray()
            // Fewer than 4 bytes, meaning under two samples, counts as undecodable.
            if (bytes.size < 4) return null
            // An odd trailing byte is dropped by the integer division.
            val sh = ShortArray(bytes.size / 2)
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sh)
            Pcm(sh, target.sampleRate.toInt(), target.channels).also { p -> p.truncated = truncated }
        }
    }.getOrNull()

    /** 16bit PCM wav の最小パーサ。data チャンクを maxSec 分まで読む */
    private fun readWav(b: ByteArray, maxSec: Float): Pcm? {
        // Anything shorter than a 44-byte canonical header, or lacking the RIFF/WAVE markers, is
        // rejected.
        if (b.size < 44 || String(b, 0, 4, Charsets.US_ASCII) != "RIFF" || String(b, 8, 4, Charsets.US_ASCII) != "WAVE") return null
        // Chunks start right after the 12-byte RIFF header.
        var p = 12
        var ch = 0; var rate = 0; var bits = 0; var pcm = false
        val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        // Each chunk has an 8-byte id/length header. A fmt chunk fills the format fields, a data
        // chunk returns samples, and other chunks are stepped over. A negative length is treated
        // as 0.
        while (p + 8 <= b.size) {
            val id = String(b, p, 4, Charsets.US_ASCII); val len = bb.getInt(p + 4).coerceAtLeast(0); val body = p + 8
            when {
                id == "fmt " && body + 16 <= b.size -> {
                    val tag = bb.getShort(body).toInt() and 0xffff
                    // These follow the standard fmt layout: tag at 0, channel count at 2, sample
                    // rate at 4, bits per sample at 14.
                    ch = bb.getShort(body + 2).toInt(); rate = bb.getInt(body + 4); bits = bb.getShort(body + 14).toInt()
                    // 拡張形式(0xFFFE)はサブフォーマットが PCM の場合のみ受理
                    pcm = tag == 1 || (tag == 0xfffe && len >= 26 && body + 26 <= b.size &&
                        bb.getShort(body + 24).toInt() == 1)
                }
                // A data chunk that comes before any fmt chunk still has pcm false and returns
                // null.
                id == "data" -> {
                    // 16bit PCM 以外は扱わない
                    if (!pcm || bits != 16 || ch !in 1..8 || rate <= 0) return null
                    // This is the sample count bounded by both the declared length and the bytes
                    // actually present, rounded down to whole frames. For example, len 10 in
                    // stereo gives 5 samples, then 4.
                    val availRaw = minOf(len, b.size - body) / 2 / ch * ch
                    // Despite its name, this counts samples (frames × channels). For example,
                    // maxSec 1 at 48000 Hz stereo gives 96000.
                    val maxFrames = (maxSec * rate).toLong() * ch
                    val avail = minOf(availRaw.toLong(), maxFrames).toInt()
                    if (avail < 2) return null
                    val sh = ShortArray(avail)
                    ByteBuffer.wrap(b, body, avail * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sh)
                    // The result is marked truncated when the file holds more samples than the
                    // cap.
                    return Pcm(sh, rate, ch).also { r -> r.truncated = availRaw > maxFrames }
                }
            }
            // チャンクは偶数バイト境界に揃う
            p = body + len + (len and 1)
        }
        // This is reached when no data chunk is found before the bytes run out.
        return null
    }

    /** m4a/mp4/aac → PCM（JCodec）。音声トラックが無ければ null */
    private fun decodeAac(f: File, maxSec: Float): Pcm? {
        // The channel is opened before the try block so that the finally block always closes it,
        // even when no audio track exists.
        val ch = org.jcodec.common.io.NIOUtils.readableChannel(f)
        try {
            // Only the first audio track is decoded.
            val tr = org.jcodec.containers.mp4.demuxer.MP4Demuxer.createMP4Demuxer(ch).audioTracks.firstOrNull() ?: return null
            val dec = org.jcodec.codecs.aac.AACDecoder(tr.meta.codecPrivate)
            val out = ByteArrayOutputStream()
            var rate = 0; var chs = 0; var truncated = false
            // This 64 KiB output buffer is reused for every frame and cleared before each decode.
            val dst = java.nio.ByteBuffer.allocate(65536)
            while (true) {
                val pk = tr.nextFrame() ?: break
                dst.clear()
                // A frame that throws during decoding is skipped rather than ending the decode.
                val ab = runCatching { dec.decodeFrame(pk.data, dst) }.getOrNull() ?: continue
                // Rate and channel count come from the most recent decoded frame. The final Pcm
                // uses the last values seen.
                rate = ab.format.sampleRate; chs = ab.format.channels
                val d = ab.data
                // The bytes are copied out of the decoder's buffer before the next clear
                // overwrites it. The swap loop below stops before a lone trailing byte.
                val bytes = ByteArray(d.remaining()).also { d.get(it) }
                // ビッグエンディアンならリトルエンディアンに並べ替える
                if (ab.format.isBigEndian) { var i = 0; while (i < bytes.size - 1) { val t = bytes[i]; bytes[i] = bytes[i + 1]; bytes[i + 1] = t; i += 2 } }
                out.write(bytes)
                // The cap is in bytes, e.g. 600 s × 44100 Hz × 2 channels × 2 = 105,840,000.
                // truncated is set as soon as the cap is reached, without checking for further
                // frames.
                if (rate > 0 && out.size() >= maxSec * rate * chs * 2) { truncated = true; break }
            }
            val all = out.toByteArray()
            // Returns null when nothing was decoded or no valid format was ever seen.
            if (all.size < 4 || rate <= 0 || chs <= 0) return null
            val sh = ShortArray(all.size / 2)
            java.nio.ByteBuffer.wrap(all).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sh)
            return Pcm(sh, rate, chs).also { p -> p.truncated = truncated }
        } finally {
            org.jcodec.common.io.NIOUtils.closeQuietly(ch)
        }
    }

    /**
     * ファイルを順にデコードし、PCM のチャンクを sink(samples, count, rate, channels) に渡す。
     * maxSec を超えて続きがあれば true、最後まで読めば false、何も渡せなければ null
     */
    fun decodeChunks(file: File, maxSec: Float, sink: (ShortArray, Int, Int, Int) -> Unit): Boolean? =
        runCatching {
            // The route is chosen by extension alone.
            val ext = file.extension.lowercase()
            // wav は自前パーサで読めなければ通常経路へ
            if (ext == "wav") wavStream(file, maxSec, sink)?.let { return it }
            if (ext in MP4_FAMILY) {
                val ch = org.jcodec.common.io.NIOUtils.readableChannel(file)
                try {
                    val tr = org.jcodec.containers.mp4.demuxer.MP4Demuxer.createMP4Demuxer(ch)
                        .audioTracks.firstOrNull() ?: return null
                    val dec = org.jcodec.codecs.aac.AACDecoder(tr.meta.codecPrivate)
                    val dst = java.nio.ByteBuffer.allocate(65536)
                    var total = 0L; var any = false
                    while (true) {
                        val pk = tr.nextFrame() ?: break
                        dst.clear()
                        val ab = runCatching { dec.decodeFrame(pk.data, dst) }.getOrNull() ?: continue
                        // n counts 16-bit samples in this frame, not frames.
                        val d = ab.data; val n = d.remaining() / 2
                        // Empty frames and frames reporting an invalid format are skipped.
                        if (n <= 0 || ab.format.sampleRate <= 0 || ab.format.channels <= 0) continue
                        val sh = ShortArray(n)
                        // The decoder's byte order is honoured through the buffer's order instead
                        // of swapping bytes by hand.
                        d.order(
                            if (ab.format.isBigEndian) java.nio.ByteOrder.BIG_ENDIAN else java.nio.ByteOrder.LITTLE_ENDIAN
                        ).asShortBuffer().get(sh)
                        // The limit is in samples and is recomputed from each frame's own format.
                        val limit = (maxSec * ab.format.sampleRate).toLong() * ab.format.channels
                        // For example, limit 1000, total 900 and n 2048 give take 100. Once the
                        // limit is passed, take is zero or negative.
                        val take = minOf(n.toLong(), limit - total).toInt()
                        if (take > 0) { sink(sh, take, ab.format.sampleRate, ab.format.channels); any = true }
                        total += n
                        // After the cap is hit, the result is whether another packet exists, or
                        // null if the sink never received anything.
                        if (total >= limit) return if (any) tr.nextFrame() != null else null
                    }
                    // This is reached when packets run out before the cap.
                    if (any) false else null
                } finally {
                    org.jcodec.common.io.NIOUtils.closeQuietly(ch)
                }
            } else {
                // buffered() already yields a BufferedInputStream, giving getAudioInputStream the
                // mark/reset support it needs.
                val raw = file.inputStream().buffered()
                val input = if (raw is BufferedInputStream) raw else BufferedInputStream(raw)
                input.use {
                    val src0 = AudioSystem.getAudioInputStream(it)
                    val srcFmt = src0.format
                    val target = AudioFormat(
                        AudioFormat.Encoding.PCM_SIGNED,
                        srcFmt.sampleRate, 16, srcFmt.channels,
                        srcFmt.channels * 2, srcFmt.sampleRate, false,
                    )
                    val ais = if (srcFmt.matches(target)) src0
                    else AudioSystem.getAudioInputStream(target, src0)
                    val rate = target.sampleRate.toInt(); val ch = target.channels
                    // The limit is in samples (frames × channels).
                    val limit = (maxSec * rate).toLong() * ch
                    val buf = ByteArray(1 shl 16)
                    val sh = ShortArray(buf.size / 2)
                    // carry holds an odd trailing byte from the previous read as 0..255, or -1
                    // when there is none.
                    var total = 0L; var any = false; var carry = -1
                    ais.use {
                        while (true) {
                            // 前回の奇数バイトの余りを先頭に戻す
                            val start = if (carry >= 0) { buf[0] = carry.toByte(); 1 } else 0
                            // Reading starts after any carried byte placed at buf[0].
                            val n = ais.read(buf, start, buf.size - start); if (n < 0) break
                            val bytes = start + n; carry = -1
                            // An odd byte count leaves one byte for the next pass, keeping samples
                            // aligned. For example, 7 bytes give 3 samples and 1 carried byte.
                            val bytesKept = if (bytes % 2 == 1) { carry = buf[bytes - 1].toInt() and 0xff; bytes - 1 } else bytes
                            val cnt = bytesKept / 2
                            ByteBuffer.wrap(buf, 0, bytesKept).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sh, 0, cnt)
                            val take = minOf(cnt.toLong(), limit - total).toInt()
                            // sh is reused on every pass, so the sink must copy whatever it keeps
                            // before returning.
                            if (take > 0) { sink(sh, take, rate, ch); any = true }
                            total += cnt
                            // Once the cap is reached, one further read decides between true and
                            // false.
                            if (total >= limit) return if (any) ais.read(buf) > 0 else null
                        }
                    }
                    if (any) false else null
                }
            }
        }.getOrNull()

    /** 16bit PCM の wav をストリーミングで読み、チャンクを sink に渡す */
    private fun wavStream(
        file: File,
        maxSec: Float,
        sink: (ShortArray, Int, Int, Int) -> Unit,
    ): Boolean? {
        // The file is streamed chunk by chunk instead of being read whole.
        val raw = file.inputStream()
        val inp = java.io.DataInputStream(BufferedInputStream(raw, 1 shl 16))
        inp.use {
            // A file shorter than 12 bytes makes readFully throw EOFException. decodeChunks's
            // runCatching turns that into a null result.
            val hdr = ByteArray(12); inp.readFully(hdr)
            if (String(hdr, 0, 4, Charsets.US_ASCII) != "RIFF" || String(hdr, 8, 4, Charsets.US_ASCII) != "WAVE") return null
            var ch = 0; var rate = 0; var bits = 0; var pcm = false
            val ck = ByteArray(8)
            // The loop ends at end of file or at a short chunk header.
            while (inp.read(ck) == 8) {
                val id = String(ck, 0, 4, Charsets.US_ASCII)
                // The chunk length is read as an unsigned 32-bit value.
                val len = ByteBuffer.wrap(ck, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xffffffffL
                when {
                    id == "fmt " -> {
                        // The whole fmt body is read. A body shorter than 16 bytes makes the
                        // fixed-offset reads throw, so decodeChunks returns null.
                        val f = ByteArray(len.toInt()); inp.readFully(f)
                        val fb = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN)
                        val tag = fb.getShort(0).toInt() and 0xffff
                        ch = fb.getShort(2).toInt(); rate = fb.getInt(4); bits = fb.getShort(14).toInt()
                        // 拡張形式(0xFFFE)はサブフォーマットが PCM の場合のみ受理
                        pcm = tag == 1 || (tag == 0xfffe && len >= 26 && fb.getShort(24).toInt() == 1)
                        // Chunks with an odd length are followed by one pad byte.
                        if (len % 2 == 1L) inp.skipBytes(1)
                    }
                    id == "data" -> {
                        if (!pcm || bits != 16 || ch !in 1..8 || rate <= 0) return null
                        val limit = (maxSec * rate).toLong() * ch
                        // avail is the number of samples the chunk declares. sh holds 32768 shorts
                        // and is reused for every pass.
                        val avail = len / 2; val buf = ByteArray(1 shl 16); val sh = ShortArray(buf.size / 2)
                        var total = 0L
                        while (total < minOf(avail, limit)) {
                            // want never exceeds the space in sh or the samples still allowed.
                            val want = minOf(minOf(avail, limit) - total, sh.size.toLong()).toInt()
                            // read may return fewer bytes than asked; each pass handles whatever
                            // arrived.
                            val r = inp.read(buf, 0, want * 2); if (r <= 0) break
                            val cnt = r / 2
                            ByteBuffer.wrap(buf, 0, cnt * 2).order(ByteOrder.LITTLE_ENDIAN)
                                .asShortBuffer().get(sh, 0, cnt)
                            // sh is overwritten on the next pass, so the sink must copy the
                            // samples.
                            sink(sh, cnt, rate, ch); total += cnt
                        }
                        // Returns true when the chunk declares more samples than the cap, e.g.
                        // 1200 s of data with maxSec 600.
                        return if (total == 0L) null else avail > limit
                    }
                    else -> { // その他のチャンクは読み飛ばす（skip は途中で止まりうるのでループ）
                        // Skips the padded length. skip may stop short, so it loops, and a
                        // non-positive step gives up with null.
                        var s = len + (len and 1)
                        while (s > 0) { val k = inp.skip(s); if (k <= 0) return null; s -= k }
                    }
                }
            }
        }
        // Reached when the stream ends without a data chunk.
        return null
    }

    // ───── 入力デバイス ─────

    fun inputs(): List<Mixer.Info> = runCatching {
        // Keeps only mixers that offer a TargetDataLine, meaning a capture line. A mixer that
        // throws while being queried is left out.
        AudioSystem.getMixerInfo().filter { mi ->
            runCatching {
                AudioSystem.getMixer(mi).targetLineInfo.any { TargetDataLine::class.java.isAssignableFrom(it.lineClass) }
            }.getOrDefault(false)
        }
    }.getOrDefault(emptyList())

    /**
     * Requires an exact name match against the current device list.
     */
    fun inputNamed(name: String?): Mixer.Info? =
        if (name.isNullOrBlank()) null else inputs().firstOrNull { it.name == name }

    /**
     * Yields null when nothing is saved or the saved device is no longer present.
     */
    fun preferredInput(): Mixer.Info? =
        inputNamed(Prefs.of("jointo").getString("voice.mic", null))

    /** OS設定のマイク権限ページを開く（mac / Windows） */
    fun openMicSettings() {
        // Starts the platform's settings page through ProcessBuilder. Other platforms do nothing,
        // and launch failures are ignored.
        runCatching {
            when {
                AppDirs.isMac -> ProcessBuilder("open", "x-apple.systempreferences:com.apple.preference.security?Privacy_Microphone").start()
                AppDirs.isWindows -> ProcessBuilder("cmd", "/c", "start", "", "ms-settings:privacy-microphone").start()
                else -> null
            }
        }
    }

    /** 音源の長さが MAX_SEC を超えるか（判定できなければ false） */
    fun exceedsMax(file: File): Boolean = runCatching {
        // For MP4-family files the length comes from the first audio track's totalDuration, or 0
        // when there is no such track.
        val sec = if (file.extension.lowercase() in MP4_FAMILY) {
            val ch = org.jcodec.common.io.NIOUtils.readableChannel(file)
            try {
                org.jcodec.containers.mp4.demuxer.MP4Demuxer.createMP4Demuxer(ch)
                    .audioTracks.firstOrNull()?.meta?.totalDuration ?: 0.0
            } finally {
                org.jcodec.common.io.NIOUtils.closeQuietly(ch)
            }
        } else {
            javax.sound.sampled.AudioSystem.getAudioInputStream(file).use {
                // An unknown frame length gives 0, so the file is not reported as too long.
                if (it.frameLength > 0) it.frameLength.toDouble() / it.format.frameRate else 0.0
            }
        }
        sec > MAX_SEC
    }.getOrDefault(false)

    // ───── 波形エンベロープ ─────

    /** 1/30秒ごとの RMS → ピークで0〜1正規化 → noise gate → 平滑化 */
    fun envelope(p: Pcm): FloatArray {
        // The window is in frames; with ENV_HZ of 30 at 44100 Hz it is 1470.
        val win = (p.rate / AudioClip.ENV_HZ).toInt().coerceAtLeast(1)
        val frames = p.data.size / p.ch
        // This is ceiling division, so the last window may be partial.
        val n = (frames + win - 1) / win
        val env = FloatArray(n)
        // Starting at a tiny peak avoids division by zero, and silence stays all zeros.
        var peak = 1e-6f
        for (k in 0 until n) {
            var sum = 0.0
            val a = k * win; val b = minOf(frames, a + win)
            for (f in a until b) {
                val v = p.data[f * p.ch] / 32768.0  // 先頭チャンネルのみ
                sum += v * v
            }
            // max(1, …) guards against an empty window.
            val rms = sqrt(sum / max(1, b - a)).toFloat()
            env[k] = rms
            if (rms > peak) peak = rms
        }
        for (k in env.indices) {
            val v = env[k] / peak
            // Values below 0.12 of the peak become 0; the rest are stretched linearly so 0.12 maps
            // to 0 and 1 to 1. For example, 0.56 gives 0.5.
            env[k] = if (v < 0.12f) 0f else ((v - 0.12f) / 0.88f).coerceIn(0f, 1f)  // noise gate
        }
        val sm = env.copyOf()  // 軽いスムージング
        // This is a 1-2-1 weighted average that reads from the unsmoothed copy. The first and last
        // values stay unchanged.
        for (k in 1 until env.size - 1) sm[k] = (env[k - 1] + env[k] * 2 + env[k + 1]) / 4f
        return sm
    }

    // ───── ミックスダウン ─────

    private fun addInto(out: FloatArray, p: Pcm, offsetFrames: Int, gain: Float, loop: Boolean, endFrame: Int = Int.MAX_VALUE) {
        // out holds interleaved stereo, so frames = size / 2, further capped by endFrame.
        val outFrames = minOf(out.size / 2, endFrame)
        // ratio is source frames per output frame, e.g. a 22050 Hz source gives 0.5.
        val ratio = p.rate.toDouble() / MIX_RATE
        val srcFrames = p.data.size / p.ch
        if (srcFrames == 0) return
        // A negative offset starts at output frame 0, skipping the source's head.
        var f = max(0, offsetFrames)
        while (f < outFrames) {
            // For example, offset 100, f 300 and ratio 0.5 give source position 100.
            var pos = (f - offsetFrames) * ratio
            if (pos >= srcFrames) {
                if (!loop) break
                // A looping source wraps modulo its length; a non-looping one stops at its end.
                pos %= srcFrames
            }
            // Linear interpolation between neighbouring source frames, with i1 clamped to the last
            // frame.
            val i0 = pos.toInt(); val i1 = minOf(srcFrames - 1, i0 + 1); val t = (pos - i0).toFloat()
            val l = p.data[i0 * p.ch] + (p.data[i1 * p.ch] - p.data[i0 * p.ch]) * t
            // The right channel uses the last channel. Mono is therefore copied to both sides, and
            // with more than two channels only the first and last are used.
            val r = p.data[i0 * p.ch + (p.ch - 1)] + (p.data[i1 * p.ch + (p.ch - 1)] - p.data[i0 * p.ch + (p.ch - 1)]) * t
            // Contributions are summed; mixSegments scales the total afterwards.
            out[f * 2] += l * gain; out[f * 2 + 1] += r * gain
            f++
        }
    }

    /** 1プロジェクト全体をミックスする */
    fun mix(p: Project, durationUs: Long): Pcm? = mixSegments(listOf(Segment(p, 0f, durationUs / 1e6f)), durationUs)

    /**
     * Start and length are in seconds on the mix timeline.
     */
    class Segment(val project: Project, val start: Float, val length: Float)

    /** 複数セグメントのミックスダウン。同一ソースのデコードは1回だけ */
    fun mixSegments(segs: List<Segment>, durationUs: Long): Pcm? {
        val sec = durationUs / 1e6f
        // There is always at least one frame, even for zero duration.
        val frames = (sec * MIX_RATE).toInt().coerceAtLeast(1)
        val mix = FloatArray(frames * 2)
        var any = false
        // Successful decodes are reused across segments and clips that share a source string.
        val cache = HashMap<String, Pcm?>()
        fun pcmOf(src: String) = cache.getOrPut(src) { decode(src) }
        for (sg in segs) {
            val p = sg.project
            // The segment's frame range, e.g. start 2 s and length 3 s give 88200..220500.
            val a = (sg.start * MIX_RATE).toInt(); val e = ((sg.start + sg.length) * MIX_RATE).toInt()
            p.music?.let { src ->
                val m = pcmOf(src) ?: return@let
                // Music loops and is cut at the segment end. When the project has clips, its
                // volume is scaled to 0.55.
                addInto(mix, m, a, p.musicVolume * if (p.clips.isEmpty()) 1f else 0.55f, loop = true, endFrame = e)
                any = true
            }
            for (c in p.clips) {
                val cp = pcmOf(c.src) ?: continue
                // Clip offsets are relative to the segment start, and clips do not loop.
                addInto(mix, cp, a + (c.start * MIX_RATE).toInt(), c.volume, loop = false, endFrame = e)
                any = true
            }
        }
        // Returns null when no source in any segment could be decoded.
        if (!any) return null
        // The whole mix is scaled only when its peak exceeds 32000, e.g. a peak of 64000 gives k
        // 0.5.
        val peak = mix.maxOf { kotlin.math.abs(it) }.coerceAtLeast(1f)
        val k = if (peak > 32000f) 32000f / peak else 1f
        // Values are clamped to the 16-bit range after scaling.
        val ss = ShortArray(mix.size) { (mix[it] * k).toInt().coerceIn(-32768, 32767).toShort() }
        return Pcm(ss, MIX_RATE, 2)
    }

    /**
     * Writes a WAVE file with the Pcm's rate and channel count. Exceptions from AudioSystem.write
     * propagate to the caller.
     */
    fun writeWav(pcm: Pcm, f: File) {
        val bytes = ByteArray(pcm.data.size * 2)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm.data)
        val fmt = AudioFormat(pcm.rate.toFloat(), 16, pcm.ch, true, false)
        AudioInputStream(ByteArrayInputStream(bytes), fmt, (pcm.data.size / pcm.ch).toLong()).use {
            AudioSystem.write(it, AudioFileFormat.Type.WAVE, f)
        }
    }

    /**
     * data holds interleaved samples. seconds is frames over rate, e.g. 88200 stereo shorts at
     * 44100 Hz give 1.0.
     */
    class Pcm(val data: ShortArray, val rate: Int, val ch: Int) {
        val seconds: Float get() = (data.size / ch).toFloat() / rate
        var truncated = false  // maxSec で打ち切られたか
    }

    /**
     * The output rate of every mixdown, and the rate addInto resamples to.
     */
    private const val MIX_RATE = 44100
}
