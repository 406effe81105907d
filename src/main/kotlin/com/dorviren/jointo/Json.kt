/*
 * Converts a Project to and from org.json objects for saving and loading. toJson writes preserved
 * unknown fields first and then puts the core fields over them. fromJson reads the core fields and
 * collects keys outside the KNOWN, LAYER_KNOWN, TEXT_KNOWN or per-type ELEMENT_KNOWN sets into the
 * matching `extra` object. Nested structures such as tracks, effects, scene3d and element metadata
 * go to their own converters. Many fields are left out on write when they hold the value the
 * reader falls back to, so each write-side default check must match its read-side fallback.
 */
package com.dorviren.jointo

import com.dorviren.jointo.scene3d.SceneModel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Proje ↔ JSON dönüşümü. Tanınmayan alanlar `extra` alanlarında saklanır ve
 * yazarken geri yazılır; çekirdek alanları ezemez.
 */
object Json {

    /** JSON şema sürümü. */
    const val SCHEMA = 1

    /**
     * Copies the key names into a list, in whatever order keys() yields them, so callers can loop
     * with forEach and read each value with get.
     */
    private fun JSONObject.fKeys(): List<String> {
        val out = mutableListOf<String>(); val it = keys()
        while (it.hasNext()) out.add(it.next()); return out
    }

    /** Tanınan üst düzey proje alanları. */
    private val KNOWN = setOf(
        "id", "name", "w", "h", "fps", "format", "bg", "bgImage", "updatedAt",
        "keyMode", "dur", "tracks", "music", "musicName", "musicVol", "soft",
        "fx", "scene", "idle", "clips", "layers", "rigKind", "rig", "groups",
        "frames", "app", "world", "camFollow", "depth", "bgMode",
        "bgTileW", "scene3d", "paths", "comments", "mclips",
    )
    /** Tanınan katman alanları. */
    private val LAYER_KNOWN = setOf(
        "n", "v", "l", "id", "op", "bl", "px", "py", "static", "anim",
    )
    /** Tanınan metin öğesi alanları. */
    private val TEXT_KNOWN = setOf(
        "t", "tx", "x", "y", "sz", "c", "f", "bu", "bc", "tlx", "tly", "rt", "b", "p",
        "id", "shape", "bw", "bh", "corner", "tail", "tailW", "tailCurve", "stroke", "strokeColor", "shadow", "pad", "padY", "bold", "italic", "align", "valign", "fit", "fitMin", "fitMax", "lineH", "tracking", "grp", "lk", "anim", "tfx",
    )
    /** Öğe türü başına tanınan alanlar. */
    private val ELEMENT_KNOWN: Map<String, Set<String>> = mapOf(
        "s" to setOf("t", "c", "w", "e", "b", "br", "a", "sd", "p", "pr", "anim", "grp", "lk", "id"),
        "p" to setOf("t", "k", "c", "sc", "sw", "sh", "b", "p", "r", "anim", "grp", "lk", "id"),
        "f" to setOf("t", "c", "k", "b", "p", "anim", "grp", "lk", "id"),
        "i" to setOf("t", "src", "x", "y", "w", "h", "rt", "b", "p", "tn", "fx", "r", "frm", "anim", "grp", "lk", "id", "chart", "alt"),
    )

    /** Sayılar bir ondalığa yuvarlanarak yazılır. */
    private fun f(a: FloatArray): JSONArray = JSONArray().apply {
        // Math.round on a Float returns an Int, and dividing by 10.0 gives one decimal as a
        // double: 12.34f becomes round(123.4) = 123, then 12.3.
        for (v in a) put((Math.round(v * 10f) / 10.0))
    }
    /**
     * A null array gives an empty FloatArray. getDouble throws JSONException if an entry is not
     * numeric.
     */
    private fun fl(a: JSONArray?): FloatArray =
        if (a == null) FloatArray(0) else FloatArray(a.length()) { a.getDouble(it).toFloat() }
    /** NaN → JSONObject.NULL. */
    private fun jsonFloat(v: Float): Any = if (v.isNaN()) JSONObject.NULL else v.toDouble()
    /** null/eksik → NaN. */
    private fun optFloat(o: JSONObject, k: String): Float =
        if (!o.has(k) || o.isNull(k)) Float.NaN else o.getDouble(k).toFloat()

    /**
     * Field order matters. Preserved `extra` keys are put first so that each core put below
     * overwrites any stale copy with the same name. Optional blocks are only added when non-empty
     * or non-null, and fromJson treats a missing key as empty or null.
     */
    fun toJson(p: Project): JSONObject {
        val o = JSONObject()
        // önce korunan `extra` alanları, sonra çekirdek alanlar (onları ezer)
        p.extra?.let { x -> x.fKeys().forEach { o.put(it, x.get(it)) } }
        // A schema value stays in `extra` only if it was above 1 (see the read side). Then it is
        // written back unchanged. Otherwise the current SCHEMA is written.
        if (!o.has("schema")) o.put("schema", SCHEMA)
        // Falls back to "dev" when the system property is not set.
        val appVersion = System.getProperty("jointo.version") ?: "dev"
        // "app" is in KNOWN, so fromJson never keeps it in `extra`. The value is rebuilt on every
        // save and overwrites anything carried in `extra`.
        o.put("app", "desktop/$appVersion")
        o.put("id", p.id); o.put("name", p.name)
        o.put("w", p.width); o.put("h", p.height); o.put("fps", p.fps); o.put("format", p.format)
        // A null image is written as JSON null. fromJson checks isNull before reading it as a
        // string.
        o.put("bg", p.bgColor); o.put("bgImage", p.bgImage ?: JSONObject.NULL)
        o.put("updatedAt", p.updatedAt)
        o.put("keyMode", p.keyMode); o.put("dur", p.duration.toDouble())
        o.put("tracks", KeyAnim.toJson(p.tracks))
        o.put("music", p.music ?: JSONObject.NULL)
        o.put("musicName", p.musicName ?: JSONObject.NULL); o.put("musicVol", p.musicVolume.toDouble())
        o.put("soft", p.softJoints)
        // efektler + sahne ayarı (her zaman yazılır)
        val fx = JSONArray(); p.fx.forEach { fx.put(FxJson.effectJson(it)) }
        // Effects and the scene block are always present, even when the list is empty.
        o.put("fx", fx); o.put("scene", FxJson.sceneJson(p.scene))
        // idle: korunan `idleExtra` kopyasının üzerine yazılır
        o.put("idle", (p.idleExtra?.let { JSONObject(it.toString()) } ?: JSONObject()).apply {
            put("breath", p.idleBreath)
            if (p.idleBlink) put("blink", true)
        })
        // world yoksa anahtar yazılmaz
        p.world?.let { o.put("world", SceneWorld.worldJson(it)) }
        // Camera-follow entries and movie clips are written only when present, so projects without
        // them carry no such keys.
        if (p.camFollow.isNotEmpty()) o.put("camFollow", CameraFollow.toJson(p.camFollow))
        if (p.mclips.isNotEmpty()) o.put("mclips", MovieClips.write(p.mclips))
        // toSortedMap writes the depth keys in sorted order. Values are rounded to two decimals:
        // 0.456 becomes round(45.6) = 46, then 0.46.
        if (p.depth.isNotEmpty()) o.put("depth", JSONObject().apply {
            // sıralı, 2 ondalık
            p.depth.toSortedMap().forEach { (k, v) -> put(k, (Math.round(v * 100.0) / 100.0)) }
        })
        // bgMode / bgTileW yalnız varsayılandan farklıysa yazılır
        if (p.bgMode != "cover") o.put("bgMode", p.bgMode)
        // Routing the single value through f rounds it to one decimal: 37.26 becomes 37.3. Zero or
        // negative means unset and writes nothing, which matches the reader's 0 default.
        if (p.bgTileW > 0f) o.put("bgTileW", f(floatArrayOf(p.bgTileW))[0])
        // Varsayılan değerde anahtar yazılmaz.
        p.scene3d?.let { o.put("scene3d", it.toJson()) }
        if (p.paths.isNotEmpty()) o.put("paths", MotionPaths.toJson(p.paths))
        if (p.comments.isNotEmpty()) o.put("comments", Comments.toJson(p.comments))
        // Each audio clip becomes an object. Its envelope values are rounded to two decimals, so
        // 0.333 becomes 0.33.
        val ca = JSONArray(); p.clips.forEach { c ->
            var e = JSONArray(); c.env.forEach { e.put(Math.round(it * 100f) / 100.0) }
            ca.put(JSONObject().put("src", c.src).put("n", c.name)
                .put("st", c.start.toDouble()).put("vol", c.volume.toDouble()).put("pp", c.puppet)
                .put("dur", c.duration.toDouble())
                .put("id", c.id).put("env", e))
        }
        o.put("clips", ca)
        val layers = JSONArray()
        // Each layer becomes an object with short keys. Its pivot floats go through jsonFloat, so
        // NaN is written as JSON null and optFloat reads it back as NaN.
        p.layers.forEach { l ->
            val lo = JSONObject().put("n", l.name).put("v", l.visible).put("l", l.locked)
                .put("id", l.id).put("op", l.opacity.toDouble())
                .put("bl", l.blend.name)
                .put("px", jsonFloat(l.px)).put("py", jsonFloat(l.py))
            // "static" appears only when true. The reader defaults it to false.
            if (l.isStatic) lo.put("static", true)
            // Animation is written when it has content or carries preserved unknown keys, so an
            // otherwise empty anim with extra data survives a save.
            l.anim?.let { a -> if (!a.isEmpty || a.extra != null) lo.put("anim", a.toJson()) }
            // bilinmeyen katman alanları geri yazılır (çekirdeği ezmez)
            l.extra?.let { x -> x.fKeys().forEach { k -> if (!lo.has(k)) lo.put(k, x.get(k)) } }
            // Unknown layer keys have already been merged only where lo has no such key, so core
            // layer fields always win.
            layers.put(lo)
        }
        o.put("layers", layers)
        // rig
        o.put("rigKind", p.rig.kind)
        val bones = JSONArray()
        // Each bone is a positional array: parent, hx, hy, tx, ty, and then min and max only for
        // limited bones. The reader therefore sees either 5 or 7 entries.
        p.rig.bones.forEach { b ->
            val bo = JSONArray().put(b.parent).put(b.hx.toDouble()).put(b.hy.toDouble())
                .put(b.tx.toDouble()).put(b.ty.toDouble())
            // açı sınırı yalnız sınırlı kemikte yazılır
            if (b.limited) bo.put(b.min.toDouble()).put(b.max.toDouble())
            // Bone order in the array is the order of p.rig.bones, and the parent value is written
            // exactly as stored.
            bones.put(bo)
        }
        o.put("rig", bones)
        // parça grupları
        val groupsArr = JSONArray()
        // Each rig group is an object with name, start, count, kind and id. Scale, look, skin and
        // anim are added only when set.
        p.rig.groups.forEach { g ->
            val go = JSONObject().put("n", g.name).put("s", g.start).put("c", g.count).put("k", g.kind).put("id", g.id)
            // ölçek yalnız 1'den farklıysa yazılır
            if (Math.abs(g.scale - 1f) > 0.0001f) go.put("sc", Math.round(g.scale * 100.0) / 100.0)
            // Null look and skin are omitted. The reader also maps blank strings to null.
            g.look?.let { go.put("look", it) }
            g.skin?.let { go.put("skin", it) }
            g.anim?.let { a -> if (!a.isEmpty || a.extra != null) go.put("anim", a.toJson()) }
            groupsArr.put(go)
        }
        o.put("groups", groupsArr)
        // kareler
        val frames = JSONArray()
        // Each frame stores its pose as maps keyed by bone index written as a string, for example
        // angle 2 → "2". The reader turns the keys back into Int with toInt.
        p.frames.forEach { fr ->
            val fo = JSONObject()
            fo.put("id", fr.id)
            fo.put("dx", fr.pose.dx.toDouble()).put("dy", fr.pose.dy.toDouble())
            // Angles are always written, even as an empty object, while the other pose maps below
            // are omitted when empty.
            fo.put("ang", JSONObject().apply { fr.pose.angles.forEach { (k, v) -> put("$k", v.toDouble()) } })
            // boş haritalar ve varsayılan değerler yazılmaz
            if (fr.pose.offsets.isNotEmpty()) fo.put("off", JSONObject().apply {
                fr.pose.offsets.forEach { (k, v) -> put("$k", JSONArray().put(v[0].toDouble()).put(v[1].toDouble())) }
            })
            // Only scale entries that differ from 1 are written, so a bone scaled at exactly 1f
            // simply has no entry in the reloaded map.
            val sxNz = fr.pose.sx.filterValues { it != 1f }
            if (sxNz.isNotEmpty()) fo.put("sx", JSONObject().apply { sxNz.forEach { (k, v) -> put("$k", v.toDouble()) } })
            val szNz = fr.pose.sz.filterValues { it != 1f }
            if (szNz.isNotEmpty()) fo.put("sz", JSONObject().apply { szNz.forEach { (k, v) -> put("$k", v.toDouble()) } })
            val stNz = fr.pose.st.filterValues { it != 1f }
            if (stNz.isNotEmpty()) fo.put("st", JSONObject().apply { stNz.forEach { (k, v) -> put("$k", v.toDouble()) } })
            // Pins are written as two-element [x, y] arrays, the shape the reader requires (at
            // least 2 entries) before it accepts a pin.
            if (fr.pose.pins.isNotEmpty()) fo.put("pin", JSONObject().apply {
                fr.pose.pins.forEach { (k, v) -> put("$k", JSONArray().put(v[0].toDouble()).put(v[1].toDouble())) }
            })
            // The reader turns a missing hold, or any value below 1, into 1.
            if (fr.hold != 1) fo.put("hold", fr.hold)   // 1 varsayılan
            val fa = JSONArray()
            // One array of elements is written per layer list held by the frame, in the same
            // order. The reader pads frames that have fewer lists than there are project layers.
            fr.layers.forEach { elements ->
                val ea = JSONArray(); elements.forEach { e ->
                    // meta alanları ElementMeta yazar; id yalnız doluysa
                    ea.put(ElementMeta.write(e, elementJson(e)).apply {
                        // The meta fields are added by ElementMeta.write on top of the element's
                        // own object. An empty id is omitted, and the reader restores it as "".
                        if (e.id != "") put("id", e.id)
                    })
                }
                fa.put(ea)
            }
            fo.put("layers", fa); frames.put(fo)
        }
        o.put("frames", frames)
        return o
    }

    /**
     * Çekirdek alanlar, sonra `anim`, sonra (metin dışı öğelerde) bu türün
     * tanımadığı `extra` alanları — çekirdek ve animasyon anahtarlarını ezemez.
     * Metin öğesinin `extra`sını [bubbleJson] yazar.
     */
    private fun elementJson(e: Element): JSONObject {
        // For images with a chart, ChartBake.ensure runs before elementCore reads the element's
        // fields.
        if (e is ImageEl && e.chart != null) ChartBake.ensure(e)
        // Builds the core object first, then anim, then extra keys that are not already present,
        // so neither core nor animation keys can be overwritten by preserved data.
        val o = elementCore(e)
        e.anim?.let { a -> if (!a.isEmpty || a.extra != null) o.put("anim", a.toJson()) }
        // Text elements are excluded here because bubbleJson has already merged their `extra`.
        // Merging again would be a no-op at best.
        if (e !is TextEl) e.extra?.let { x -> x.fKeys().forEach { k -> if (!o.has(k)) o.put(k, x.get(k)) } }
        return o
    }

    /**
     * Picks the one-letter type code ("s", "p", "f", "x", "i") that parseCore switches on. Each
     * branch must write the keys parseCore reads with getXxx, or loading throws. Stroke points and
     * pressure are rounded to one and two decimals, and parts keep their role only when non-empty.
     */
    private fun elementCore(e: Element): JSONObject = when (e) {
        is Stroke -> JSONObject().put("t", "s").put("c", e.color)
            .put("w", e.width.toDouble()).put("e", e.eraser).put("b", e.bone)
            .put("br", e.brush.name)
            .put("a", e.alpha.toDouble()).put("sd", e.seed)
            .put("p", f(e.pts))
            .also { o -> e.pressure?.let { pr -> o.put("pr", JSONArray().also { a -> pr.forEach { v -> a.put((Math.round(v * 100f) / 100.0)) } }) } }
        is Part -> JSONObject().put("t", "p").put("k", e.kind.name).put("c", e.fill)
            .put("sc", e.stroke).put("sw", e.strokeW.toDouble()).put("sh", e.shadow)
            .put("b", e.bone).put("p", f(e.nums))
            .also { po -> if (e.role != "") po.put("r", e.role) }
        is Fill -> JSONObject().put("t", "f").put("c", e.color).put("k", e.cell)
            .put("b", e.bone).put("p", JSONArray().apply { e.spans.forEach { put(it) } })
        is TextEl -> bubbleJson(e, JSONObject().put("t", "x").put("tx", e.text).put("x", e.x.toDouble())
            .put("y", e.y.toDouble()).put("sz", e.size.toDouble()).put("c", e.color)
            .put("f", e.font.name).put("bu", e.bubble.legacy.name).put("bc", e.bubbleColor)
            .put("tlx", e.tailX.toDouble()).put("tly", e.tailY.toDouble())
            .put("rt", e.rot.toDouble()).put("b", e.bone)
            .put("p", JSONArray()))
        is ImageEl -> JSONObject().put("t", "i").put("src", e.path)
            .put("x", e.x.toDouble()).put("y", e.y.toDouble()).put("w", e.w.toDouble())
            .put("h", e.h.toDouble()).put("rt", e.rot.toDouble()).put("b", e.bone)
            .put("p", JSONArray())
            .also { io ->
                if (e.tint != 0) io.put("tn", e.tint)
                // Each optional image field is written only when it differs from the value
                // parseCore falls back to: tint 0, flip false, role "", no frame, no chart, empty
                // alt.
                if (e.flipX) io.put("fx", true)
                if (e.role != "") io.put("r", e.role)
                e.frame?.let { fr -> io.put("frm", fr.toJson()) }
                e.chart?.let { ch -> io.put("chart", ch.toJson()) }
                if (e.alt.isNotEmpty()) io.put("alt", e.alt)
            }
    }

    // ── Konuşma balonu alanları — varsayılan değerler yazılmaz.
    private fun JSONObject.putFloatIfSet(k: String, v: Float) {
        // NaN marks an unset measurement and is never written. Infinite values are skipped too, so
        // both reload as NaN or as the reader's fallback.
        if (!v.isNaN() && !v.isInfinite()) put(k, v.toDouble())
    }
    /**
     * optDouble returns NaN for a missing or non-numeric key, and that NaN is swapped for the
     * fallback. For example, a missing "tailCurve" reads as 0f, while a missing "bw" stays NaN.
     */
    private fun JSONObject.optFloatOrNaN(k: String, fallback: Float = Float.NaN): Float =
        optDouble(k, Double.NaN).let { if (it.isNaN()) fallback else it.toFloat() }

    /**
     * Adds only the speech-bubble settings that differ from the defaults parseBubble falls back
     * to. Each check here is paired with a fallback there, for example fitMin 10, fitMax 160,
     * lineH 1, tracking 0, tail/shadow/bold true, italic false.
     */
    private fun bubbleJson(e: TextEl, o: JSONObject): JSONObject {
        // `bu` eski şekil adını taşır; gerçek şekil farklıysa `shape`e yazılır
        if (e.bubble != e.bubble.legacy) o.put("shape", e.bubble.key)
        o.putFloatIfSet("bw", e.bw)
        o.putFloatIfSet("bh", e.bh)
        o.putFloatIfSet("corner", e.corner)
        if (!e.tail) o.put("tail", false)
        o.putFloatIfSet("tailW", e.tailW)
        // Zero is the reader's fallback for tailCurve, so it is not stored.
        if (e.tailCurve != 0f) o.putFloatIfSet("tailCurve", e.tailCurve)
        o.putFloatIfSet("stroke", e.stroke)
        // The same constant is the reader's fallback for "strokeColor", so the default color never
        // appears in the file.
        if (e.strokeColor != -14738642) o.put("strokeColor", e.strokeColor)   // varsayılan kontur rengi
        if (!e.shadow) o.put("shadow", false)
        o.putFloatIfSet("pad", e.pad)
        o.putFloatIfSet("padY", e.padY)
        if (!e.bold) o.put("bold", false)
        if (e.italic) o.put("italic", true)
        if (e.align != HAlign.CENTER) o.put("align", e.align.key)
        if (e.valign != VAlign.MIDDLE) o.put("valign", e.valign.key)
        if (e.fit != TextFit.GROW) o.put("fit", e.fit.key)
        if (e.fitMin != 10f) o.putFloatIfSet("fitMin", e.fitMin)
        if (e.fitMax != 160f) o.putFloatIfSet("fitMax", e.fitMax)
        if (e.lineH != 1f) o.putFloatIfSet("lineH", e.lineH)
        if (e.tracking != 0f) o.putFloatIfSet("tracking", e.tracking)
        // Text effects are written when they have content or carry preserved unknown keys.
        e.tfx?.let { fx -> if (!fx.isEmpty || fx.extra != null) o.put("tfx", fx.toJson()) }
        // metne özel bilinmeyen alanlar geri yazılır (çekirdeği ezmez)
        e.extra?.let { x -> x.fKeys().forEach { k -> if (!o.has(k)) o.put(k, x.get(k)) } }
        // Unknown text keys were merged above only where the key was absent, so every core and
        // bubble field wins.
        return o
    }

    /**
     * Mutates the TextEl built by parseCore and returns the same object. Every bubble field is
     * assigned, using the fallback when the key is absent, so values set by the constructor for
     * these fields are replaced.
     */
    private fun parseBubble(o: JSONObject, e: TextEl): TextEl {
        // An empty or unknown "shape" key leaves the bubble chosen from "bu" in place.
        o.optString("shape", "").takeIf { it.isNotEmpty() }?.let { k ->
            Bubble.entries.firstOrNull { it.key == k }?.let { e.bubble = it }
        }
        e.bw = o.optFloatOrNaN("bw")
        e.bh = o.optFloatOrNaN("bh")
        e.corner = o.optFloatOrNaN("corner")
        // optBoolean returns its default for a missing or non-boolean value, so a file without
        // "tail" gets a tail.
        e.tail = o.optBoolean("tail", true)
        e.tailW = o.optFloatOrNaN("tailW")
        e.tailCurve = o.optFloatOrNaN("tailCurve", 0f)
        e.stroke = o.optFloatOrNaN("stroke")
        e.strokeColor = o.optInt("strokeColor", -14738642)
        e.shadow = o.optBoolean("shadow", true)
        e.pad = o.optFloatOrNaN("pad")
        e.padY = o.optFloatOrNaN("padY")
        e.bold = o.optBoolean("bold", true)
        e.italic = o.optBoolean("italic", false)
        // optString returns "" for a missing key. When no entry's key matches the stored string,
        // the default alignment is used.
        e.align = HAlign.entries.firstOrNull { it.key == o.optString("align") } ?: HAlign.CENTER
        e.valign = VAlign.entries.firstOrNull { it.key == o.optString("valign") } ?: VAlign.MIDDLE
        e.fit = TextFit.entries.firstOrNull { it.key == o.optString("fit") } ?: TextFit.GROW
        e.fitMin = o.optFloatOrNaN("fitMin", 10f)
        e.fitMax = o.optFloatOrNaN("fitMax", 160f)
        e.lineH = o.optFloatOrNaN("lineH", 1f)
        e.tracking = o.optFloatOrNaN("tracking", 0f)
        e.tfx = TextFx.fromJson(o.optJSONObject("tfx"))
        // metne özel bilinmeyen alanlar → extra
        val ex = JSONObject(); o.fKeys().forEach { k -> if (k !in TEXT_KNOWN) ex.put(k, o.get(k)) }
        // extra is assigned only when something was collected, so an element without unknown keys
        // keeps its previous extra value.
        if (ex.length() > 0) e.extra = ex
        return e
    }

    /**
     * JSON → proje. [fallbackId], dosyada "id" alanı boşsa kullanılır; o da
     * yoksa [JSONException] atılır.
     */
    fun fromJson(o: JSONObject, fallbackId: String? = null): Project {
        // Layers are read first because the frame loop below pads each frame's element lists to
        // the number of layers.
        val layers = mutableListOf<Layer>()
        val layersJson = o.getJSONArray("layers")
        for (i in 0 until layersJson.length()) {
            val lo = layersJson.getJSONObject(i)
            // getString makes the name mandatory and throws JSONException when it is missing. A
            // blank or missing id gets a fresh one from Layer.newId.
            val lay = Layer(
                name = lo.getString("n"),
                visible = lo.optBoolean("v", true),
                locked = lo.optBoolean("l", false),
                opacity = lo.optDouble("op", 1.0).toFloat(),
                blend = try {
                    // Any unknown or malformed blend name falls back to NORMAL instead of failing
                    // the load.
                    LayerBlend.valueOf(lo.optString("bl", "NORMAL"))
                } catch (_: Throwable) { LayerBlend.NORMAL },
                id = lo.optString("id", "").ifBlank { Layer.newId() },
                px = optFloat(lo, "px"),
                py = optFloat(lo, "py"),
            )
            lay.isStatic = lo.optBoolean("static", false)
            lay.anim = ElemAnim.fromJson(lo.optJSONObject("anim"))
            // bilinmeyen katman alanları → extra
            val le = JSONObject()
            // Keys outside LAYER_KNOWN are kept so toJson can write them back.
            lo.fKeys().forEach { k -> if (k !in LAYER_KNOWN) le.put(k, lo.get(k)) }
            if (le.length() > 0) lay.extra = le
            layers.add(lay)
        }

        // A missing "rig" array gives an empty bone list. A missing kind becomes "".
        val rigKind = o.optString("rigKind", "")
        val bones = mutableListOf<Bone>()
        val bonesJson = o.optJSONArray("rig") ?: JSONArray()
        for (i in 0 until bonesJson.length()) {
            // Only arrays with more than 6 entries supply min and max from indices 5 and 6.
            // Shorter arrays, such as the 5-entry form written for unlimited bones, get NaN for
            // both.
            val ba = bonesJson.getJSONArray(i)
            // 6. ve 7. elemanlar açı sınırı — yoksa serbest (NaN)
            bones.add(Bone(ba.getInt(0), ba.getDouble(1).toFloat(), ba.getDouble(2).toFloat(),
                ba.getDouble(3).toFloat(), ba.getDouble(4).toFloat(),
                if (ba.length() > 6) ba.getDouble(5).toFloat() else Float.NaN,
                if (ba.length() > 6) ba.getDouble(6).toFloat() else Float.NaN))
        }
        val groups = mutableListOf<RigGroup>()
        // eski dosyalarda yok → boş
        val gJson = o.optJSONArray("groups")
        // A missing "groups" array leaves the list empty, while "s" and "c" are mandatory in each
        // group that is present.
        if (gJson != null) for (i in 0 until gJson.length()) {
            val g = gJson.getJSONObject(i)
            // look and skin become null when the JSON value is null, missing or blank. Missing
            // kind becomes "humanoid" and missing scale 1.
            val grp = RigGroup(g.optString("n"), g.getInt("s"), g.getInt("c"),
                g.optString("k", "humanoid"), g.optDouble("sc", 1.0).toFloat(),
                if (g.isNull("look")) null else g.optString("look").ifBlank { null })
            grp.anim = ElemAnim.fromJson(g.optJSONObject("anim"))
            // A missing group id becomes "". The id pass at the end runs on the assembled project.
            grp.id = g.optString("id", "")
            grp.skin = if (g.isNull("skin")) null else g.optString("skin").ifBlank { null }
            groups.add(grp)
        }

        // "frames" is mandatory. getJSONArray throws JSONException when it is missing.
        val frames = mutableListOf<Frame>()
        val framesJson = o.getJSONArray("frames")
        for (i in 0 until framesJson.length()) {
            val fo = framesJson.getJSONObject(i)
            val ang = mutableMapOf<Int, Float>()
            // Map keys are parsed with toInt here and in the off, sx and sz maps, so a non-numeric
            // key throws NumberFormatException. Pins and "st" skip such keys instead.
            fo.optJSONObject("ang")?.let { e ->
                e.fKeys().forEach { key -> ang[key.toInt()] = e.getDouble(key).toFloat() }
            }
            val off = mutableMapOf<Int, FloatArray>()
            fo.optJSONObject("off")?.let { oo ->                        // yoksa → boş
                oo.fKeys().forEach { key ->
                    val a = oo.getJSONArray(key)
                    // Each offset must be an array with at least two numbers.
                    off[key.toInt()] = floatArrayOf(a.getDouble(0).toFloat(), a.getDouble(1).toFloat())
                }
            }
            // ölçekler — yoksa → boş; `sz` 0.05..20 aralığına sıkıştırılır
            val scaleX = mutableMapOf<Int, Float>()
            fo.optJSONObject("sx")?.let { a ->
                a.fKeys().forEach { k -> scaleX[k.toInt()] = a.getDouble(k).toFloat() }
            }
            val scaleZ = mutableMapOf<Int, Float>()
            fo.optJSONObject("sz")?.let { a ->
                a.fKeys().forEach { k -> scaleZ[k.toInt()] = a.getDouble(k).toFloat().coerceIn(0.05f, 20f) }
            }
            // IK hedef pinleri — yoksa → boş; geçersiz anahtar/dizi atlanır
            val pins = mutableMapOf<Int, FloatArray>()
            fo.optJSONObject("pin")?.let { po ->
                po.fKeys().forEach { key ->
                    val a = po.optJSONArray(key) ?: return@forEach
                    // Pins with a non-numeric key, a non-array value or fewer than two numbers are
                    // dropped silently.
                    key.toIntOrNull()?.let { if (a.length() >= 2) pins[it] = floatArrayOf(a.getDouble(0).toFloat(), a.getDouble(1).toFloat()) }
                }
            }
            // dx and dy default to 0 when absent.
            val pose = Pose(fo.optDouble("dx", 0.0).toFloat(), fo.optDouble("dy", 0.0).toFloat(), ang,
                off,
                scaleX,
                scaleZ,
                pins,
                // `st` — yoksa → boş
                mutableMapOf<Int, Float>().apply {
                    // "st" values are clamped to 0.05..20 the same way. A non-numeric value reads
                    // as 1.0 through optDouble's default.
                    fo.optJSONObject("st")?.let { s ->
                        s.fKeys().forEach { k ->
                            k.toIntOrNull()?.let { put(it, s.optDouble(k, 1.0).toFloat().coerceIn(0.05f, 20f)) }
                        }
                    }
                })
            val ls = mutableListOf<MutableList<Element>>()
            val lja = fo.getJSONArray("layers")
            for (li in 0 until lja.length()) {
                val ea = lja.getJSONArray(li); val elements = mutableListOf<Element>()
                for (ei in 0 until ea.length()) {
                    // parseElement returns null for an unknown type code, and such elements are
                    // dropped rather than failing the frame.
                    val eo = ea.getJSONObject(ei); val el = parseElement(eo)
                    if (el != null) {
                        // Metadata is read after the element is built, and the id is set last from
                        // "id", defaulting to "".
                        ElementMeta.read(el, eo)
                        el.id = eo.optString("id", "")
                        elements.add(el)
                    }
                }
                ls.add(elements)
            }
            // Frames with fewer element lists than there are project layers are padded with empty
            // lists. Extra lists beyond the layer count are kept as they are. A missing or sub-1
            // hold then becomes 1.
            while (ls.size < layers.size) ls.add(mutableListOf())
            // tutma — yoksa/<1 → 1
            frames.add(Frame(ls, pose, fo.optInt("hold", 1).coerceAtLeast(1)).apply { id = fo.optString("id", "") })
        }

        // Clips are optional. Within each clip "src" is mandatory, a missing "pp" becomes -1 and a
        // missing envelope becomes an empty array.
        val clips = mutableListOf<AudioClip>()
        val clipsJson = o.optJSONArray("clips")
        if (clipsJson != null) for (i in 0 until clipsJson.length()) {
            val c = clipsJson.getJSONObject(i)
            clips.add(AudioClip(c.getString("src"), c.optString("n"),
                c.optDouble("st", 0.0).toFloat(), c.optDouble("vol", 1.0).toFloat(),
                c.optInt("pp", -1),
                c.optDouble("dur", 0.0).toFloat(),
                fl(c.optJSONArray("env")))
                .apply { id = c.optString("id", "") })
        }

        // efektlerin okunması için proje sonu
        val keyMode = o.optBoolean("keyMode", false)
        // Here the length is computed so effects can be bounded by it. In key mode it is "dur"
        // (default 3). Otherwise it is the summed holds divided by fps: holds 1, 2, 1 at 8 fps
        // give 4 / 8 = 0.5. coerceAtLeast(1) keeps an fps of 0 from dividing by zero.
        val fps = o.optInt("fps", 8)
        val duration = if (keyMode) o.optDouble("dur", 3.0).toFloat()
        else frames.sumOf { it.hold }.toFloat() / fps.coerceAtLeast(1)   // toplam kare (tutmalı)
        val fx = mutableListOf<Effect>()
        val fxJson = o.optJSONArray("fx")
        if (fxJson != null) for (i in 0 until fxJson.length()) {
            // Non-object entries and effects that effectFrom rejects (null) are skipped.
            fxJson.optJSONObject(i)?.let { e -> FxJson.effectFrom(e, duration)?.let { fx.add(it) } }
        }

        // A blank id takes fallbackId, and without one the load fails with JSONException.
        // Non-positive sizes become 1080, and a blank name becomes "Jointo".
        val pr = Project(
            id = o.optString("id").ifBlank { fallbackId ?: throw JSONException("id yok") },
            name = o.optString("name").ifBlank { "Jointo" },
            width = o.optInt("w", 1080).let { if (it > 0) it else 1080 },
            height = o.optInt("h", 1080).let { if (it > 0) it else 1080 },
            fps = fps,
            format = o.optString("format", "GIF"),
            bgColor = o.optInt("bg", 0xFFFFFFFF.toInt()),
            bgImage = if (o.isNull("bgImage")) null else o.optString("bgImage"),
            layers = layers, frames = frames, rig = Rig(bones, rigKind, groups),
            updatedAt = o.optLong("updatedAt"),
            music = if (o.isNull("music")) null else o.optString("music").ifBlank { null },
            musicName = if (o.isNull("musicName")) null else o.optString("musicName").ifBlank { null },
            keyMode = keyMode,
            tracks = KeyAnim.fromJson(o.optJSONArray("tracks")).toMutableList(),
            duration = o.optDouble("dur", 3.0).toFloat(),
            clips = clips,
            musicVolume = o.optDouble("musicVol", 1.0).toFloat(),
            softJoints = o.optBoolean("soft", true),
            fx = fx,
            scene = FxJson.sceneFrom(o.optJSONObject("scene")),
            idleBreath = o.optJSONObject("idle")?.optBoolean("breath", false) ?: false,
        )
        // idle: blink okunur, bilinmeyen idle alanları idleExtra'da korunur
        o.optJSONObject("idle")?.let { io ->
            pr.idleBlink = io.optBoolean("blink", false)
            // Idle keys other than breath and blink are preserved. toJson copies them back before
            // putting breath and blink.
            val ext = JSONObject()
            io.fKeys().forEach { k -> if (k != "breath" && k != "blink") ext.put(k, io.get(k)) }
            if (ext.length() > 0) pr.idleExtra = ext
        }
        // World, camera-follow, movie-clip, path and comment data are delegated to their own
        // readers with possibly null input.
        pr.world = SceneWorld.worldFrom(o.optJSONObject("world"))
        pr.camFollow.addAll(CameraFollow.fromJson(o.optJSONArray("camFollow")))
        pr.mclips.addAll(MovieClips.read(o.optJSONArray("mclips")))
        // Non-numeric depth values are skipped, and the rest are clamped to 0..1: 1.4 becomes 1
        // and -0.2 becomes 0.
        o.optJSONObject("depth")?.let { d ->    // yoksa → boş; değerler 0..1
            d.fKeys().forEach { id ->
                val dv = d.optDouble(id, Double.NaN)
                if (!dv.isNaN()) pr.depth[id] = dv.toFloat().coerceIn(0f, 1f)
            }
        }
        // bgMode / bgTileW — geçersizse varsayılan ("cover", 0)
        pr.bgMode = o.optString("bgMode", "cover").let { m -> if (m in BgMode.ALL) m else "cover" }
        // Zero, negative or NaN tile widths all become 0, the unset value that toJson omits.
        pr.bgTileW = o.optDouble("bgTileW", 0.0).toFloat().let { if (it > 0f && !it.isNaN()) it else 0f }
        // 3B sahne — okunamazsa ham nesne aşağıda bilinmeyen alan olarak korunur
        o.optJSONObject("scene3d")?.let { s3 ->
            runCatching { SceneModel.fromJson(s3) }
                .onSuccess { pr.scene3d = it }
                .onFailure {
                    // On failure the error is only logged and scene3d stays null, which triggers
                    // the raw copy kept in extra below.
                    System.err.println("Jointo: 3B sahne okunamadı, olduğu gibi korunuyor: $it")
                }
        }
        pr.paths.addAll(MotionPaths.fromJson(o.optJSONArray("paths")))
        pr.comments.addAll(Comments.fromJson(o.optJSONArray("comments")))
        // bilinmeyen üst düzey alanlar → extra (şema 1'e kadar "schema" saklanmaz)
        val ex = JSONObject()
        // Schema values up to 1 are dropped, so toJson writes the current SCHEMA. Higher values
        // are kept in extra and written back unchanged.
        o.fKeys().forEach { k ->
            if (k !in KNOWN && !(k == "schema" && o.optInt("schema", 0) <= 1)) ex.put(k, o.get(k))
        }
        // "scene3d" is in KNOWN, so the loop above skipped it. When parsing failed, the raw object
        // is put into extra, and because pr.scene3d is null toJson writes it back untouched.
        if (pr.scene3d == null && o.has("scene3d")) ex.put("scene3d", o.get("scene3d"))
        if (ex.length() > 0) pr.extra = ex
        // These passes run on the fully assembled project, after extra is attached, in this fixed
        // order.
        Characters.migrate(pr)
        Bubbles.migrate(pr)
        pr.relinkStatic()
        Ids.ensure(pr)
        return pr
    }

    /** Çekirdek öğe + `anim` + bilinmeyen alanlar (`extra`). */
    private fun parseElement(o: JSONObject): Element? = parseCore(o)?.also { e ->
        e.anim = ElemAnim.fromJson(o.optJSONObject("anim"))
        // Keys not known for the element's type code go into extra. Text elements are skipped
        // because parseBubble collects theirs with TEXT_KNOWN.
        if (e !is TextEl) ELEMENT_KNOWN[o.getString("t")]?.let { known ->
            val ex = JSONObject()
            o.fKeys().forEach { k -> if (k !in known) ex.put(k, o.get(k)) }
            if (ex.length() > 0) e.extra = ex
        }
        // okunamayan grafik tanımı extra'da korunur
        if (e is ImageEl && e.chart == null && o.has("chart")) {
            // "chart" is a known image key, so the loop above did not keep it. When
            // ChartSpec.fromJson yields null, the raw chart is stored in extra. elementCore then
            // writes no chart, and elementJson restores it from extra.
            e.extra = (e.extra ?: JSONObject()).put("chart", o.get("chart"))
        }
    }

    /**
     * Builds the bare element for a type code. Keys read with getXxx are mandatory and throw
     * JSONException when absent, while a missing "p" array becomes empty.
     */
    private fun parseCore(o: JSONObject): Element? {
        val arr = o.optJSONArray("p") ?: JSONArray()
        // A missing "t" throws. An unrecognised code yields null so the caller can skip the
        // element.
        return when (o.getString("t")) {
            "f" -> Fill(IntArray(arr.length()) { arr.getInt(it) }, o.optInt("k", 2), o.getInt("c"), o.optInt("b", -1))
            "i" -> ImageEl(o.getString("src"), o.getDouble("x").toFloat(), o.getDouble("y").toFloat(),
                o.getDouble("w").toFloat(), o.getDouble("h").toFloat(), o.optDouble("rt", 0.0).toFloat(),
                o.optInt("b", -1), o.optLong("tn", 0L).toInt(), o.optBoolean("fx", false), o.optString("r", ""))
                .apply {
                    frame = ElFrame.fromJson(o.optJSONObject("frm"))
                    chart = ChartSpec.fromJson(o.optJSONObject("chart"))
                    alt = o.optString("alt", "")
                }
            "p" -> {
                // An unknown part kind falls back to ELLIPSE.
                val kind = runCatching { PartKind.valueOf(o.getString("k")) }.getOrDefault(PartKind.ELLIPSE)
                Part(kind, fl(arr), o.getInt("c"), o.optInt("sc", 0), o.optDouble("sw", 0.0).toFloat(),
                    o.optBoolean("sh", true), o.optInt("b", -1),
                    // rolsüz eski ağız parçası (22 sayılı gölgesiz POLY) "mouth" sayılır
                    o.optString("r", "").ifEmpty {
                        // A part with no role that is a POLY with exactly 22 numbers and no shadow
                        // is given the role "mouth". Any other part without a role gets "".
                        if (o.getString("k") == "POLY" && arr.length() == 22 && !o.optBoolean("sh", true)) "mouth" else ""
                    })
            }
            "s" -> Stroke(fl(arr), o.getInt("c"), o.getDouble("w").toFloat(), o.optBoolean("e"), o.optInt("b", -1),
                runCatching { Brush.valueOf(o.optString("br", "PEN")) }.getOrDefault(Brush.PEN),
                o.optDouble("a", 1.0).toFloat(), o.optInt("sd", 1),
                o.optJSONArray("pr")?.let { fl(it) })
            "x" -> {
                // Unknown font or legacy bubble names fall back to ROUND and NONE. parseBubble
                // then applies the "shape" key and the other bubble fields.
                val font = runCatching { TextFont.valueOf(o.optString("f", "ROUND")) }.getOrDefault(TextFont.ROUND)
                val bubble = runCatching { Bubble.valueOf(o.optString("bu", "NONE")) }.getOrDefault(Bubble.NONE)
                // Missing size, color, bubble color and tail position use the fallbacks passed
                // here (48, the given color ints, -60 and 110), while x and y are mandatory.
                parseBubble(o, TextEl(o.optString("tx"), o.getDouble("x").toFloat(), o.getDouble("y").toFloat(),
                    o.optDouble("sz", 48.0).toFloat(), o.optInt("c", -16777216), font, bubble,
                    o.optInt("bc", -1), o.optDouble("tlx", -60.0).toFloat(), o.optDouble("tly", 110.0).toFloat(),
                    o.optDouble("rt", 0.0).toFloat(), o.optInt("b", -1)))
            }
            else -> null
        }
    }
}
