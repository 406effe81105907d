package com.dorviren.jointo

import java.io.File

import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mp4.demuxer.MP4Demuxer

/**
 * Video dosyalarına bakan ince katman: boyut, süre, fps, ses izi var mı;
 * ayrıca videoların program dizinine içe aktarılması.
 */
object VideoFiles {
	/** İçeri alınabilen uzantılar. */
	val EXT = setOf("mp4", "m4v", "mov")

	fun isVideo(f: File) = f.extension.lowercase() in EXT

	// Yol → meta önbelleği.
	private val infos = java.util.concurrent.ConcurrentHashMap<String, VideoInfo>()

	/** Dosyanın video bilgisini okur; okunamazsa ya da boyutu/süresi geçersizse null. */
	fun probe(path: String): VideoInfo? {
		// Only valid results are cached, so a failed probe is retried on each call.
		infos[path]?.let { return it }
		val f = File(path)
		if (!f.isFile) return null
		return runCatching {
			val ch = NIOUtils.readableChannel(f)
			try {
				val dm = MP4Demuxer.createMP4Demuxer(ch)
				// This return leaves probe directly; finally still closes the channel.
				val t = dm.videoTracks.firstOrNull() ?: return null
				val meta = t.meta
				val sz = meta.videoCodecMeta?.size
				val total = meta.totalDuration.toFloat()
				val frames = meta.totalFrames
				// fps is the average, e.g. 300 frames over 10 s gives 30.
				VideoInfo(
					path = path,
					width = sz?.width ?: 0,
					height = sz?.height ?: 0,
					duration = total,
					// Ortalama fps; süre ya da kare sayısı yoksa 30.
					fps = if (total > 0 && frames > 0) frames / total else 30f,
					hasAudio = dm.audioTracks.isNotEmpty(),
				)
			} finally {
				NIOUtils.closeQuietly(ch)
			}
		}.getOrNull()?.takeIf { it.width > 0 && it.height > 0 && it.duration > 0f }
			?.also { infos[path] = it }
	}

	/**
	 * Dosyayı [AppDirs.files]/video altına rastgele önekli, temizlenmiş bir
	 * adla kopyalar. Kopyanın yolunu, okunamayan ya da kopyalanamayan
	 * dosyada null döner.
	 */
	fun import(src: File): String? {
		probe(src.absolutePath) ?: return null  // bozuk kapsayıcı içeri alınmaz
		val dir = File(AppDirs.files, "video")
		dir.mkdirs()
		// Each run of disallowed characters becomes one underscore, e.g. "my clip (1)" gives
		// "my_clip_1_".
		val safe = src.nameWithoutExtension.replace(Regex("[^\\p{L}\\p{N}._-]+"), "_").takeLast(56)
		// The random prefix keeps same-named imports apart; the extension is always .mp4.
		val dst = File(dir, "${java.util.UUID.randomUUID().toString().take(8)}-$safe.mp4")
		return runCatching {
			src.copyTo(dst, overwrite = true)
			dst.absolutePath
		}.getOrNull()
	}
}
