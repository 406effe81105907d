package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.Collections
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.swing.SwingUtilities
import kotlin.io.nameWithoutExtension
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

object FilmMedia {

// Okunmuş ses süreleri.
private val durs = ConcurrentHashMap<String, Float>()

// Okuması başlatılmış dosyalar; her dosya yalnızca bir kez sorulur.
private val asked = Collections.synchronizedSet(HashSet<String>())

// Süreler tek bir arka plan iş parçacığında sırayla okunur.
private val exec = Executors.newSingleThreadExecutor { r ->
    Thread(r, "jointo-film-media").apply { isDaemon = true }
}

// Yeni bir süre okunduğunda artar; okuyan arayüz yeniden çizilir.
var version by mutableIntStateOf(0)
    private set

// Resmi arka plan olarak içe aktarır, film oranına en yakın en-boy oranıyla
// boş bir sahne oluşturur ve kaydeder.
fun sceneFromImage(store: ProjectStore, film: Film, f: File): Project? {
    val bg = store.importBackground(f, UUID.randomUUID().toString().take(8))
        ?: return null
    val ratio = film.width.toFloat() / film.height
    // A 1920x1080 film gives 1.78 and picks the entry with the nearest w/h; on a tie the first
    // entry wins. SQUARE is used only if there are no entries.
    val aspect = Aspect.entries.minByOrNull {
        abs(it.w.toFloat() / it.h - ratio)
    } ?: Aspect.SQUARE
    val p = Templates.create(TemplateKind.BLANK, f.nameWithoutExtension, aspect, 12, -1, bg)
    store.save(p)
    return p
}

// Videoyu içe aktarır, önizleme kopyasını hazırlar ve bir çekim üretir;
// süre okunamazsa üç saniye kullanılır.
fun videoShot(f: File): Shot? {
    val path = VideoFiles.import(f) ?: return null
    VideoProxy.ensure(path)
    val info = VideoFiles.probe(path)
    return Shot("video", video = path, seconds = info?.duration ?: 3f, transition = Transition.CUT)
}

// Ses dosyasını filme aktarır ve süresi okunmuş bir klip oluşturur.
fun audioClip(f: File, film: Film, start: Float): AudioClip? {
    val r = Audio.import(f, film.id) ?: return null
    // Here the duration is read at once on the calling thread, not in the background as in
    // duration().
    return AudioClip(r.first, r.second, start, 1f, -1, FilmAudio.duration(r.first))
}

// Sahneyi verilen zamanda başlayan bir bindirme olarak yerleştirir.
fun overlayFor(p: Project, time: Float): Overlay = Overlay(
    projectId = p.id,
    start = time.coerceAtLeast(0f),
    // İki saniyeden kısa sahne en az iki saniye dolacak kadar tekrarlanır;
    // süre 1 ile 12 saniye arasına sıkıştırılır.
    length = p.totalSeconds.let { s ->
        (if (s < 2f) s * Math.ceil(2.0 / s.coerceAtLeast(0.1f)).toFloat() else s)
            .coerceIn(1f, 12f)
    },
)

// Sahne çekimi oluşturur ve üç saniyeden kısaysa üç saniyeye uzatır.
fun stillShot(p: Project): Shot {
    val s = Shot(kind = "scene", projectId = p.id)
    val len = FilmPlayer.clipLength(s, p)
    // The tail is left alone. A 1.2 s clip gets a delta of 1.8 to reach 3 s.
    if (len < 3f) FilmPlayer.trim(s, p, head = false, dt = 3 - len)
    return s
}

// Bilinen süreyi döndürür; yoksa arka planda okumayı başlatır ve null döndürür.
fun duration(src: String): Float? {
    durs[src]?.let { return it }
    // add is false for a file already queued, so each file is read at most once even while its
    // read is pending; until it finishes callers get null.
    if (asked.add(src)) exec.execute {
        // Okunamayan dosya sıfır süre alır.
        durs[src] = runCatching { FilmAudio.duration(src) }.getOrDefault(0f)
        // The counter changes on the Swing event thread, not on the worker thread.
        SwingUtilities.invokeLater { version++ }
    }
    return null
}
}
