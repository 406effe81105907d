package com.dorviren.jointo

import java.io.File

import org.jcodec.api.FrameGrab
import org.jcodec.common.io.NIOUtils

/**
 * Video çözme hızı ölçümü. Kullanım:
 *
 *   VideoBench <video> [sn]
 *   VideoBench make <çıktı> <genişlik> <yükseklik> <sn>
 *
 * Üç aşama birer satır basılır: yalnız çözme, çözme + BGRA dönüşümü (tam)
 * ve çözme + BGRA dönüşümü (1/4 vekil); ardından rastgele arama ve vekil
 * üretim süresi.
 */
object VideoBench {

	/**
	 * Ölçüm dosyasını [Exporter.writeMp4] ile üretir. Her kare hareket eden
	 * bir gradyan, (x + y) boyunca dalgalanan bir mavi kanal ve piksel başına
	 * küçük bir gürültü taşır; sabit tohumlu [java.util.Random] sayesinde
	 * çıktı her seferinde aynıdır.
	 */
	fun make(out: java.io.File, w: Int, h: Int, secs: Float, fps: Int = 30) {
		// Frame count is rounded, e.g. 2.5 s at 30 fps gives 75 frames.
		val n = Math.round(secs * fps)
		val rnd = java.util.Random(7)
		Exporter.writeMp4(out, w, h, fps, n, {}) { i, px ->
			val (ww, hh) = Exporter.supportedSize(w, h)
			val t = i.toFloat() / fps
			var y = 0
			while (y < hh) {
				var x = 0
				while (x < ww) {
					// Hareket eden gradyan + dalgalanan mavi kanal.
					val r = (x + i * 6) % 256
					val g = (y * 255 / hh + i * 3) % 256
					// sin stays in -1..1, so b lies in 1..255 before noise.
					val b = (128 + 127 * kotlin.math.sin((x + y) / 60.0 + t * 2)).toInt()
					// Piksel başına küçük gürültü (-12..11).
					val noise = rnd.nextInt(24) - 12
					// coerceIn keeps each channel in 0..255 after adding noise, so a shifted value
					// never spills into a neighbouring channel.
					px[y * ww + x] = (0xFF000000.toInt()) or
						((r + noise).coerceIn(0, 255) shl 16) or
						((g + noise).coerceIn(0, 255) shl 8) or
						(b + noise).coerceIn(0, 255)
					x++
				}
				y++
			}
		}
	}

	@JvmStatic
	fun main(args: Array<String>) {
		// "make" kipi ölçüm dosyasını üretir.
		if (args.getOrNull(0) == "make") {
			// "make" needs all four arguments; a missing one throws.
			val w = args[2].toInt()
			val h = args[3].toInt()
			make(java.io.File(args[1]), w, h, args[4].toFloat())
			return
		}

		val path = args.getOrNull(0) ?: run {
			println("kullanım: VideoBench <video> [sn]")
			return
		}
		val secs = args.getOrNull(1)?.toDouble() ?: 5.0

		val info = VideoFiles.probe(path) ?: run {
			println("okunamadı: $path")
			return
		}
		println("video: ${info.width}x${info.height} ${"%.1f".format(info.duration)} sn " +
			"${"%.1f".format(info.fps)} fps ses=${info.hasAudio}")

		// VB_TS: ilk 30 ham karenin zaman damgası/süresi ve toplam çözme süresi.
		if (System.getenv("VB_TS") != null) {
			val ch = NIOUtils.readableChannel(File(path))
			val g = FrameGrab.createFrameGrab(ch)
			val t0 = System.nanoTime()
			repeat(30) {
				val m = g.nativeFrameWithMetadata
				print("${"%.3f".format(m.timestamp)}/${"%.3f".format(m.duration)} ")
			}
			println("\n30 ham kare: ${(System.nanoTime() - t0) / 1e6} ms")
			NIOUtils.closeQuietly(ch)
		}

		// Her aşama dosyayı yeniden açar.
		mainRun(path, info, secs, "yalnız çözme", 0)
		mainRun(path, info, secs, "çözme + BGRA (tam)", 1)
		mainRun(path, info, secs, "çözme + BGRA (1/4 vekil)", 4)

		// Rastgele arama: sabit zamanlara sıçrayarak kare başına ortalama süre.
		VideoReader(path).use { r ->
			val t0 = System.nanoTime()
			// Times at or past the end are dropped, so short videos use fewer seek points.
			val times = listOf(0.7, 3.1, 1.4, 4.2, 2.2).filter { it < info.duration }
			for (t in times) r.pictureAt(t)
			println("rastgele arama: ${"%.0f".format((System.nanoTime() - t0) / 1e6 / times.size)} ms/kare")
		}

		// Vekil üretimi: bitene kadar beklenir, süre ve boyut basılır.
		val entry = VideoProxy.ensure(path)!!
		val tp = System.nanoTime()
		// Polling every 20 ms adds up to 20 ms to the measured time.
		while (!entry.finished) Thread.sleep(20)
		val sec = (System.nanoTime() - tp) / 1e9
		// Null frames count as zero bytes.
		val kb = entry.frames.sumOf { it?.size ?: 0 } / 1024
		println("vekil (${entry.frames.size} kare, ${kb} KB): ${"%.2f".format(sec)} sn " +
			"(video süresinin %${"%.0f".format(100 * sec / info.duration)}'i)")
	}

	/**
	 * convert 0 skips conversion; otherwise it is passed to Yuv.toBgra.
	 */
	private fun mainRun(path: String, info: VideoInfo, secs: Double, label: String, convert: Int) {
		VideoReader(path).use { r ->
			r.pictureAt(0.0)
			val t0 = System.nanoTime()
			var n = 0
			val dt = 1.0 / info.fps
			var t = 0.0
			// The loop stops one frame before the end, capped at secs; e.g. 30 fps and 5 s gives
			// up to 150 frames.
			while (t < kotlin.math.min(secs, info.duration - dt)) {
				// A null picture ends the run early; n counts only delivered frames.
				val p = r.pictureAt(t) ?: break
				if (convert > 0) Yuv.toBgra(p, convert)
				n++
				t += dt
			}
			val sec = (System.nanoTime() - t0) / 1e9
			println("$label: $n kare ${"%.2f".format(sec)} sn → ${"%.1f".format(n / sec)} kare/sn")
		}
	}
}
