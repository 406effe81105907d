package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Template catalog. The seed is templates/catalog.json in the resources; an
 * updated copy can be downloaded from a URL. Template bodies are RECIPES
 * (positions per scene aspect, relative 0..1) that build() turns into real
 * projects (elements + rig + motions + FX).
 */
object TemplateCatalog {

    const val CATALOG = "/templates/catalog.json"
    const val RECIPE_V = 1

    @Volatile private var cached: Data? = null

    class Data(val purposes: List<TemplatePurpose>, val templates: List<TemplateDef>)

    /** The remote catalog URL — JVM property first, then environment variable; blank means none. */
    fun getRemoteUrl(): String? =
        (System.getProperty("jointo.templates.url") ?: System.getenv("JOINTO_TEMPLATES_URL"))
            ?.trim()?.ifBlank { null }

    val remoteFile get() = File(AppDirs.data, "templates/catalog.json")

    /** Translatable captions are stored in the catalog as language → text maps. */
    private fun names(o: JSONObject?): Map<String, String> {
        if (o == null) return emptyMap()
        return buildMap { for (k in o.keys()) put(k, o.optString(k)) }
    }

    val purposes get() = data.purposes
    val all get() = data.templates
    val data: Data
        get() = cached ?: load().also { cached = it }

    private fun load(): Data {
        val local = runCatching {
            // A missing resource gives empty text; JSONObject then throws, and the catalog falls
            // back to empty.
            val text = (Res.bytes(CATALOG) ?: ByteArray(0)).toString(Charsets.UTF_8)
            parse(JSONObject(text))
        }.getOrElse {
            System.err.println("Jointo: şablon kataloğu okunamadı: $it"); Data(emptyList(), emptyList())
        }
        val remote = runCatching {
            // A missing or unparseable downloaded file falls back to the seed alone.
            remoteFile.takeIf { it.isFile }?.readText()?.let { parse(JSONObject(it), true) }
        }.getOrNull() ?: return local
        // A downloaded catalog is merged into the seed by id; the seed's other entries stay.
        return merge(local, remote)
    }

    /**
     * Merges the seed with the downloaded catalog: templates and purposes are
     * matched by id and the remote one wins; remote-only entries are added.
     */
    fun merge(local: Data, remote: Data): Data {
        val remoteTplIds = remote.templates.mapTo(HashSet()) { it.id }
        val remotePurposeIds = remote.purposes.mapTo(HashSet()) { it.id }
        // Matching is by template id, which is "recipe@aspect", so it works per aspect. If a
        // remote recipe drops an aspect, the seed's template for that aspect stays. Kept seed
        // entries come first and remote entries are appended after them.
        val templates = local.templates.filterNot { it.id in remoteTplIds } + remote.templates
        val purposes = local.purposes.filterNot { it.id in remotePurposeIds } + remote.purposes
        return Data(purposes, templates)
    }

    /** Downloads the remote catalog; returns the template count on success. */
    fun refresh(): Int {
        val url = getRemoteUrl() ?: return 0
        return runCatching {
            val con = URI(url).toURL().openConnection() as HttpURLConnection
            con.connectTimeout = 6_000; con.readTimeout = 10_000
            con.setRequestProperty("Accept", "application/json")
            // Identifies the app build to the server.
            con.setRequestProperty("X-Jointo-App", "desktop/" + (System.getProperty("jointo.version") ?: "dev"))
            val text = con.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            parse(JSONObject(text), true)   // validate before saving — broken remotes never replace good ones
                .takeIf { it.templates.isNotEmpty() }?.let {
                    remoteFile.parentFile.mkdirs()
                    // The temp file sits next to the target, so a failed write leaves the previous
                    // downloaded catalog in place.
                    AtomicFiles.replace(File(remoteFile.parentFile, "catalog.tmp"), remoteFile,
                        text.toByteArray(Charsets.UTF_8))
                    // Dropping the cache makes the next access to data reload and re-merge the
                    // seed with the new file.
                    cached = null
                    it.templates.size
                } ?: 0
        }.getOrElse { System.err.println("Jointo: şablon kataloğu indirilemedi: $it"); 0 }
    }

    fun byId(id: String) = all.firstOrNull { it.id == id }

    fun filter(f: TemplateFilter): List<TemplateDef> = all.filter { t ->
        if (f.purpose != null && t.purpose != f.purpose) return@filter false
        if (f.aspect != null && t.aspect != f.aspect) return@filter false
        if (f.dur != null && !f.dur.has(t.dur)) return@filter false
        if (f.query.isNotBlank() && !HomeSearch.matches(f.query, t.searchText)) return@filter false
        true
    }

    fun parse(o: JSONObject, remote: Boolean = false): Data {
        val purposes = o.optJSONArray("purposes")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
                TemplatePurpose(it.getString("id"), names(it.optJSONObject("n")))
            }
        } ?: emptyList()
        // One template per (recipe × listed aspect); aspects that are not known are skipped.
        val out = ArrayList<TemplateDef>()
        // Per-purpose search tags: all localized names of the purpose, space-joined.
        val purposeTags = (o.optJSONArray("purposes") ?: JSONArray()).let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                .associate { it.optString("id") to names(it.optJSONObject("n")).values.joinToString(" ") }
        }
        val ra = o.optJSONArray("recipes") ?: JSONArray()
        for (i in 0 until ra.length()) {
            val r = ra.optJSONObject(i) ?: continue
            // A missing "v" counts as version 1.
            if (r.optInt("v", 1) > RECIPE_V) continue   // a newer recipe version this build cannot build
            val id = r.optString("id")
            if (id.isBlank()) continue
            r.optJSONArray("aspects")?.let { arr ->
                for (k in 0 until arr.length()) {
                    val a = aspectOf(arr.optString(k)) ?: continue
                    // The id combines recipe and aspect label, so each aspect's template stays
                    // distinct.
                    out += TemplateDef(
                        "$id@${a.label}", id, r.optString("purpose"), a,
                        r.optDouble("dur", 5.0).toFloat().coerceIn(1f, 30f),
                        names(r.optJSONObject("n")), names(r.optJSONObject("d")), r,
                        remote = remote, tags = purposeTags[r.optString("purpose")].orEmpty())
                }
            }
        }
        return Data(purposes, out)
    }

    fun aspectOf(label: String): Aspect? =
        Aspect.entries.firstOrNull { it.label == label }

    fun build(t: TemplateDef, name: String = t.label, preview: Boolean = false, lang: String = I18n.lang.code): Project {
        val r = t.body
        val a = t.aspect
        // An out-of-range fps is clamped to 4..24 rather than rejected.
        val fps = r.optInt("fps", 12).coerceIn(4, 24)
        // An unknown or empty scene name leaves the project without a background image.
        val scene = r.optString("scene", "").let { s -> Scene.entries.firstOrNull { it.name == s } }
        val p = Project(
            UUID.randomUUID().toString(), name,
            a.w, a.h, fps,
            "GIF", color(r.optString("bg", ""), 0xFFFFFFFF.toInt()),
            scene?.res).also { it.bgMode = Scene.modeFor(it.bgImage) }
        // All item sizes are fractions of the shorter canvas side, so they look alike across
        // aspects.
        val total = a.w.toFloat(); val tall = a.h.toFloat(); val side = minOf(total, tall)

        val baseFrame = Frame(ArrayList())
        val items = r.optJSONArray("items") ?: JSONArray()
        val hasBack = (0 until items.length()).any { items.optJSONObject(it)?.optString("z") == "back" }
        // Starts with no layers or frames so that p.layers and baseFrame.layers stay index-aligned
        // through addLayer.
        p.layers.clear(); p.frames.clear()

        // Adds a project layer together with its element list in the base frame.
        fun addLayer(n: String): Int {
            p.layers += Layer(n)
            baseFrame.layers.add(ArrayList())
            return p.layers.size - 1
        }

        // Layer order follows creation: the background layer first, then one layer per puppet,
        // then the lazily created front layer, which therefore ends up above the puppets.
        val bgIdx = if (hasBack) addLayer(tr("Arka plan öğeleri")) else -1
        var frontIdx = -1
        // The front layer is created lazily when the first front element lands.
        fun frontLayer(): Int { if (frontIdx < 0) frontIdx = addLayer(tr("Yazılar ve öğeler")); return frontIdx }

        /** A puppet's motion: rig group index, optional motion, mirroring and a
         *  time offset that desyncs its loop from the other puppets. */
        class PuppetMotion(val g: Int, val motion: Motion?, val flip: Boolean, val phase: Float)

        val motions = ArrayList<PuppetMotion>()
        val anims = ArrayList<Anim>()

        // First pass: puppets and characters get their own layers and are placed
        // at their recipe position.
        for (i in 0 until items.length()) {
            val o = items.optJSONObject(i) ?: continue
            val pos = at(o, a)
            val type = o.optString("t")
            if (type == "puppet" || type == "char") {
                val built = if (type == "puppet") {
                    val kind = PuppetKind.entries.firstOrNull { k -> k.name == o.optString("k") } ?: continue
                    // The limit is checked before building, so extra puppets and characters are
                    // skipped without being created.
                    if (p.rig.groups.size >= 4) continue      // at most 4 puppets per scene
                    Puppets.build(kind, p).also { p.rig.groups.last().name = kind.label }
                } else {
                    val look = Characters.presets.getOrNull(o.optInt("i", 0)) ?: continue
                    if (p.rig.groups.size >= 4) continue
                    Characters.build(look, p)
                }
                val li = addLayer(p.rig.groups.last().name)
                baseFrame.layers[li].addAll(built)
                // This assumes the build just appended its group as the last one.
                val g = p.rig.groups.size - 1
                // Placement works on the project's frames, so the base frame is the only one.
                p.frames.clear(); p.frames.add(baseFrame)
                // Puppet height: the aspect's size override or "h", as a fraction of the shorter
                // side; 0.5 at 1080×1920 gives 540 px.
                val frac = if (pos[2].isNaN()) o.optDouble("h", 0.5) else pos[2]
                val puppetHeight = frac.toFloat() * side
                Reframe.placeGroup(p, p.rig.groups[g],
                    (pos[0] * total).toFloat(), (pos[1] * tall).toFloat(), puppetHeight)
                motions += PuppetMotion(g,
                    Motion.entries.firstOrNull { m -> m.name == o.optString("m") },
                    o.optBoolean("flip"), o.optDouble("ph", 0.0).toFloat())
            }
        }
        if (p.rig.groups.isNotEmpty()) p.rig.kind = "humanoid"
        // Without puppets no placement has added the base frame, so it is added here.
        if (p.frames.isEmpty()) p.frames.add(baseFrame)

        // Second pass: text, logos and catalog elements.
        for (i in 0 until items.length()) {
            val o = items.optJSONObject(i) ?: continue
            val pos = at(o, a)
            val px = (pos[0] * total).toFloat(); val py = (pos[1] * tall).toFloat()
            // Items without "back" go to the front layer (-1).
            val li = if (o.optString("z") == "back") bgIdx else -1
            val el: Element = when (o.optString("t")) {
                "text" -> {
                    val txt = str(o.optJSONObject("s"), lang)
                    if (txt.isBlank()) continue
                    val bubble = Bubble.entries.firstOrNull { b -> b.key == o.optString("b", "none") } ?: Bubble.NONE
                    // Size: the aspect override or the recipe's fraction of the shorter canvas side.
                    val frac = if (pos[2].isNaN()) o.optDouble("sz", 0.07) else pos[2]
                    val size = frac.toFloat() * side
                    val scale = side / 1000f
                    val textColor = color(o.optString("c"), 0xFF2B2140.toInt())
                    val font = TextFont.entries.firstOrNull { f -> f.name == o.optString("f") } ?: TextFont.ROUND
                    val te = TextEl(txt, px, py, size, textColor, font, bubble)
                    // The bubble preset applies first; the recipe's own colours
                    // (c/bc/sc) then override the preset's.
                    val preset = o.optString("preset", "").takeIf { s -> s.isNotEmpty() }
                        ?.let { s -> Bubbles.Preset.entries.firstOrNull { pr -> pr.name == s } }
                    if (preset != null) Bubbles.applyPreset(te, preset, scale)
                    // The preset may change bubble and size, so the recipe's values are set again
                    // afterwards.
                    te.bubble = bubble; te.size = size
                    if (o.has("c")) te.color = color(o.optString("c"), te.color)
                    if (o.has("bc")) te.bubbleColor = color(o.optString("bc"), te.bubbleColor)
                    if (o.has("sc")) {
                        te.strokeColor = color(o.optString("sc"), te.strokeColor)
                        // NaN stroke means no stroke width has been set yet; 4 px scaled to the
                        // canvas is used.
                        if (te.stroke.isNaN()) te.stroke = 4f * scale
                    }
                    if (bubble == Bubble.NONE) te.shadow = false   // no bubble: no shadow
                    te.bw = (o.optDouble("w", 0.8) * total).toFloat()
                    te.pad = 16f * scale * 1.4f    // padding scales with the canvas
                    // Tail coordinates are fractions of the shorter side, like sizes.
                    o.optJSONArray("tail")?.let { tl -> te.tailX = (tl.optDouble(0) * side).toFloat(); te.tailY = (tl.optDouble(1) * side).toFloat() }
                    if (!o.has("tail")) te.tail = false   // no tail unless the recipe gives one
                    te.rot = o.optDouble("rot", 0.0).toFloat()
                    // Template text grows its bubble instead of shrinking the font.
                    te.fit = TextFit.GROW
                    Bubbles.resolve(te, p)    // bubble shape first, then fit the text into the canvas region
                    Reframe.fitText(p, te, Reframe.region(p))
                    te
                }
                "el", "logo" -> {
                    // A logo uses the BrandKit file when there is one; otherwise the item's catalog element.
                    val logo = if (o.optString("t") == "logo") BrandKit.kit.logo?.takeIf { f -> File(f).isFile } else null
                    val frac = if (pos[2].isNaN()) o.optDouble("w", 0.25) else pos[2]
                    val w = frac.toFloat() * side
                    if (logo != null) {
                        // The height keeps the bitmap's aspect ratio; if the bitmap can't be
                        // loaded, the logo is square.
                        val bh = BitmapCache.get(logo)?.let { b -> w * b.height / b.width } ?: w
                        ImageEl(logo, px, py, w, bh, o.optDouble("rot", 0.0).toFloat())
                    } else {
                        val item = ElementCatalog.byId(o.optString("id")) ?: continue
                        ElementCatalog.makeImage(p, item, px, py, w, preview)
                            ?.also { e ->
                                e.rot = o.optDouble("rot", 0.0).toFloat()
                                if (o.has("tint")) e.tint = color(o.optString("tint"), 0)
                                e.flipX = o.optBoolean("flip")
                            } ?: continue
                    }
                }
                else -> continue
            }
            // Every element joins the base frame; animated elements are also kept
            // for the per-frame replay below.
            val at = li.takeIf { it >= 0 } ?: frontLayer()
            baseFrame.layers[at].add(el)
            val an = o.optString("anim", "")
            if (an.isNotEmpty()) {
                val (w0, h0, s0) = when (el) {
                    is ImageEl -> Triple(el.w, el.h, 0f)
                    is TextEl -> Triple(el.bw, el.bh, el.size)
                    else -> Triple(0f, 0f, 0f)
                }
                // Base geometry is read after rotation and tint are applied, so animation offsets
                // add to the recipe's values.
                val rot0 = (el as? ImageEl)?.rot ?: (el as? TextEl)?.rot ?: 0f
                val ex = (el as? ImageEl)?.x ?: (el as? TextEl)?.x ?: 0f
                val ey = (el as? ImageEl)?.y ?: (el as? TextEl)?.y ?: 0f
                anims += Anim(el, an, o.optDouble("amp", 0.04).toFloat(),
                    o.optDouble("per", 1.6).toFloat().coerceAtLeast(0.2f),
                    o.optDouble("dl", 0.0).toFloat(),
                    x = ex, y = ey, rot = rot0,
                    w = w0, h = h0, size = s0)
            }
        }

        // The base frame is done: build the frames from puppet motions and element animations.
        val n = (t.dur * fps).roundToInt().coerceIn(1, 600)
        val frames = ArrayList<Frame>(n)
        // Each puppet's root offset in the base frame, before any motion.
        val baseOff = HashMap<Int, FloatArray>()
        for (m in motions) {
            // Offsets are captured before any frame pose is set, and copied so that later pose
            // changes cannot alter them.
            val o = baseFrame.pose.offsetOf(p.rig.groups[m.g].root)
            baseOff[m.g] = o.copyOf()
        }
        for (i in 0 until n) {
            // Frame 0 is the base frame itself; the other frames are copied before the replay
            // below changes any element, so each copy starts from the unanimated geometry.
            val f = if (i == 0) baseFrame else baseFrame.deepCopy()
            val pose = Pose()
            for (m in motions) {
                val g = p.rig.groups[m.g]
                val off = baseOff[m.g] ?: floatArrayOf(0f, 0f)
                if (m.flip) pose.sx[g.root] = -1f
                val motion = m.motion
                if (motion == null) {
                    // No motion: the puppet keeps its base offset.
                    pose.setOffset(g.root, off[0], off[1]); continue
                }
                // Interpolate between the motion's neighbouring key poses
                // (8 per second, shifted by the puppet's phase).
                val (sc, gh) = Templates.motionScale(p, g)
                // Key poses run at 8 per second. For example, at fps 12 with phase 0.1, frame 3 is
                // 0.25 s, so u = 2.8: keys 2 and 3 are blended 80% toward key 3. floorMod keeps
                // the key index in range for negative phases and wraps the loop.
                val u = (i / fps.toFloat() + m.phase) * 8f
                val k0 = floor(u).toInt(); val fr = u - k0
                val mp = Pose.lerp(motion.pose(Math.floorMod(k0, motion.frames), sc, gh),
                    motion.pose(Math.floorMod(k0 + 1, motion.frames), sc, gh), fr)
                for (bone in 0 until g.count) {
                    mp.angles[bone]?.let { pose.angles[g.start + bone] = it }
                    // Scale is multiplied rather than assigned so that the root's -1 mirror from
                    // flip combines with the motion's own scale; a factor of 1 changes nothing.
                    mp.sx[bone]?.let { if (it != 1f) pose.sx[g.start + bone] = (pose.sx[g.start + bone] ?: 1f) * it }
                }
                val dir = if (m.flip) -1f else 1f
                // The horizontal motion offset is mirrored together with the puppet, so a flipped
                // walk moves the other way.
                pose.setOffset(g.root, off[0] + mp.dx * dir, off[1] + mp.dy)
            }
            f.pose = pose; f.hold = 1
            frames += f
        }
        p.frames.clear(); p.frames.addAll(frames)
        // Animated elements are located once; replay them on their frames.
        if (anims.isNotEmpty()) {
            val where = anims.map { an ->
                val li = baseFrame.layers.indexOfFirst { layer -> layer.any { it === an.el } }
                li to baseFrame.layers.getOrNull(li)?.indexOfFirst { it === an.el }
            }
            for ((fi, f) in p.frames.withIndex()) {
                val time = fi / fps.toFloat()
                for ((ai, an) in anims.withIndex()) {
                    // An element that isn't found (a null index maps to -1) is skipped rather than
                    // failing.
                    val (li, ei) = where[ai]; val e = f.layers.getOrNull(li)?.getOrNull(ei ?: -1) ?: continue
                    animate(e, an, time, side)
                }
            }
        }

        // FX from the recipe; a negative end means the template's whole duration.
        r.optJSONArray("fx")?.let { fa ->
            for (i in 0 until fa.length()) {
                val o = fa.optJSONObject(i) ?: continue
                val k = FxKind.of(o.optString("k")) ?: continue
                // "en" values below zero, including the default, run the effect to the template's
                // end.
                val end = o.optDouble("en", -1.0).toFloat().let { if (it < 0f) t.dur else it }
                val fx = Effect.create(k, o.optDouble("st", 0.0).toFloat(), end)
                if (o.has("x")) fx.x = o.optDouble("x").toFloat()
                if (o.has("y")) fx.y = o.optDouble("y").toFloat()
                if (o.has("rate")) fx.rate = o.optDouble("rate").toFloat()
                p.fx += fx
            }
        }
        // Scene lights from the recipe.
        r.optJSONArray("lights")?.let { la ->
            for (i in 0 until la.length()) {
                val o = la.optJSONObject(i) ?: continue
                p.scene.lights += Light(Light.newId(), if (o.optBoolean("spot")) "spot" else "point",
                    o.optDouble("x", 0.5).toFloat(), o.optDouble("y", 0.3).toFloat(), o.optDouble("r", 0.35).toFloat(),
                    color(o.optString("c"), 0xFFFFE2A8.toInt()), o.optDouble("i", 1.0).toFloat())
            }
        }
        p.scene.mood = Mood.of(r.optString("mood", "none")).key
        p.scene.vignette = r.optDouble("vig", 0.0).toFloat()
        p.scene.shadows = r.optBoolean("shadows", p.rig.groups.isNotEmpty())   // shadows default on when there are puppets
        // Music: Pro tracks only with an active Pro licence.
        MusicTrack.entries.firstOrNull { it.name == r.optString("music") }?.let { mt ->
            if (!mt.pro || Pro.active) { p.music = mt.res; p.musicName = mt.label }
        }
        p.idleBlink = p.rig.groups.any { it.look != null }    // only groups with a look blink
        return p
    }

    /** Localized caption: the text in [lang], falling back to the Turkish text. */
    private fun str(o: JSONObject?, lang: String = I18n.lang.code): String = when {
        o == null -> ""
        // A blank text in the requested language also falls back to "tr".
        lang != "tr" && o.optString(lang).isNotBlank() -> o.optString(lang)
        else -> o.optString("tr")
    }

    /** Item position: an optional per-aspect override ("at": {"<aspect label>": [x, y, size]})
     *  wins over the base {x, y}; a missing or unparseable component falls back to
     *  the base value. */
    private fun at(o: JSONObject, a: Aspect): DoubleArray {
        val arr = o.optJSONObject("at")?.optJSONArray(a.label)
        // A NaN or missing override component falls back to the base value, which itself defaults
        // to the centre (0.5).
        val x = arr?.optDouble(0, Double.NaN)?.let { v -> if (v.isNaN()) null else v } ?: o.optDouble("x", 0.5)
        val y = arr?.optDouble(1, Double.NaN)?.let { v -> if (v.isNaN()) null else v } ?: o.optDouble("y", 0.5)
        val h = arr?.optDouble(2, Double.NaN)?.takeIf { !it.isNaN() }   // optional 3rd component: size override
        return doubleArrayOf(x, y, h ?: Double.NaN)
    }

    /** "#RRGGBB" / "#AARRGGBB" → packed ARGB; null or invalid → the fallback.
     *  The brand kit's hex parser is tried first ([BrandKitData.parseHex]). */
    private fun color(s: String?, def: Int): Int =
        s?.let { BrandKitData.parseHex(it) ?: parseArgb(it) } ?: def

    /** #AARRGGBB — the catalog's full-color form — packed to the project's ARGB int. */
    private fun parseArgb(s: String): Int? {
        val h = s.trim().removePrefix("#")
        // Long→Int keeps the low 32 bits = the packed ARGB.
        return if (h.length == 8) h.toLongOrNull(16)?.let { it.toInt() } else null
    }

    /** An animated element with its base geometry, replayed on every frame. */
    private class Anim(val el: Element, val kind: String, val amp: Float, val period: Float,
                       val delay: Float, val x: Float, val y: Float, val rot: Float,
                       val w: Float, val h: Float, val size: Float)

    private fun animate(e: Element, an: Anim, t: Float, side: Float) {
        /**
         * Before the delay, local time stays at 0, so most animations hold the base pose.
         */
        val lt = (t - an.delay).coerceAtLeast(0f)
        val ph = 2 * PI * lt / an.period
        var dx = 0f; var dy = 0f; var rot = 0f; var sc = 1f
        when (an.kind) {
            "bob" -> dy = (sin(ph) * an.amp * side).toFloat()
            "pop" -> {
                val u = (lt / 0.45f).coerceIn(0f, 1f)
                // Before the delay the element is shown at 1% scale. Over the next 0.45 s it grows
                // to 1.12 at u = 0.7 (0.315 s) and settles back to 1.0 at u = 1. After that it
                // breathes by ±2% with the period.
                val sp = if (t < an.delay) 0.01f else if (u < 1f) (if (u < 0.7f) u / 0.7f * 1.12f else 1.12f - (u - 0.7f) / 0.3f * 0.12f) else 1f + (sin(ph) * 0.02f).toFloat()
                sc = sp.coerceAtLeast(0.01f)
            }
            "spin" -> rot = 360f * lt / an.period
            "sway" -> rot = (sin(ph) * an.amp * 300f).toFloat()
            "pulse" -> sc = 1f + (sin(ph) * an.amp * 2f).toFloat()
            "slide" -> {   // slide-in with ease-out over 0.6s; a negative amp slides in from the other side
                // Cubic ease-out: the element starts 1.2 × side off its base x and arrives after
                // 0.6 s. At u = 0.5, e2 = 0.875, so with side 1000 it is still 150 px from its
                // base position.
                val u = (lt / 0.6f).coerceIn(0f, 1f); val e2 = 1f - (1f - u) * (1f - u) * (1f - u)
                dx = (1f - e2) * (-side * 1.2f) * (if (an.amp < 0) -1f else 1f)
            }
        }
        when (e) {
            is ImageEl -> { e.x = an.x + dx; e.y = an.y + dy; e.rot = an.rot + rot; e.w = an.w * sc; e.h = an.h * sc }
            is TextEl -> { e.x = an.x + dx; e.y = an.y + dy; e.rot = an.rot + rot
                // Text is only resized and re-resolved when the scale changes; width scales from
                // the base bubble width.
                if (sc != 1f) { e.size = an.size * sc; e.bw = an.w * sc; Bubbles.resolve(e) } }
            else -> {}
        }
    }
}
