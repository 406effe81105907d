/*
 * Translates element payloads between readable camelCase field names and the compact keys stored
 * in documents, one table per element kind, and checks each value against a one-letter type tag on
 * the way. Each KINDS entry maps a readable name to an F holding the compact key, the tag and the
 * enum spellings, and [spec] looks fields up in that table. [field] and [convert] handle a single
 * value, [data] converts a whole payload and fills in defaults, [readable] maps stored keys back,
 * and [describe] exports the table. KINDS is built lazily so that it can spread ELEMENT_COMMON,
 * which is declared after it and would not yet be set during normal initialisation order. KINDS
 * keys are lowercase, so a kind should go through [kindAlias] before it reaches any lookup here.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/**
 * The ops wire format (see [Ops]): tool arguments use readable camelCase field names, while documents
 * store compact keys. This table translates between the two and describes the element schema
 * (via [describe]).
 */
object OpsSchema {

    /** A field: its compact key, a type tag, a doc line, and the legal STRING values for enums. */
    class F(val key: String, val type: Char, val desc: String, val values: List<String>? = null)

    /**
     * Turns literal spellings into an enum value list, for kinds such as light and shot whose
     * choices do not come from an enum class.
     */
    private fun choices(vararg v: String) = v.toList()

    // bubble shapes, by their keys
    private val bubbleShapes = Bubble.entries.map { it.key }

    // ---- the table: kind -> readable field name -> compact key + type + doc ----
    private val KINDS: Map<String, Map<String, F>> by lazy { mapOf(
        "project" to linkedMapOf(
            "name" to F("name", 'S', "project name"),
            "width" to F("w", 'I', "canvas width in px (camera frame = output)"),
            "height" to F("h", 'I', "canvas height in px"),
            "fps" to F("fps", 'I', "frames per second (each frame lasts hold/fps seconds)"),
            "background" to F("bg", 'C', "background colour"),
            "bgImage" to F("bgImage", 'S',
                "background image: 'res:scene_meadow' (see list_templates) or a file path; null = colour only"),
            "bgMode" to F("bgMode", 'E', "background image placement", BgMode.ALL.toList()),
            "music" to F("music", 'S', "music: 'res:music_x' (see list_elements) or file path; null = none"),
            "musicName" to F("musicName", 'S', "music title"),
            "musicVolume" to F("musicVol", 'N', "music volume 0..1"),
            "softJoints" to F("soft", 'B', "strokes bend softly around joints"),
            "keyMode" to F("keyMode", 'B', "keyframe mode (frames are baked from tracks; prefer set_key_mode, set_key, key_pose)"),
            "duration" to F("dur", 'N', "duration in seconds (keyframe mode only)"),
            "tracks" to F("tracks", 'A', "keyframe tracks (advanced; prefer set_keyframe / set_camera)"),
            "depth" to F("depth", 'O', "parallax depth per layer id (0..1)"),
            "world" to F("world", 'O', "world rectangle {l,t,r,b} larger than the camera frame; null = canvas"),
            "idle" to F("idle", 'O', "{breath: bool, blink: bool} automatic breathing / blinking"),
            "scene.mood" to F("scene.mood", 'E', "colour mood", Mood.entries.map { it.key }),
            "scene.strength" to F("scene.strength", 'N', "mood strength 0..1"),
            "scene.vignette" to F("scene.vignette", 'N', "vignette 0..1"),
            "scene.shadows" to F("scene.shadows", 'B', "contact shadows under puppets"),
            "scene3d" to F("scene3d", 'O',
                "3D scene (layer, place, actors, camera, light; prefer the scene3d_* tools; docs/scene3d.md)")),
        "layer" to linkedMapOf(
            "name" to F("n", 'S', "layer name"),
            "visible" to F("v", 'B', "visible"),
            "locked" to F("l", 'B', "locked (the editor will not change it)"),
            "opacity" to F("op", 'N', "opacity 0..1"),
            "blend" to F("bl", 'E', "blend mode", LayerBlend.entries.map { it.name }),
            "pivotX" to F("px", 'N', "transform pivot x (px); null = canvas centre"),
            "pivotY" to F("py", 'N', "transform pivot y (px); null = canvas centre"),
            "static" to F("static", 'B', "static layer: the same content on every frame (scenery)"),
            "animation" to F("anim", 'O', "layer entrance / emphasis / exit (prefer set_animation)")),
        "frame" to linkedMapOf(
            "hold" to F("hold", 'I', "how many frame units this frame stays on screen (1 = one frame)"),
            "dx" to F("dx", 'N', "first puppet's root offset x (px)"),
            "dy" to F("dy", 'N', "first puppet's root offset y (px)"),
            "angles" to F("ang", 'O', "bone angles {boneIndex: degrees} (prefer set_pose)"),
            "offsets" to F("off", 'O', "other puppets' root offsets {rootBone: [x,y]} (prefer set_pose)"),
            "scaleX" to F("sx", 'O', "bone x-scale {boneIndex: s}; -1 on a root mirrors the puppet")),
        "puppet" to linkedMapOf(
            "name" to F("n", 'S', "puppet name"),
            "animation" to F("anim", 'O', "puppet entrance / emphasis / exit (prefer set_animation)")),
        "clip" to linkedMapOf(
            "src" to F("src", 'S', "audio file path or a built-in sound effect 'res:sfx_<id>' (list_elements → sfx)"),
            "name" to F("n", 'S', "clip name"),
            "start" to F("st", 'N', "start time in seconds"),
            "volume" to F("vol", 'N', "volume 0..1"),
            "puppet" to F("pp", 'I', "lip-sync puppet index (-1 none)"),
            "duration" to F("dur", 'N', "duration in seconds")),
        "path" to linkedMapOf(
            "from" to F("from", 'I', "start frame"), "len" to F("len", 'I', "length in frames"),
            "loop" to F("loop", 'B', "loop"),
            "gait" to F("gait", 'E', "gait", PathGait.entries.map { it.name.lowercase() }),
            "pace" to F("pace", 'E', "pace", PathPace.entries.map { it.name.lowercase() })),
        "fx" to linkedMapOf(
            "kind" to F("kind", 'E', "effect type", FxKind.entries.map { it.key }),
            "x" to F("x", 'N', "emitter centre x as a fraction of the canvas width (0..1)"),
            "y" to F("y", 'N', "emitter centre y as a fraction of the canvas height (0..1)"),
            "w" to F("w", 'N', "emitter width fraction (0..1)"),
            "h" to F("h", 'N', "emitter height fraction (0..1)"),
            "start" to F("start", 'N', "start time in seconds"),
            "end" to F("end", 'N', "end time in seconds"),
            "rate" to F("rate", 'N', "particles per second"),
            "speed" to F("speed", 'N', "speed multiplier"), "size" to F("size", 'N', "size multiplier"),
            "life" to F("life", 'N', "particle life in seconds"),
            "angle" to F("angle", 'N', "emission angle in degrees (-90 = up)"),
            "spread" to F("spread", 'N', "spread in degrees"), "gravity" to F("gravity", 'N', "gravity px/s²"),
            "wind" to F("wind", 'N', "wind px/s"), "tint" to F("tint", 'C', "tint colour (0 = natural)"),
            "glow" to F("glow", 'N', "glow 0..1"), "seed" to F("seed", 'I', "random seed"),
            "amp" to F("amp", 'N', "shake amplitude px"), "freq" to F("freq", 'N', "shake frequency Hz"),
            "screen" to F("screen", 'B', "screen-space: fixed to the camera frame (weather: rain, snow, confetti, leaves)")),
        "light" to linkedMapOf(
            "kind" to F("kind", 'E', "light type", choices("point", "spot")),
            "x" to F("x", 'N', "x as a fraction of the canvas width"),
            "y" to F("y", 'N', "y as a fraction of the canvas height"),
            "radius" to F("r", 'N', "radius as a fraction of max(width,height)"),
            "color" to F("color", 'C', "light colour"), "intensity" to F("intensity", 'N', "intensity 0..2"),
            "angle" to F("angle", 'N', "spot direction in degrees (90 = down)"),
            "cone" to F("cone", 'N', "spot cone in degrees"), "start" to F("start", 'N', "start time s"),
            "end" to F("end", 'N', "end time s")),
        "follow" to linkedMapOf(
            "puppet" to F("g", 'I', "puppet index"), "start" to F("st", 'N', "start s"),
            "end" to F("en", 'N', "end s"), "smooth" to F("sm", 'N', "smoothing s"),
            "zoom" to F("z", 'N', "zoom (null = from camera keys)"),
            "offsetX" to F("ox", 'N', "framing offset x px"), "offsetY" to F("oy", 'N', "framing offset y px"),
            "lead" to F("lead", 'N', "look-ahead fraction"), "lockX" to F("lx", 'B', "lock x"),
            "lockY" to F("ly", 'B', "lock y")),
        "text" to linkedMapOf(
            "text" to F("tx", 'S', "the text (\\n for new lines)"),
            "x" to F("x", 'N', "box centre x (px)"),
            "y" to F("y", 'N', "box centre y (px)"),
            "size" to F("sz", 'N', "font size (px)"),
            "color" to F("c", 'C', "text colour"),
            "font" to F("f", 'E', "font", TextFont.entries.map { it.name }),
            "bubble" to F("shape", 'E', "bubble shape", bubbleShapes),
            "bubbleColor" to F("bc", 'C', "bubble fill colour"),
            "tailX" to F("tlx", 'N', "tail tip x relative to the box centre (px)"),
            "tailY" to F("tly", 'N', "tail tip y relative to the box centre (px)"),
            "rotation" to F("rt", 'N', "rotation in degrees"),
            "bone" to F("b", 'I', "bound bone index (-1 none)"),
            "width" to F("bw", 'N', "box width px"),
            "height" to F("bh", 'N', "box height px"),
            "corner" to F("corner", 'N', "corner roundness 0..1"),
            "tail" to F("tail", 'B', "tail visible"),
            "tailW" to F("tailW", 'N', "tail root width px"),
            "tailCurve" to F("tailCurve", 'N', "tail curve -1..1"),
            "stroke" to F("stroke", 'N', "outline width px (0 none)"),
            "strokeColor" to F("strokeColor", 'C', "outline colour"),
            "shadow" to F("shadow", 'B', "soft shadow"),
            "pad" to F("pad", 'N', "padding px"),
            "bold" to F("bold", 'B', "bold"),
            "italic" to F("italic", 'B', "italic"),
            "align" to F("align", 'E', "horizontal alignment", HAlign.entries.map { it.key }),
            "valign" to F("valign", 'E', "vertical alignment", VAlign.entries.map { it.key }),
            "fit" to F("fit", 'E', "grow = box height follows text, shrink = text fits the box, fixed", TextFit.entries.map { it.key }),
            "fitMin" to F("fitMin", 'N', "min font size for fit=shrink"),
            "fitMax" to F("fitMax", 'N', "max font size for fit=shrink"),
            "lineHeight" to F("lineH", 'N', "line height multiplier"),
            "tracking" to F("tracking", 'N', "letter spacing (em)"),
            "effects" to F("tfx", 'O', "text effects {shadow, outline, stitch, band, neon, arc} (prefer set_text_effects)"),
            *ELEMENT_COMMON),
        "image" to linkedMapOf(
            "src" to F("src", 'S', "image file path (absolute; must be inside a user folder)"),
            "x" to F("x", 'N', "centre x px"), "y" to F("y", 'N', "centre y px"),
            "width" to F("w", 'N', "width px"), "height" to F("h", 'N', "height px"),
            "rotation" to F("rt", 'N', "rotation degrees"), "bone" to F("b", 'I', "bound bone (-1 none)"),
            "tint" to F("tn", 'C', "multiply tint (0 none)"), "flip" to F("fx", 'B', "mirror horizontally"),
            "role" to F("r", 'S', "'mouth' for lip sync"),
            "frame" to F("frm", 'O', "photo frame / grid windows {s: shape, r, c: cells, ph: photos} (library frames)"),
            "alt" to F("alt", 'S', "alternative text (accessibility)"),
            "chart" to F("chart", 'O', "chart spec {type, data:{series, rows}, title, …} (prefer add_chart)"),
            *ELEMENT_COMMON),
        "stroke" to linkedMapOf(
            "points" to F("p", 'A', "flat point list [x0,y0,x1,y1,…] in px"),
            "color" to F("c", 'C', "colour"), "width" to F("w", 'N', "line width px"),
            "eraser" to F("e", 'B', "eraser stroke"), "bone" to F("b", 'I', "bound bone (-1 none)"),
            "brush" to F("br", 'E', "brush", Brush.entries.map { it.name }),
            "alpha" to F("a", 'N', "opacity 0..1"), "seed" to F("sd", 'I', "texture seed"),
            "pressure" to F("pr", 'A', "per-point pressure 0..1"),
            *ELEMENT_COMMON),
        "part" to linkedMapOf(
            "shape" to F("k", 'E', "felt piece shape", PartKind.entries.map { it.name }),
            "nums" to F("p", 'A', "geometry: CAPSULE x1,y1,x2,y2,r · ELLIPSE cx,cy,rx,ry,rot · RRECT l,t,r,b,radius · POLY x,y,… · PIN cx,cy,r"),
            "fill" to F("c", 'C', "fill colour"), "strokeColor" to F("sc", 'C', "outline colour (0 none)"),
            "strokeWidth" to F("sw", 'N', "outline width"), "shadow" to F("sh", 'B', "felt shadow"),
            "bone" to F("b", 'I', "bound bone (-1 none)"), "role" to F("r", 'S', "'mouth' for lip sync"),
            *ELEMENT_COMMON),
        "fill" to linkedMapOf("color" to F("c", 'C', "colour"), "cell" to F("k", 'I', "cell size px"),
            "spans" to F("p", 'A', "(y,x0,x1) triples"), "bone" to F("b", 'I', "bound bone"),
            *ELEMENT_COMMON),
        "film" to linkedMapOf(
            "name" to F("name", 'S', "film name"), "width" to F("w", 'I', "width px"),
            "height" to F("h", 'I', "height px"), "music" to F("music", 'S', "music path / res"),
            "musicName" to F("mn", 'S', "music title"), "musicStart" to F("ms", 'N', "music start s"),
            "musicVolume" to F("mv", 'N', "music volume"), "fadeIn" to F("mfi", 'N', "music fade in s"),
            "fadeOut" to F("mfo", 'N', "music fade out s")),
        "shot" to linkedMapOf(
            "kind" to F("k", 'E', "shot type", choices("scene", "title", "video")),
            "project" to F("p", 'S', "scene project id"), "title" to F("t", 'S', "title card text"),
            "subtitle" to F("st", 'S', "title card subtitle"), "seconds" to F("sec", 'N', "title length s"),
            "repeat" to F("r", 'I', "scene repeat count"),
            "transition" to F("tr", 'E', "transition into this shot", Transition.entries.map { it.name }),
            "color" to F("c", 'C', "title card colour"), "trimIn" to F("ti", 'N', "trim start s"),
            "trimOut" to F("to", 'N', "trim end s"), "speed" to F("sp", 'N', "speed 0.5..2"),
            "muted" to F("mu", 'B', "muted"), "volume" to F("vo", 'N', "volume"),
            "transitionSeconds" to F("ts", 'N', "transition length s"),
            "video" to F("v", 'S', "video file path")),
        "overlay" to linkedMapOf(
            "project" to F("p", 'S', "scene project id"), "start" to F("s", 'N', "start s"),
            "length" to F("l", 'N', "length s"), "trimIn" to F("ti", 'N', "animation start s"),
            "place" to F("pl", 'E', "placement", OverlayPlace.entries.map { it.name }),
            "scale" to F("sc", 'N', "size 0.15..1"), "muted" to F("mu", 'B', "muted"),
            "volume" to F("vo", 'N', "volume")),
        "filmtext" to linkedMapOf(
            "text" to F("t", 'S', "text"), "start" to F("s", 'N', "start s"),
            "length" to F("l", 'N', "length s"),
            "style" to F("y", 'E', "style", FilmTextStyle.entries.map { it.name }),
            "sub" to F("sb", 'S', "second line"), "color" to F("c", 'C', "colour"),
            "font" to F("ff", 'S', "font id: lib:<id> (list_fonts), usr:<sha> or bi:HAND|SERIF|MONO; omit = style default"),
            "fontFile" to F("ffs", 'S', "uploaded font file path"),
            "weight" to F("fw", 'I', "font weight 100..900 (nearest available)"),
            "size" to F("fz", 'N', "main line size px at film resolution"),
            "align" to F("al", 'I', "0 left, 1 centre, 2 right"),
            "lineHeight" to F("lh", 'N', "line spacing multiple 0.7..2.5")),
        "voice" to linkedMapOf(
            "src" to F("src", 'S', "audio file or 'res:sfx_<id>'"), "name" to F("n", 'S', "name"),
            "start" to F("st", 'N', "start s"), "volume" to F("vol", 'N', "volume"),
            "duration" to F("dur", 'N', "duration s")),
    ) }

    /** Alternative kind spellings accepted as input. */
    private val KIND_ALIAS = mapOf(
        "bubble" to "text", "speech" to "text", "caption" to "text",
        "shape" to "part", "piece" to "part",
        "drawing" to "stroke", "line" to "stroke",
        "sticker" to "image", "picture" to "image",
        "effect" to "fx", "camera_follow" to "follow",
        "group" to "puppet", "audio" to "clip", "title" to "filmtext",
    )

    /** Named colours for colour fields. */
    private val COLORS = mapOf(
        "white" to 0xFFFFFFFFL, "black" to 0xFF000000L, "ink" to 0xFF1F1B2EL,
        "red" to 0xFFE53935L, "orange" to 0xFFFF8F1FL, "yellow" to 0xFFFFD23FL,
        "green" to 0xFF43A047L, "teal" to 0xFF00C2A8L, "blue" to 0xFF3E7BEAL,
        "sky" to 0xFFBFE8FFL, "purple" to 0xFF6C4DF5L, "pink" to 0xFFFF5CAAL,
        "brown" to 0xFF8D5A3BL, "gray" to 0xFF9E9E9EL, "grey" to 0xFF9E9E9EL,
        "transparent" to 0x00000000L,
    )

    /** Top-level keys shared by the drawable element kinds (compact key, type, doc). */
    private val ELEMENT_COMMON = arrayOf(
        "group" to F("grp", 'S', "group id: elements of one layer with the same id act as one object (prefer the group tool); null = ungrouped"),
        "locked" to F("lk", 'B', "element lock: cannot be selected or moved in the editor"),
        "animation" to F("anim", 'O', "entrance / emphasis / exit {in:{k,dur,delay,dir}, emph:{…}, out:{…}} (prefer set_animation)"),
    )

    /**
     * Lowercases first and then applies the alias map, so "Bubble" and "BUBBLE" both become
     * "text". A name with no alias comes back lowercased, so "Film" becomes "film", and an unknown
     * name like "Foo" becomes "foo" and only fails later at the table lookup.
     */
    fun kindAlias(k: String): String = KIND_ALIAS[k.lowercase()] ?: k.lowercase()

    // finds a field by readable name, by compact key, or by readable name ignoring case
    private fun spec(kind: String, name: String): F? {
        // An unknown kind yields null, which [field] and [data] turn into an OpsError whose list
        // of valid fields is "-".
        val m = KINDS[kind] ?: return null
        // The three tries run in order, so an exact readable name wins over a compact key with the
        // same spelling. The case-insensitive fallback compares only readable names, so "Width"
        // finds "width", but a wrongly cased compact key is not found.
        return m[name]                                                  // readable name
            ?: m.values.firstOrNull { it.key == name }                  // or already a compact key
            ?: m.entries.firstOrNull { it.key.equals(name, true) }?.value
    }

    /** Translate one field for [kind]: readable name or compact key in → compact key + converted value.
     *  A dotted path into an object field resolves its head, then keeps the tail under the compact key.
     */
    fun field(kind: String, name: String, value: Any?, doc: JSONObject?): Pair<String, Any?> {
        // Runs only when the whole name is unknown, so dotted readable names such as "scene.mood"
        // are already matched by [spec] and never reach this path.
        val f = spec(kind, name) ?: run {
            // For "idle.breath" the head is "idle". A name without a dot skips the head lookup and
            // goes straight to the error.
            val head = name.substringBefore('.')
            val hf = if (name.contains('.')) spec(kind, head) else null
            // Only an object-typed head is allowed. In "text", "animation.in" becomes "anim.in",
            // and the value passes through unconverted because the type of the tail is not known.
            if (hf != null && hf.type == 'O') return hf.key + "." + name.substringAfter('.') to value
            // The error lists the readable names of the kind so that a caller can correct the
            // spelling.
            throw OpsError("unknown field '$name' for $kind (valid: ${KINDS[kind]?.keys?.joinToString() ?: "-"})")
        }
        // A plain hit converts the value by the field's tag and returns it under the compact key,
        // whatever spelling the caller used.
        return f.key to convert(f, name, value)
    }

    /** Convert a wire value to its compact form by type (null becomes JSONObject.NULL = clear). */
    fun convert(f: F, name: String, v: Any?): Any? {
        // Both a Kotlin null and JSON null become JSONObject.NULL, which tells a patch to clear
        // the field. [data] drops such values instead of storing them.
        if (v == null || v == JSONObject.NULL) return JSONObject.NULL
        return when (f.type) {
            'E' -> { val s = v.toString(); f.values?.firstOrNull { it.equals(s, true) }
                        ?: bad(name, v, "one of ${f.values}") }                    // enum → listed spelling
            'C' -> color(v) ?: bad(name, v, "a colour like \"#FF8800\", \"#80FF8800\" (with alpha) or a name (${COLORS.keys.take(8).joinToString()}…)")
            'N' -> when (v) {
                is Number -> v.toDouble().also { if (it.isNaN() || it.isInfinite()) bad(name, v, "a finite number") }
                is String -> v.toDoubleOrNull()?.also { if (it.isNaN() || it.isInfinite()) bad(name, v, "a finite number") } ?: bad(name, v, "a number")
                else -> bad(name, v, "a number")
            }
            'I' -> (if (v is Number) v.toInt() else (v as? String)?.toIntOrNull()) ?: bad(name, v, "an integer")
            'B' -> (if (v is Boolean) v else (v as? String)?.toBooleanStrictOrNull()) ?: bad(name, v, "true or false")
            'S' -> v as? String ?: v.toString()
            'A' -> v as? JSONArray ?: bad(name, v, "an array")
            'O' -> v as? JSONObject ?: bad(name, v, "an object")
            else -> v
        }
    }

    /** Named colour, or #RGB / #RRGGBB / #AARRGGBB (or a bare number) → packed ARGB; null if unknown. */
    fun color(v: Any?): Int? = when (v) {
        is Number -> v.toLong().toInt()
        is String -> {
            // Trimming and lowercasing make "  Red " and "#ff8800" match the same entries as "red"
            // and "#FF8800".
            val s = v.trim().lowercase()
            // COLORS holds Longs. Calling toInt keeps the low 32 bits, so 0xFFFFFFFF becomes the
            // Int -1, which is opaque white in packed ARGB.
            COLORS[s]?.toInt() ?: run {
                // Either a leading "#" or a leading "0x" is removed, so "#ff8800" and "0xff8800"
                // parse the same way.
                val h = s.removePrefix("#").removePrefix("0x")
                // The digit count selects the format. Any other length, such as 4 or 5 digits,
                // yields null, and [convert] then reports it as a bad colour. A Number input skips
                // all this and keeps its low 32 bits unchanged.
                when (h.length) {
                    // Each nibble is multiplied by 17 to double it. For "f80", r=15 becomes 255
                    // (0xFF), g=8 becomes 136 (0x88) and b=0 stays 0, giving 0xFFFF8800.
                    3 -> h.toLongOrNull(16)?.let {                       // #RGB → ARGB with doubled nibbles
                        // Shifting and masking pull the three 4-bit channels out of the 12-bit
                        // value, red in the top nibble.
                        val r = (it shr 8) and 0xF; val g = (it shr 4) and 0xF; val b = it and 0xF
                        (0xFF000000L or (r * 17L shl 16) or (g * 17L shl 8) or (b * 17L)).toInt()
                    }
                    // A 24-bit value gets alpha 0xFF ORed in, so "ff8800" becomes 0xFFFF8800.
                    // Without that, the colour would have zero alpha.
                    6 -> h.toLongOrNull(16)?.let { (0xFF000000L or it).toInt() }   // #RRGGBB → opaque
                    // The alpha is taken as written. "80ff8800" parses to the Long 0x80FF8800, and
                    // toInt keeps its bits, giving a negative Int.
                    8 -> h.toLongOrNull(16)?.toInt()                               // #AARRGGBB
                    else -> null
                }
            }
        }
        else -> null
    }

    /** ARGB int → "#RRGGBB" (alpha 255) or "#AARRGGBB". */
    fun hex(c: Int): String =
        if ((c ushr 24) == 255) "#%06X".format(c and 0xFFFFFF) else "#%08X".format(c)

    // ---- compose/patch payload translation ----

    /** Translate an element payload (readable names) to the compact doc form, drawing defaults
     *  from [doc] so callers can pass just the essentials. The reverse of [readable].
     */
    fun data(kind: String, d: JSONObject, doc: JSONObject): JSONObject {
        // Puppets and paths still have fields in KINDS for [field] and [describe], but whole
        // payloads for them are refused here.
        if (kind == "puppet") throw OpsError("puppets are added with the add_puppet tool")
        if (kind == "path") throw OpsError("motion paths are added with the add_path tool")
        // A new object is built, so the caller's payload is not modified.
        val out = JSONObject()
        // keys copied through unchanged
        val passthrough = setOf("id", "cells", "layers", "t")
        // The first unknown key aborts the whole payload, so nothing partial is returned.
        for (k in d.keySet()) {
            if (k in passthrough) { out.put(k, d.get(k)); continue }
            // The payload may mix readable names, compact keys and differently cased readable
            // names.
            val f = spec(kind, k)
                ?: throw OpsError("unknown field '$k' for $kind (valid: ${KINDS[kind]?.keys?.joinToString() ?: "-"})")
            // Null values are dropped rather than stored, so the default below applies. For
            // example, "color": null on a text element yields the ink default.
            val v = convert(f, k, d.get(k)); if (v != JSONObject.NULL) out.put(f.key, v)
        }
        // Canvas size comes from the document's "w" and "h", falling back to 1080 each, and drives
        // the centring and font-size defaults.
        val w = doc.optInt("w", 1080).toDouble(); val h = doc.optInt("h", 1080).toDouble()
        // Element kinds get their tag unconditionally through out.put, while the bone only
        // defaults to -1 when the caller gave none.
        Ops.ELEMENT_KINDS[kind]?.let { tag ->
            out.put("t", tag); put(out, "b", -1)   // t = element tag; b = bone, default canvas (-1)
        }
        // Each branch first checks its required compact keys with need, which throws, and then
        // fills defaults with put, which never overrides a caller value. Strokes must also have an
        // even count of at least 4 numbers, i.e. two or more points: 6 numbers pass and 5 are
        // rejected.
        when (kind) {
            "text" -> {
                // The friendly name in the error is the readable one, so a missing "tx" reports
                // "text needs 'text'".
                need(out, kind, "tx", "text")
                // The box is centred on the canvas, and the font size scales with the shorter
                // side. On a 1080×1920 canvas the centre is (540, 960) and the size is 54 × 1080 /
                // 1000 = 58.32.
                put(out, "x", w / 2); put(out, "y", h / 2); put(out, "sz", 54.0 * minOf(w, h) / 1000.0); put(out, "c", 0xFF1F1B2E.toInt())
                // The value -1 has all 32 bits set, which is 0xFFFFFFFF as packed ARGB.
                put(out, "f", "ROUND"); put(out, "bc", -1)   // font id; white bubble fill
                // tail tip defaults, relative to the box centre
                put(out, "tlx", -60.0); put(out, "tly", 110.0)
                // Rotation defaults to 0 and "p" to an empty array when the caller supplied
                // neither.
                put(out, "rt", 0.0); put(out, "p", JSONArray())
                // the bubble shape arrives as its Bubble key; the element stores the legacy name in "bu"
                // and keeps "shape" only when it differs from the legacy form
                val bub = Bubble.entries.firstOrNull { it.key == out.optString("shape") } ?: Bubble.NONE
                // A missing shape falls back to Bubble.NONE. A given shape always matches here,
                // because [convert] has already limited it to the listed Bubble keys.
                out.put("bu", bub.legacy.name)
                if (bub == bub.legacy) out.remove("shape")
            }
            "image" -> { need(out, kind, "src", "src"); put(out, "x", w / 2); put(out, "y", h / 2); put(out, "w", 300.0); put(out, "h", 300.0); put(out, "rt", 0.0); put(out, "p", JSONArray()) }
            "part" -> { need(out, kind, "k", "shape"); need(out, kind, "p", "nums"); put(out, "c", 0xFFFFD23F.toInt()); put(out, "sc", 0); put(out, "sw", 0.0); put(out, "sh", true) }
            "stroke" -> { need(out, kind, "p", "points"); val p = out.getJSONArray("p"); if (p.length() < 4 || p.length() % 2 != 0) throw OpsError("stroke points need an even count ≥ 4 ([x0,y0,x1,y1,…])")
                // These stroke defaults are an opaque ink colour (the same value as the "ink"
                // named colour), width 8, no eraser, the PEN brush, full alpha and seed 1.
                put(out, "c", 0xFF1F1B2E.toInt()); put(out, "w", 8.0); put(out, "e", false); put(out, "br", "PEN"); put(out, "a", 1.0); put(out, "sd", 1) }
            "fill" -> { need(out, kind, "p", "spans"); need(out, kind, "c", "color"); put(out, "k", 2) }
            "clip" -> { need(out, kind, "src", "src"); put(out, "n", "Audio"); put(out, "st", 0.0) }
            "follow" -> { need(out, kind, "g", "puppet"); need(out, kind, "st", "start"); need(out, kind, "en", "end") }
            "light" -> { put(out, "kind", "point") }
            "fx" -> { need(out, kind, "kind", "kind") }
            "frame" -> { put(out, "dx", 0.0); put(out, "dy", 0.0); put(out, "ang", JSONObject()) }
            "layer" -> { val ls = doc.optJSONArray("layers"); put(out, "n", "Layer " + ((ls?.length() ?: 0) + 1)); put(out, "v", true); put(out, "l", false); put(out, "op", 1.0); put(out, "bl", "NORMAL"); if (!out.has("px")) out.put("px", JSONObject.NULL); if (!out.has("py")) out.put("py", JSONObject.NULL) }
            "overlay" -> { need(out, kind, "p", "project"); put(out, "s", 0.0); put(out, "l", 3.0) }
            "shot" -> { put(out, "k", "title") }
            "filmtext" -> { need(out, kind, "t", "text"); put(out, "s", 0.0); }
            "voice" -> need(out, kind, "src", "src")
        }
        // The result holds only compact keys, passthrough keys and defaults.
        return out
    }

    /** Re-express a stored payload under its readable names (colours as hex, other values as stored). */
    fun readable(kind: String, o: JSONObject): JSONObject {
        // An unknown kind returns the input object itself rather than a copy.
        val m = KINDS[kind] ?: return o
        // Keys are rebuilt into a new object, so the stored payload is left as it is.
        val out = JSONObject()
        // Each stored key is reverse-looked-up by its compact key, taking the first table entry in
        // declaration order.
        for (k in o.keySet()) {
            // This scans every field of the kind for each key, which is linear in the size of the
            // table.
            val e = m.entries.firstOrNull { it.value.key == k }
            // Colours become hex through [hex]: -1 becomes "#FFFFFF" because its alpha is 255, and
            // 0 becomes "#00000000".
            val v = o.get(k)
            // Keys that are not in the table, such as "t", "id" or "bu", keep their stored names.
            if (e == null) out.put(k, v)
            else out.put(e.key, if (e.value.type == 'C' && v is Number) hex(v.toInt()) else v)  // colour → #RRGGBB
        }
        // Only colour values are reformatted. Every other value is returned exactly as stored,
        // without reversing the conversions done by [convert].
        return out
    }

    /**
     * Machine-readable table of every kind's fields (readable name, compact key, type, doc).
     * Enums list their legal string values.
     */
    fun describe(): JSONObject {
        // Maps each one-letter tag used in KINDS to the type name reported to callers.
        val types = mapOf('N' to "number", 'I' to "integer", 'B' to "boolean", 'S' to "string",
            'C' to "colour", 'E' to "enum", 'A' to "array", 'O' to "object")
        // One entry is produced per kind, in KINDS declaration order, since mapOf keeps insertion
        // order.
        return JSONObject().also { root ->
            for ((kind, fields) in KINDS) {
                val arr = JSONArray()
                // Each field lists its readable name, compact key, type and doc line. "values" is
                // added only when the field carries a list, which in this table is the enum
                // fields.
                for ((name, f) in fields) arr.put(JSONObject().put("name", name).put("key", f.key)
                    .put("type", types[f.type]).put("desc", f.desc)
                    .apply { if (f.values != null) put("values", JSONArray(f.values)) })
                // Kinds that have an element tag also report it as "t", which is the same tag
                // [data] writes into new elements.
                root.put(kind, JSONObject().put("fields", arr)
                    .apply { Ops.ELEMENT_KINDS[kind]?.let { put("t", it) } })
            }
        }
    }

    /**
     * Checks the compact key after translation, so any accepted spelling of the field satisfies
     * it.
     */
    private fun need(o: JSONObject, kind: String, k: String, friendly: String) {
        // An explicit null for a required field also fails, because [data] dropped it before this
        // check.
        if (!o.has(k)) throw OpsError("$kind needs '$friendly'")
    }
    /**
     * Fills a key only when it is absent. This is why caller values always win over defaults, and
     * why passthrough keys survive unless they are overwritten explicitly.
     */
    private fun put(o: JSONObject, k: String, v: Any?) { if (!o.has(k)) o.put(k, v) }
    /**
     * Returns Nothing so it can close an elvis chain in [convert]. The message shows the offending
     * value wrapped as JSON.
     */
    private fun bad(name: String, v: Any?, what: String): Nothing =
        throw OpsError("'$name' must be $what (got ${JSONObject.wrap(v)})")
}
