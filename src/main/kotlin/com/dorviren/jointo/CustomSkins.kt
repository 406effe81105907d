package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Custom character skins: image parts cut from drawings and placed on a
 * 10-bone humanoid rig.
 *
 * build() appends an ordinary rig GROUP — 10 bones, images as plain ImageEls,
 * and the group's skin JSON.
 */
object Skins {
    // alpha above which a pixel counts as opaque
    private const val ALPHA = 24

    // rest direction vector (x, y-down) of each limb bone
    private val DIR = mapOf(
        "left_upper_arm" to floatArrayOf(-55f, 75f),  "left_forearm" to floatArrayOf(-35f, 75f),
        "right_upper_arm" to floatArrayOf(55f, 75f),  "right_forearm" to floatArrayOf(35f, 75f),
        "left_thigh" to floatArrayOf(-10f, 110f),     "left_shin" to floatArrayOf(-4f, 95f),
        "right_thigh" to floatArrayOf(10f, 110f),     "right_shin" to floatArrayOf(4f, 95f))

    // Fallback bone lengths as fractions of the torso length, used when a part
    // has no length of its own.
    private val DEFAULT_LEN = mapOf(
        "head" to 0.53f,
        "left_upper_arm" to 0.55f, "right_upper_arm" to 0.55f,
        "left_forearm" to 0.49f, "right_forearm" to 0.49f,
        "left_thigh" to 0.65f, "right_thigh" to 0.65f,
        "left_shin" to 0.56f, "right_shin" to 0.56f)

    /** Bounding box of non-transparent pixels, or null for a fully transparent image. */
    fun opaqueBounds(b: Bitmap): IntArray? {
        val w = b.width; val h = b.height
        val px = IntArray(w * h); b.getPixels(px, 0, w, 0, 0, w, h)
        var x0 = w; var y0 = h; var x1 = -1; var y1 = -1
        // ushr 24 extracts the alpha byte without sign extension.
        for (y in 0 until h) for (x in 0 until w) if (px[y * w + x] ushr 24 > ALPHA) {
            if (x < x0) x0 = x; if (x > x1) x1 = x; if (y < y0) y0 = y; if (y > y1) y1 = y }
        // x1 still -1 means no pixel passed. Right and bottom are returned exclusive.
        return if (x1 < 0) null else intArrayOf(x0, y0, x1 + 1, y1 + 1)
    }

    /** Mean x of opaque pixels in rows [y0,y1) inside columns [x0,x1). */
    private fun rowCenter(px: IntArray, w: Int, y0: Int, y1: Int, x0: Int, x1: Int): Float? {
        var sum = 0.0
        var n = 0
        for (y in y0 until y1) for (x in x0 until x1) if (px[y * w + x] ushr 24 > ALPHA) {
            sum += x + 0.5; n++ }
        return if (n == 0) null else (sum / n).toFloat()
    }

    /** First-pass joint estimate from the opaque bounding box, with slot-specific
     *  geometry. Joints are stored as fractions of the image size. */
    fun estimate(slot: String, b: Bitmap, src: String): SkinPart {
        val w = b.width; val h = b.height
        // A fully transparent image is treated as opaque everywhere.
        val bb = opaqueBounds(b) ?: intArrayOf(0, 0, w, h)
        val (x0, y0, x1, y1) = bb
        val ph = (y1 - y0).coerceAtLeast(1)
        val px = IntArray(w * h); b.getPixels(px, 0, w, 0, 0, w, h)
        // Bands are 15% of the opaque height, at least one row; ph=200 gives 30 rows.
        val band = (ph * 0.15f).toInt().coerceAtLeast(1)
        val cx = (x0 + x1) / 2f
        // center x of the opaque pixels in the part's top / bottom band
        val topCx = rowCenter(px, w, y0, minOf(y1, y0 + band), x0, x1) ?: cx
        val botCx = rowCenter(px, w, maxOf(y0, y1 - band), y1, x0, x1) ?: cx
        val (a0, a1) = when (slot) {
            "head" -> floatArrayOf(botCx, y1 - ph * 0.08f) to floatArrayOf(topCx, y0.toFloat())          // (neck, top)
            "mouth" -> floatArrayOf(cx, (y0 + y1) / 2f) to floatArrayOf(cx, y1.toFloat())               // (middle, bottom)
            "torso" -> floatArrayOf(botCx, y1 - ph * 0.06f) to floatArrayOf(topCx, y0 + ph * 0.06f)     // (hip, neck)
            // limbs: top end to bottom end
            else -> floatArrayOf(topCx, y0 + ph * 0.08f) to floatArrayOf(botCx, y1 - ph * 0.08f)
        }
        return SkinPart(slot, src, w, h, a0[0] / w, a0[1] / h, a1[0] / w, a1[1] / h,
            ob = floatArrayOf(x0.toFloat() / w, y0.toFloat() / h, x1.toFloat() / w, y1.toFloat() / h))
    }

    /** Decode one picked image into a part (start points = first-pass estimate). */
    fun partFrom(slot: String, f: File): SkinPart {
        val b = Bitmap.decode(f.readBytes()) ?: throw IllegalArgumentException("not a readable image: ${f.name}")
        // The bitmap is recycled even when estimate throws.
        try { return estimate(slot, b, f.absolutePath) } finally { b.recycle() }
    }

    /** Add a mirrored copy of every non-mirror side part whose opposite slot is empty. */
    fun complete(skin: SkinLook) {
        // filter takes a snapshot, so adding to parts while looping is safe. Mirrors are skipped
        // so a mirror is never mirrored again.
        for (s in skin.parts.filter { !it.mirror }) {
            val other = SkinSlots.other(s.slot) ?: continue
            if (skin.part(other) == null) skin.parts.add(s.copyPart().also { it.slot = other; it.mirror = true })
        }
    }

    /** Keep a mirror's geometry exactly its source's, with only the slot flipped
     *  and its own z kept. No-op when the opposite part is itself a mirror. */
    fun syncMirrors(skin: SkinLook) {
        for (i in skin.parts.indices) {
            val m = skin.parts[i]
            if (!m.mirror) continue
            val s = SkinSlots.other(m.slot)?.let(skin::part) ?: continue
            // Replaced by index, so the list size never changes during the loop.
            if (!s.mirror) skin.parts[i] = s.copyPart().also { it.slot = m.slot; it.mirror = true; it.z = m.z }
        }
    }

    /** A slot → image file set turned into a new skin, mirrored parts added when asked. */
    fun create(name: String, files: Map<String, File>, mirror: Boolean = true): SkinLook {
        val skin = SkinLook(UUID.randomUUID().toString(), name)
        for ((slot, f) in files) skin.parts.add(partFrom(slot, f))
        if (mirror) complete(skin)
        return skin
    }

    /** A part placed in world space: center, size, rotation in degrees, bone index and scale. */
    class Placed(val part: SkinPart, val x: Float, val y: Float, val w: Float, val h: Float, val rot: Float, val bone: Int, val k: Float)

    /** Place one part between its two joints; k = drawn-joint distance / artwork
     *  joint distance when both are usable, else the fallback scale. */
    fun placePart(pt: SkinPart, x0: Float, y0: Float, x1: Float, y1: Float, unit: Float, bone: Int): Placed {
        val sx = if (pt.mirror) -1f else 1f
        /**
         * Mirrored parts flip x fractions before use, so a joint at 0.2 of the width becomes 0.8.
         */
        val px0 = (if (pt.mirror) 1f - pt.a0x else pt.a0x) * pt.w
        val py0 = pt.a0y * pt.h
        val px1 = (if (pt.mirror) 1f - pt.a1x else pt.a1x) * pt.w
        val py1 = pt.a1y * pt.h
        val apx = hypot(px1 - px0, py1 - py0)        // artwork joint distance (px)
        val drawn = hypot(x1 - x0, y1 - y0)          // drawn joint distance (world)
        val k = when {
            // Measured scale needs more than 1 px of artwork joint gap and a nonzero drawn gap.
            // Otherwise the ratio would blow up or collapse to zero.
            apx > 1f && drawn > 0.01f -> drawn / apx  // measured
            else -> pt.scale * unit                   // fallback
        }
        /**
         * Rotation that turns the artwork's joint line onto the drawn bone. When either distance
         * is unusable it is 0, so only the part's own rot applies.
         */
        val line = if (apx > 1f && drawn > 0.01f)
            (atan2(y1 - y0, x1 - x0) - atan2(py1 - py0, px1 - px0)) else 0f
        val a = Math.toRadians((pt.rot * sx).toDouble()).toFloat() + line
        /**
         * Offset from the first joint to the image center, in artwork pixels. It is scaled by k,
         * then rotated by a below. dx is flipped for mirrors so the nudge mirrors too.
         */
        val cx = (pt.w / 2f - px0 + pt.dx * sx) * k
        val cy = (pt.h / 2f - py0 + pt.dy) * k
        val c = cos(a); val s = sin(a)
        return Placed(pt, x0 + c * cx - s * cy, y0 + s * cx + c * cy, pt.w * k, pt.h * k,
            Math.toDegrees(a.toDouble()).toFloat(), bone, k)
    }

    /** Rest world-bones (10: torso, head, then the four limb chains) sized from the
     *  parts' lengths, falling back to fractions of the torso length. */
    fun rest(skin: SkinLook): Array<FloatArray> {
        val torso = skin.part("torso")
        // Torso length falls back to head length / 0.53, the inverse of the head's DEFAULT_LEN
        // fraction, and then to 170.
        val lt = torso?.length?.takeIf { it > 1f } ?: skin.part("head")?.let { it.length / 0.53f } ?: 170f
        val wt = torso?.opaqueW?.takeIf { it > 1f } ?: lt * 0.73f
        // getValue throws for slots missing from DEFAULT_LEN. Only head and limb slots are passed
        // here.
        fun len(slot: String) = skin.part(slot)?.length?.takeIf { it > 1f } ?: (DEFAULT_LEN.getValue(slot) * lt)
        val out = Array(10) { FloatArray(4) }
        // y grows downward: the torso runs from the hip at (0,0) up to the neck at (0,-lt), and
        // the head continues upward from there.
        out[0] = floatArrayOf(0f, 0f, 0f, -lt)
        out[1] = floatArrayOf(0f, -lt, 0f, -lt - len("head"))
        fun chain(i: Int, j: Int, hx: Float, hy: Float) {
            // Directions are normalized, so only their angle matters. For example (-55, 75) has
            // length about 93, giving roughly (-0.59, 0.81).
            val s1 = SkinSlots.BONES[i]; val d = DIR.getValue(s1); val n = hypot(d[0], d[1])
            val l1 = len(s1); val ex = hx + d[0] / n * l1; val ey = hy + d[1] / n * l1
            out[i] = floatArrayOf(hx, hy, ex, ey)
            val s2 = SkinSlots.BONES[j]; val d2 = DIR.getValue(s2); val n2 = hypot(d2[0], d2[1])
            val l2 = len(s2)
            out[j] = floatArrayOf(ex, ey, ex + d2[0] / n2 * l2, ey + d2[1] / n2 * l2)
        }
        // Shoulders sit 88% of the way up the torso; with lt=170 that is y = -149.6.
        val sy = -lt * 0.88f   // shoulder height
        chain(2, 3, -wt * 0.4f, sy); chain(4, 5, wt * 0.4f, sy)
        // Legs hang from hip level at ±22% of torso width; the arms above are at ±40%.
        chain(6, 7, -wt * 0.22f, 0f); chain(8, 9, wt * 0.22f, 0f)
        return out
    }

    /** Append the skin's 10 bones, its rig group and its image elements to the project. */
    fun build(skin: SkinLook, p: Project, height: Float? = null): List<Element> {
        // all() is also true for an empty part list, so a skin with no parts throws here too.
        if (skin.parts.all { it.slot == "mouth" })
            throw IllegalArgumentException("the character has no body part images")
        val rig = p.rig
        // A humanoid rig with bones but no groups is first wrapped as group 0 over bones 0..9.
        // That way gi counts it and the new group does not claim those bones.
        if (rig.groups.isEmpty() && rig.kind == "humanoid" && rig.bones.size >= 10)
            rig.groups.add(RigGroup("${tr("Kukla")} 1", 0, 10))
        val gi = rig.groups.size

        // Measure the rest pose at unit scale, then fit it to the target height.
        // The mouth needs a placed head to land on, so it runs as a second pass.
        val rest = rest(skin)
        val bb = bbox(placeAll(skin, rest, 1f))
        var target = height ?: (minOf(p.width, p.height) * 0.62f)
        var cx = p.width / 2f
        // Later characters are shrunk to 78% and cycled across x: gi=1 goes to 0.74 of the width,
        // gi=2 to 0.26, gi=3 to 0.5, then repeats.
        if (gi > 0 && height == null) {
            // aynı sahneye ikinci kukla: küçük ve kenara, üzerine binmesin.
            // Boy verildiyse dokunulmuyor.
            target *= 0.78f
            cx = p.width * floatArrayOf(0.74f, 0.26f, 0.5f)[(gi - 1) % 3]
        }
        // Scale fits the rest height to target. The rest box height is floored at 1 so a
        // degenerate box cannot divide by zero or flip the sign.
        val sc = target / (bb[3] - bb[1]).coerceAtLeast(1f)
        val feet = p.height * 0.92f
        val boneStart = rig.bones.size
        val ox = cx - (bb[0] + bb[2]) / 2f * sc
        // Shifts the rig so the bottom of the placed box lands on the feet line at 92% of the
        // project height.
        val oy = feet - bb[3] * sc

        rest.forEachIndexed { i, b ->
            val par = if (Characters.PARENTS[i] < 0) -1 else Characters.PARENTS[i] + boneStart
            rig.bones.add(Bone(par, ox + b[0] * sc, oy + b[1] * sc, ox + b[2] * sc, oy + b[3] * sc))
        }
        // head turn limited to ±50°
        rig.bones[boneStart + 1].min = -50f; rig.bones[boneStart + 1].max = 50f
        rig.kind = "humanoid"

        val group = RigGroup(skin.name.ifBlank { tr("Karakterim") }, boneStart, 10)
        group.skin = skin.toJson().toString()
        rig.groups.add(group)

        // world bones, this group only
        val wb = Array(10) { i -> rig.bones[boneStart + i].let { floatArrayOf(it.hx, it.hy, it.tx, it.ty) } }
        val placed = placeAll(skin, wb, sc)
        val els = mutableListOf<Element>()
        for (pl in placed)
            els.add(ImageEl(pl.part.src, pl.x, pl.y, pl.w, pl.h, pl.rot, boneStart + pl.bone, 0, pl.part.mirror))
        // Second pass: the mouth is placed on the finished head (rotation included),
        // riding the head bone, right after the head's image.
        placed.firstOrNull { it.part.slot == "head" }?.let { h ->
            mouthPlace(skin, h)?.let { mp ->
                val img = skin.part("mouth")
                // The mouth is inserted right after the first head image so it stacks above it.
                // With no head image it goes last.
                val hi = els.indexOfFirst { it is ImageEl && it.bone == boneStart + 1 }
                (if (hi < 0) els.size else hi + 1).let { idx ->
                    if (img != null) {
                        // The image width is floored at 1 to avoid dividing by zero.
                        val k = mp[2] / img.w.coerceAtLeast(1)
                        els.add(idx, ImageEl(img.src, mp[0], mp[1], img.w * k, img.h * k, mp[3],
                            boneStart + 1, 0, false, "mouth"))
                    } else els.add(idx, smile(mp[0], mp[1], mp[2], mp[3], boneStart + 1))
                }
            }
        }
        return els
    }

    fun smile(x: Float, y: Float, w: Float, rot: Float, bone: Int): Part {
        val hw = w / 2f; val hh = w * 0.28f
        val r = Math.toRadians(rot.toDouble()); val c = cos(r).toFloat(); val s = sin(r).toFloat()
        val v = FloatArray(22)
        // 11 points over t from 0 to π trace a downward-bulging arc in y-down space, raised by 0.3
        // of its height.
        for (i in 0..10) {
            val t = Math.PI * i / 10
            val px = hw * cos(t).toFloat(); val py = hh * sin(t).toFloat() - hh * 0.3f
            v[i * 2] = x + c * px - s * py; v[i * 2 + 1] = y + s * px + c * py
        }
        return Part(PartKind.POLY, v, -0xa5e1d2, 0, 0f, false, bone).also { it.role = "mouth" }
    }

    /** Copy a skin for a project: images not already in the app's images dir under
     *  this project's id are imported through the store; each source file is
     *  imported only once. */
    fun importInto(skin: SkinLook, projectId: String): SkinLook {
        val out = skin.copyLook()
        val seen = HashMap<String, String>()
        for (p in out.parts) {
            // Keyed by the original path, so parts sharing one file import it once and all get the
            // same result.
            p.src = seen.getOrPut(p.src) {
                val src = File(p.src)
                // canonicalPath resolves ".." and links before comparing directories, and it can
                // throw an IOException.
                val fresh = src.parentFile?.canonicalPath == File(AppDirs.files, "images").canonicalPath
                    && src.name.startsWith(projectId)
                if (fresh) p.src
                else (OpsHub.store.importImage(src, projectId)?.first
                    ?: throw IllegalArgumentException("not a readable image: ${src.name}"))
            }
        }
        return out
    }

    /** A throwaway one-frame project with the skin built and `motion` applied, for preview. */
    fun previewProject(skin: SkinLook, motion: Motion): Project {
        val p = Templates.create(TemplateKind.BLANK, "önizleme", Aspect.SQUARE, 8, 0, null)
        (p.frames[0].layers[0]).addAll(build(skin, p, height = p.height * 0.62f))
        Templates.applyMotion(p, 0, motion, true)
        return p
    }

    // ---- cutting ----

    /** Crop to the polygon's bounding box; pixels outside the polygon become transparent. */
    fun cut(src: Bitmap, poly: List<FloatArray>): Bitmap {
        require(poly.size >= 3) { "a cut needs a box or at least 3 polygon points" }
        val x0 = poly.minOf { it[0] }.toInt().coerceIn(0, src.width - 1)
        val y0 = poly.minOf { it[1] }.toInt().coerceIn(0, src.height - 1)
        // Right and bottom are kept at least one pixel past the left and top, so the crop is never
        // empty.
        val x1 = ceil(poly.maxOf { it[0] }).toInt().coerceIn(x0 + 1, src.width)
        val y1 = ceil(poly.maxOf { it[1] }).toInt().coerceIn(y0 + 1, src.height)
        val w = x1 - x0; val h = y1 - y0
        val px = IntArray(w * h); src.getPixels(px, 0, w, x0, y0, w, h)
        for (y in 0 until h) for (x in 0 until w)
            // Tested at the pixel center.
            if (!inside(poly, x0 + x + 0.5f, y0 + y + 0.5f)) px[y * w + x] = 0
        return Bitmap.fromArgb(w, h, px) ?: throw IllegalArgumentException("cut failed")
    }

    fun box(x: Float, y: Float, w: Float, h: Float) =
        listOf(floatArrayOf(x, y), floatArrayOf(x + w, y), floatArrayOf(x + w, y + h), floatArrayOf(x, y + h))

    /** Ray-cast point-in-polygon test. */
    private fun inside(poly: List<FloatArray>, x: Float, y: Float): Boolean {
        var c = false; var j = poly.size - 1
        for (i in poly.indices) {
            val a = poly[i]; val b = poly[j]
            // The straddle test runs first, so b[1] - a[1] is never zero when the division is
            // reached.
            if ((a[1] > y) != (b[1] > y) && x < (b[0] - a[0]) * (y - a[1]) / (b[1] - a[1]) + a[0]) c = !c
            j = i
        }
        return c
    }

    fun writeCut(b: Bitmap, slot: String): File {
        val dir = File(AppDirs.cache, "skin-cuts").apply { mkdirs() }
        // nanoTime keeps repeated cuts of the same slot from overwriting each other.
        return File(dir, "${slot}-${System.nanoTime()}.png").also { f ->
            FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** Place every image part (mouth excluded) on `bones`, in stacking order (z, then
     *  skin order as the tiebreak). `unit` scales the fallback placement only. */
    fun placeAll(skin: SkinLook, bones: Array<FloatArray>, unit: Float): List<Placed> =
        skin.parts.mapNotNull { pt ->
            if (pt.slot == "mouth") return@mapNotNull null
            val bi = SkinSlots.bone(pt.slot).takeIf { it >= 0 } ?: return@mapNotNull null
            val b = bones[bi]
            placePart(pt, b[0], b[1], b[2], b[3], unit, bi)
        }.sortedWith(compareBy({ it.part.z }, { skin.parts.indexOf(it.part) }))

    /** The mouth's placement on the placed head — (x, y, w, rot), or null when the
     *  skin has no mouth. */
    fun mouthPlace(skin: SkinLook, head: Placed): FloatArray? {
        val m = skin.mouth ?: return null
        val h = head.part
        // Mouth fractions are taken relative to the head image center and flipped for a mirrored
        // head, then rotated with the head.
        val lx = ((if (h.mirror) 1f - m[0] else m[0]) - 0.5f) * h.w * head.k
        val ly = (m[1] - 0.5f) * h.h * head.k
        val r = Math.toRadians(head.rot.toDouble()); val c = cos(r).toFloat(); val s = sin(r).toFloat()
        // The mouth width never drops below 4 so it stays visible on tiny heads.
        val w = (m[2] * h.w * head.k).coerceAtLeast(4f)
        return floatArrayOf(head.x + c * lx - s * ly, head.y + s * lx + c * ly, w, head.rot)
    }

    /** Axis-aligned bounding box of placed images (rotation-aware) as [l,t,r,b]. */
    private fun bbox(list: List<Placed>): FloatArray {
        // An empty list returns an inverted box (left > right).
        var l = Float.MAX_VALUE; var t = Float.MAX_VALUE
        var r = -Float.MAX_VALUE; var b = -Float.MAX_VALUE
        for (p in list) {
            val a = Math.toRadians(p.rot.toDouble())
            val ca = kotlin.math.abs(cos(a)).toFloat(); val sa = kotlin.math.abs(sin(a)).toFloat()
            // Half extents of a rotated rectangle: w=10, h=20 at 90° gives bx=10, by=5.
            val bx = (p.w * ca + p.h * sa) / 2f; val by = (p.w * sa + p.h * ca) / 2f
            l = minOf(l, p.x - bx); r = maxOf(r, p.x + bx); t = minOf(t, p.y - by); b = maxOf(b, p.y + by)
        }
        return floatArrayOf(l, t, r, b)
    }
}
