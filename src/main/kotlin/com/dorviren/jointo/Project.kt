package com.dorviren.jointo

import com.dorviren.jointo.scene3d.SceneModel
import org.json.JSONObject

class Project(
    val id: String,
    var name: String,
    var width: Int,
    var height: Int,
    var fps: Int = 8,
    var format: String = "GIF",
    var bgColor: Int = -1,
    var bgImage: String? = null,
    val layers: MutableList<Layer> = mutableListOf(Layer(trf("Katman %d", 1))),      // Katman %d
    val frames: MutableList<Frame> = mutableListOf(),
    var rig: Rig = Rig(),
    var updatedAt: Long = System.currentTimeMillis(),
    var music: String? = null,
    var musicName: String? = null,
    /** true ⇒ anahtar-kare modu. */
    var keyMode: Boolean = false,
    /** Anahtar-kare parçaları. */
    val tracks: MutableList<Track> = mutableListOf(),
    /** Anahtarlı kısmın süresi (sn). */
    var duration: Float = 3f,
    /** Timeline ses klipleri. */
    val clips: MutableList<AudioClip> = mutableListOf(),
    var musicVolume: Float = 1f,
    var softJoints: Boolean = true,
    /** Sahne efektleri. */
    val fx: MutableList<Effect> = mutableListOf(),
    /** Sahne ışığı. */
    var scene: SceneLight = SceneLight(),
    /** Oynatımda hafif nefes alma hareketi. */
    var idleBreath: Boolean = false
) {
    var extra: JSONObject? = null

    /** Dünya sınırı. null ⇒ yok. */
    var world: WorldRect? = null

    /** Kamera takip hedefleri. */
    val camFollow: MutableList<CamFollow> = mutableListOf()

    /** Film klipleri. */
    val mclips: MutableList<MovieClip> = mutableListOf()

    /** Katman başına derinlik: layerId → depth. */
    val depth: MutableMap<String, Float> = linkedMapOf()

    /** Arka plan görsel modu; varsayılan "cover". */
    var bgMode: String = "cover"

    /** Döşeme modunda döşeme genişliği. */
    var bgTileW: Float = 0f

    var idleBlink: Boolean = false

    var idleExtra: JSONObject? = null

    /**
     * 3D Sahne Modu.
     * null = kapalı.
     */
    var scene3d: SceneModel? = null

    /** Hareket yolları. */
    val paths: MutableList<MotionPath> = mutableListOf()

    /** Proje yorumları. */
    val comments: MutableList<ProjectComment> = mutableListOf()

    init {
        // Every project starts with at least one frame, holding one empty list per layer, so frame
        // indexing has a valid entry right after construction.
        if (frames.isEmpty()) frames.add(Frame(layers.map { mutableListOf<Element>() }.toMutableList()))
    }

    /**
     * The new frame has the same shape as the layer list: one empty list per layer, in layer
     * order.
     */
    fun newEmptyFrame() = Frame(layers.map { mutableListOf<Element>() }.toMutableList())

    /** n. kare başlangıcının saniye cinsinden zamanı. */
    fun timeOf(frameIndex: Int): Float {
        var u = 0
        // Sums the holds of the frames before the index; an index past the end is clamped to
        // frames.size. With holds 2,1,3 at 8 fps, timeOf(2) = 3/8 = 0.375 s.
        for (k in 0 until frameIndex.coerceAtMost(frames.size)) u += frames[k].hold
        return u / fps.toFloat()
    }

    val totalUnits: Int get() = frames.sumOf { it.hold }
    val totalSeconds: Float get() = totalUnits / fps.toFloat()

    fun frameAt(t: Float): Int {
        // Truncates to whole hold units. With holds 2,1,3 at 8 fps, t=0.3 gives u=2, which lands
        // in frame 1. A time past the end returns the last index.
        val u = (t * fps).toInt(); var acc = 0
        for ((i, f) in frames.withIndex()) { acc += f.hold; if (u < acc) return i }
        return frames.size - 1
    }

    /**
     * Returns -1 when no layer has this id.
     */
    fun layerIndex(id: String): Int = layers.indexOfFirst { it.id == id }

    /** Oynatım süresi: anahtar-kare modunda düzenlenebilir `duration`, aksi
     *  halde çizilmiş karelerin toplamı. */
    val timelineSeconds: Float get() = if (keyMode) duration else totalSeconds
}
