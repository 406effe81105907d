/*
 * Turns a finished recording into film content. addToFilm drives the flow. It reads the screen
 * video's size, creates a film if none is given, and builds a camera project through cameraProject
 * (which draws its outline with ringFile) or fills the narrator base carried by the result through
 * narratorProject. It saves that project, then inside one editor edit adds a shot and, where it
 * applies, an overlay. Last, it saves the film and returns the ids it created.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.Paint
import com.dorviren.jointo.gfx.RectF
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

object RecordFilm {
    // Kayıt sonuçlarından kamera/anlatıcı projeleri üretir ve bunları filme ekler.

    const val CAM_FPS = 15
    /**
     * CAM_SIDE is the square side in pixels for both the ring image and bubble projects; ringFile
     * scales its stroke, shadow, inset and corner radius from it.
     */
    const val CAM_SIDE = 480

    /**
     * Kamera bindirmesinin halka görselini şekle göre bir kez üretip dosyaya
     * yazar: gölgeli beyaz bir çizgi. Dosya zaten varsa yalnızca yolunu döner.
     */
    fun ringFile(shape: RecShape): String {
        // The cached file is keyed only by frameShape, so an existing image is reused as is even
        // if CAM_SIDE or the drawing code changes.
        val f = File(AppDirs.files, "images/rec-ring-${shape.frameShape}.png")
        if (f.isFile) return f.absolutePath
        f.parentFile.mkdirs()
        val s = CAM_SIDE
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(1).apply {
            style = Paint.Style.STROKE
            strokeWidth = s * 0.035f
            color = -1
            setShadowLayer(s * 0.02f, 0f, s * 0.008f, 0x55201040)
        }
        // At 480 px the inset is 19.2 px, the same 0.04 to 0.96 window cameraProject uses for the
        // photo, so the outline sits on the photo's edge.
        val inset = s * 0.04f
        val rect = RectF(inset, inset, s - inset, s - inset)
        // Only CIRCLE gets an oval; any other shape gets a rounded square with corner radius 0.2
        // of the side, 96 px at 480.
        if (shape == RecShape.CIRCLE) c.drawOval(rect.left, rect.top, rect.right, rect.bottom, p)
        else c.drawRoundRect(rect, s * 0.2f, s * 0.2f, p)
        FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        bmp.recycle()
        return f.absolutePath
    }

    /**
     * Kamera karelerinden proje üretir: bindirme için halka çerçeveli kare
     * görüntüler ya da tam ekran görüntüler.
     */
    fun cameraProject(
        frames: List<CamRec.Frame>, seconds: Double, shape: RecShape,
        name: String, full: Boolean = false,
        w: Int = CAM_SIDE, h: Int = CAM_SIDE
    ): Project? {
        // With no frames, addToFilm gets null and adds neither a camera shot nor an overlay.
        if (frames.isEmpty()) return null
        // The film's w and h are used only in full mode; bubble projects stay CAM_SIDE square.
        val pw = if (full) w else CAM_SIDE
        val ph = if (full) h else CAM_SIDE
        val p = Project(
            UUID.randomUUID().toString(), name,
            pw, ph,
            CAM_FPS, "MP4",
            0xFFFFFF
        )
        p.layers[0].name = tr("Kamera")
        p.frames.clear()

        // Rounds up and never drops below one frame: 2.1 seconds gives ceil(31.5) = 32 frames, and
        // 0 seconds gives 1.
        val n = maxOf(1, (seconds * CAM_FPS).let { kotlin.math.ceil(it) }.toInt())
        val ring = if (full) null else ringFile(shape)
        // Her kare için o ana kadar çekilmiş son kamera karesi kullanılır.
        var idx = 0
        // Sorting lets idx move only forward. Because idx starts at 0, output frames before the
        // first capture reuse the earliest photo.
        val sorted = frames.sortedBy { it.ts }
        val anim = Ids.next()
        repeat(n) { k ->
            val t = k / CAM_FPS.toDouble()
            // The 1e-6 tolerance keeps rounding from skipping a capture stamped exactly at k/15;
            // for example, at k = 3 a frame stamped 0.2 is picked.
            while (idx + 1 < sorted.size && sorted[idx + 1].ts <= t + 1e-6) idx++
            val photo = sorted[idx].file.absolutePath
            val el = if (full) ImageEl(
                photo, pw / 2f, ph / 2f, pw.toFloat(), ph.toFloat()
            ) else ImageEl(
                ring!!, pw / 2f, ph / 2f,
                pw.toFloat(), ph.toFloat()
            ).also {
                it.frame = ElFrame(
                    shape.frameShape,
                    if (shape == RecShape.ROUNDED) 0.2f else 0f,
                    listOf(floatArrayOf(0.04f, 0.04f, 0.96f, 0.96f)),
                    mutableListOf(photo)
                )
            }
            // Every generated element gets the same id from the single Ids.next() call above.
            el.id = anim
            el.alt = tr("Kamera görüntüsü")
            p.frames.add(Frame(mutableListOf(mutableListOf<Element>(el))))
        }
        return p
    }

    /** Anlatıcı için temel proje: tek kare; arka plan görseli, müzik ve izler yok. */
    fun narratorBase(): Project {
        val p = Templates.create(TemplateKind.PITIR, tr("Anlatıcı"), Aspect.SQUARE, 12, 0xFFFFFF, null)
        // Clearing the background, music, key mode and tracks, then trimming to the first frame,
        // leaves one plain frame that narratorProject copies from.
        p.bgImage = null; p.bgColor = 0xFFFFFF; p.music = null; p.musicName = null
        p.keyMode = false; p.tracks.clear()
        while (p.frames.size > 1) p.frames.removeAt(p.frames.size - 1)
        p.frames[0].pose = Pose()
        return p
    }

    /** Temel projeyi anlatıcı pozlarıyla doldurur; ses varsa klip olarak ekler. */
    fun narratorProject(
        base: Project, poses: List<Pose>, voice: File?, name: String
    ): Project? {
        if (poses.isEmpty()) return null
        // Returns null when the rig has no puppet, since the root offset is read from the first
        // puppet.
        val g = base.rig.puppets.firstOrNull() ?: return null
        val first = base.frames[0]
        base.name = name
        base.frames.clear()
        // Each recorded pose becomes one frame. The frame is a deep copy of the first frame; its
        // pose starts from the first frame's pose, takes the recorded angles and root offset, and
        // keeps base angles for bones the recording lacks.
        for (mp in poses) {
            val f = first.deepCopy()
            val ps = first.pose.copyPose()
            for ((b, a) in mp.angles) ps.angles[b] = a
            val o = mp.offsetOf(g.root)
            ps.setOffset(g.root, o[0], o[1])
            f.pose = ps
            base.frames.add(f)
        }
        base.relinkStatic()
        // A voice file that fails to decode is skipped without error; otherwise the clip starts at
        // 0 and lasts the decoded length.
        voice?.let {
            val pcm = Audio.decode(it.absolutePath)
            if (pcm != null) base.clips.add(AudioClip(
                it.absolutePath, tr("Anlatım"), 0f, 1f, 0, pcm.seconds, Audio.envelope(pcm)))
        }
        Ids.ensure(base)
        return base
    }

    class Added(
        val film: Film, val shotId: String?, val overlayId: String?,
        val projectIds: List<String>
    )

    /**
     * Kaydı filme ekler: ekran kaydı video sahnesi olur, kamera ya da anlatıcı
     * projesi bindirme olarak eklenir; ekransız kamera kaydı sahne olarak eklenir.
     * Film yoksa yenisi oluşturulur; film ve açılan projeler kaydedilir.
     */
    fun addToFilm(
        r: RecordResult, film: Film?, films: FilmStore, store: ProjectStore,
        stamp: String = SimpleDateFormat("dd.MM HH:mm", I18n.locale)
            .format(Date())
    ): Added {
        /**
         * Size falls back to 1920x1080 when there is no screen file or the probe reports a
         * non-positive width or height.
         */
        val vinfo = r.screen?.let { VideoFiles.probe(it.absolutePath) }
        val f = film ?: Film(UUID.randomUUID().toString(),
            trf("Kayıt %s", stamp),
            vinfo?.width?.takeIf { it > 0 } ?: 1920,
            vinfo?.height?.takeIf { it > 0 } ?: 1080)
        val ed = FilmEditor(f, films, true)
        val projects = store.list().associateBy { it.id }
        ed.projects = projects
        /**
         * at is the film's length before this edit, so an overlay added below starts where the
         * film currently ends.
         */
        val at = FilmPlayer.total(FilmPlayer.layout(f, projects))

        // Sahnenin ya da bindirmenin dayanacağı proje.
        val proj: Project? = when (r.opts.cam) {
            RecCam.BUBBLE -> cameraProject(
                r.camFrames, r.seconds, r.opts.shape,
                trf("Kamera %s", stamp), full = r.screen == null,
                w = f.width, h = f.height)
            RecCam.NARRATOR -> r.narratorProject?.let {
                narratorProject(it, r.narratorPoses, r.voice,
                    trf("Anlatıcı %s", stamp))
            }
            RecCam.NONE -> null
        }
        // Ekransız kamera kaydında ses, projeye klip olarak eklenir.
        if (proj != null && r.screen == null && r.opts.cam == RecCam.BUBBLE
            && r.voice != null) {
            val pcm = Audio.decode(r.voice!!.absolutePath)
            if (pcm != null) proj.clips.add(AudioClip(
                r.voice!!.absolutePath, tr("Ses"), 0f, 1f, -1, pcm.seconds,
                Audio.envelope(pcm)))
        }
        /**
         * The project is stored before the edit, so the shot or overlay refers to a saved project
         * id.
         */
        proj?.let { store.save(it); }
        val added = mutableListOf<String>()
        proj?.let { added.add(it.id) }

        var shotId: String? = null; var overId: String? = null
        val screenPath = r.screen?.absolutePath
        ed.edit {
            // Ekran kaydı varsa video sahnesi, yoksa kamera projesi sahne olur.
            val screen = r.screen
            if (screen != null && screenPath != null) {
                val s = Shot(kind = "video",
                    seconds = vinfo?.duration ?: r.seconds.toFloat(),
                    transition = Transition.CUT, video = screenPath)
                f.shots.add(s); shotId = s.id
            } else if (proj != null && r.opts.cam == RecCam.BUBBLE) {
                val s = Shot(kind = "scene", projectId = proj.id,
                    transition = Transition.CUT)
                f.shots.add(s); shotId = s.id
            }
            // The overlay is added for screen recordings and for the narrator; it lasts at least
            // 0.2 s, so a 0.05 s recording still gets 0.2 s.
            if (proj != null && (screen != null
                    || r.opts.cam == RecCam.NARRATOR)) {
                val o = Overlay(proj.id, at,
                    r.seconds.toFloat().coerceAtLeast(0.2f),
                    place = r.opts.place, scale = r.opts.scale)
                f.overlays.add(o); overId = o.id
            }
        }
        screenPath?.let { VideoProxy.ensure(it) }
        films.save(f)
        return Added(f, shotId, overId, added)
    }
}
