/*
 * Two MCP tools built on the on-device Stt engine. One transcribes a media file into text, word
 * timings and caption lines, and can also write an .srt file. The other transcribes a film's voice
 * clips and writes caption lines into the film inside a single macro. Both tools get their model
 * from model(), which checks the request before any transcription starts.
 */
package com.dorviren.jointo

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Speech-to-text MCP tools. */
object SttMcp {
    val NAMES = setOf("transcribe_media", "film_add_subtitles")

    /**
     * With no model name it uses the best installed model, falling back to ACCURATE. A missing
     * model is fetched only when download is exactly true; otherwise the error reports the model's
     * size.
     */
    private fun model(a: JSONObject): Stt.Model {
        val m = when (A.str(a, "model")) {
            null -> Stt.bestInstalled() ?: Stt.Model.ACCURATE
            "fast" -> Stt.Model.FAST
            "accurate" -> Stt.Model.ACCURATE
            else -> throw OpsError("model must be fast or accurate")
        }
        // The name is checked first, so a bad model name is reported even when speech-to-text is
        // not packaged.
        if (!Stt.available) throw OpsError("speech-to-text tool is not packaged in this build")
        if (!m.installed) {
            if (A.bool(a, "download") != true)
                throw OpsError("model '${m.name.lowercase()}' is not downloaded (${m.sizeMb} MB); pass download:true to fetch it once")
            Stt.download(m)
        }
        return m
    }

    fun tools(): List<McpTool> {
        return listOf(
            McpTool(
                "transcribe_media", "Transcribe Turkish speech",
                "On-device Turkish speech-to-text for an audio/video file (up to 2 hours; " +
                    "truncated:true if longer): text, word times and subtitle lines (≤2×42 chars); " +
                    "srt: also write an .srt. model fast|accurate (default: best downloaded).",
                S.obj(
                    "path" to S.str("audio file"),
                    "model" to S.str("", listOf("fast", "accurate")),
                    "download" to S.bool("download the model if missing"),
                    "srt" to S.str("output .srt path"),
                    required = listOf("path"),
                ), true,
            ) { _, a ->
                val f = McpPaths.check(A.str(a, "path")!!, false)
                // transcription is capped at two hours of media
                val r = Stt.transcribe(f, model(a), maxSec = Stt.LONG_SEC)
                // Caption lines come from the word timings, and the optional .srt file is written
                // from these same lines.
                val caps = Stt.captions(r.words)
                A.str(a, "srt")?.let { McpPaths.check(it, true).writeText(Stt.srt(caps)) }
                McpResult.json(
                    JSONObject()
                        .put("text", r.text).put("seconds", r.seconds).put("truncated", r.truncated)
                        .put("words", JSONArray().also { w ->
                            r.words.forEach { w.put(JSONObject().put("text", it.text).put("start", it.start).put("end", it.end)) }
                        })
                        .put("captions", JSONArray().also { w ->
                            caps.forEach { w.put(JSONObject().put("text", it.text).put("start", it.start).put("end", it.end)) }
                        })
                )
            },
            McpTool(
                "film_add_subtitles", "Subtitles from voice-over",
                "Turn the selected film's voice clips (all, or voice_ids) into timed subtitle lines on the text track (style caption, linked to the clip; regenerating replaces them).",
                S.obj(
                    "voice_ids" to S.arr(S.str(""), "voice clip ids (default: all speech clips)"),
                    "model" to S.str("", listOf("fast", "accurate")),
                    "download" to S.bool("download the model if missing"),
                ),
            ) { s, a ->
                val m = model(a)
                val fid = McpTools.filmOf(s)
                val film = OpsHub.filmSnapshot(fid)
                val ids = a.optJSONArray("voice_ids")?.let { arr -> (0 until arr.length()).map { arr.getString(it) }.toSet() }
                // && binds before ||. Without voice_ids, it keeps clips whose source is not an
                // SfxTrack. With voice_ids, it keeps exactly the listed ids, whether or not they
                // are SfxTracks.
                val clips = film.voices.filter { ids == null && SfxTrack.of(it.src) == null || ids?.contains(it.id) == true }
                if (clips.isEmpty()) throw OpsError("no voice clips to transcribe")
                // Every clip is transcribed from the snapshot before the macro opens, so
                // transcription does not run inside the film edit.
                val caps = clips.associate { it.id to Stt.captions(Stt.transcribe(File(it.src), m).words) }
                val r = OpsHub.filmMacro(fid, tr("Otomatik altyazı")) { f2 ->
                    var n = 0
                    // Clips from the snapshot that no longer exist in f2 are skipped; n adds up
                    // the line counts that FilmCaptions.apply returns.
                    for (c in f2.voices.filter { it.id in caps }) n += FilmCaptions.apply(f2, c, caps.getValue(c.id))
                    // clips is the number of clips transcribed, not the number found in f2.
                    JSONObject().put("lines", n).put("clips", caps.size)
                }
                McpTools.done(s, r.first, r.second, true)
            },
        )
    }
}
