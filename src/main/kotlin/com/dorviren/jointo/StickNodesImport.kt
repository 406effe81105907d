/*
 * Reads a StickNodes binary figure into a flat node list and turns it into a rig group with bones
 * and strokes in a Project. parse checks the first int as a big-endian version. If that value is
 * outside 160..423, it inflates the whole buffer and rereads it little-endian. readTree walks
 * readNode records depth-first and appends each node before its children, so every parent index is
 * lower than its children's. addToProject depends on that order to place nodes in one forward
 * pass, then fits them to the canvas, adds bones and a group, and gives every frame a layer of
 * strokes sorted by draw order.
 */
package com.dorviren.jointo

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.util.zip.DataFormatException
import java.util.zip.Inflater

/**
 * StickNodes binary figure reader.
 *
 * Format:
 *   version is the first VALUE — if ≤ MAX and ≥ 160 the file is raw (big-endian).
 *   Otherwise the whole file is zlib-compressed and read LITTLE-endian.
 *   From version 403 on, a build number follows the version.
 */
object StickNodesImport {

    /**
     * parent is an index into the figure's node list; top-level nodes hold -1.
     */
    class SnNode(
        val type: Int,
        val draw: Int,
        val parent: Int,        // node index, -1 = root
        val x: Float,           // relative to parent, Y-up
        val y: Float,
        val length: Float,
        val thickness: Int,
        val argb: Int
    )

    class SnFigure(
        val version: Int,
        val build: Int,
        val scale: Float,
        val nodes: List<SnNode>
    )

    class FormatError(msg: String) : Exception(msg)

    private const val MAX_VERSION = 423
    private const val MAX_BUILD = 72

    /**
     * Reads sequentially from the buffer; little only changes multi-byte reads, since color() is
     * built from single bytes.
     */
    private class Reader(b: ByteArray, val little: Boolean) {
        private val input = DataInputStream(ByteArrayInputStream(b))
        fun u8(): Int = input.readUnsignedByte()
        fun i8(): Int = input.readByte().toInt()
        fun bool(): Boolean = u8() != 0
        /**
         * DataInputStream is big-endian, so little-endian values are byte-swapped after reading.
         */
        fun i16(): Int = if (little) java.lang.Short.reverseBytes(input.readShort()).toInt()
        else input.readShort().toInt()
        fun i32(): Int = if (little) java.lang.Integer.reverseBytes(input.readInt())
        else input.readInt()
        /**
         * Goes through i32 so floats follow the same byte order.
         */
        fun f32(): Float = java.lang.Float.intBitsToFloat(i32())
        fun color(): Int {        // stored A,B,G,R -> ARGB int
            val a = u8(); val b = u8(); val g = u8(); val r = u8()
            // Bytes FF,10,20,30 give a=FF, b=10, g=20, r=30, which packs to 0xFF302010.
            return (a shl 24) or (r shl 16) or (g shl 8) or b
        }
    }

    fun parse(bytes: ByteArray): SnFigure {
        if (bytes.size < 12) throw FormatError("dosya çok kısa")
        var r = Reader(bytes, false)
        var version = r.i32()
        // A raw file with version 300 stays on this reader; a first int of 5000 or a negative one
        // sends the whole buffer to inflate, and the version is reread little-endian from the
        // decompressed bytes.
        if (version > MAX_VERSION || version < 160) {
            val raw = inflate(bytes)
            r = Reader(raw, true)
            version = r.i32()
        }
        // Below 403 the build is 0, which switches off every build-gated field in readNode and
        // makes the b != 36 test true.
        val build = if (version >= 403) r.i32() else 0
        // Only version 423 limits the build (to 72), and values below 1 can only arrive through
        // the inflated path.
        if (version > MAX_VERSION || (version == 423 && build > MAX_BUILD) || version < 1)
            throw FormatError("desteklenmeyen sürüm $version/$build")

        val scale = r.f32()
        // This colour is read only to advance the stream.
        r.color()
        val out = ArrayList<SnNode>()
        // One root record with no connector header is read; its own data is dropped and its
        // children become top-level nodes with parent -1.
        readTree(r, version, build, -1, 1, listOf(false), out, true)    // root wrapper is not added
        if (out.isEmpty()) throw FormatError("figürde düğüm yok")
        return SnFigure(version, build, scale, out)
    }

    /**
     * The loop stops when the stream finishes or stalls because it needs more input or a
     * dictionary, and returns whatever was produced; empty output is an error.
     */
    private fun inflate(b: ByteArray): ByteArray {
        val inf = Inflater()                  // zlib
        inf.setInput(b)
        val o = ByteArrayOutputStream(b.size * 4)
        val buf = ByteArray(65536)
        try {
            while (!inf.finished()) {
                val n = inf.inflate(buf)
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break
                o.write(buf, 0, n)
            }
        } catch (e: DataFormatException) {
            throw FormatError("sıkıştırma bozuk")
        } finally {
            // end() frees the inflater's native memory on success and failure alike.
            inf.end()
        }
        if (o.size() == 0) throw FormatError("sıkıştırma bozuk")
        return o.toByteArray()
    }

    /**
     * Reads count sibling records, each followed immediately by its whole subtree. connectors[i]
     * says whether sibling i has a connector header, and missing entries count as false.
     */
    private fun readTree(
        r: Reader, v: Int, b: Int, parent: Int, count: Int,
        connectors: List<Boolean>, out: MutableList<SnNode>,
        isRootLevel: Boolean = false
    ) {
        // The node limit is checked on entry to each call, so the list can pass 8192 by up to one
        // call's siblings before this throws.
        if (count !in 0..4096 || out.size > 8192) throw FormatError("düğüm sayısı geçersiz")
        for (i in 0 until count) {
            val isConn = if (i < connectors.size) connectors[i] else false
            val (n, kids, conn) = readNode(r, v, b, isConn)
            val idx: Int
            if (isRootLevel) {
                // root wrapper is not a node; its child(ren) become level 1
                idx = -1
            } else {
                out.add(SnNode(n.type, n.draw, parent, n.x, n.y, n.length,
                    n.thickness, n.argb))
                idx = out.size - 1
            }
            // Children of the root wrapper get -1 as parent; all others get the index just
            // assigned.
            readTree(r, v, b, idx, kids, conn, out)
        }
    }

    /** Reads one node record; fields not needed for import are skipped. */
    private fun readNode(r: Reader, v: Int, b: Int, isConnector: Boolean)
            : Triple<SnNode, Int, List<Boolean>> {
        if (isConnector) {           // connector extra header before the node record
            // The header's length depends on the build: builds 44+ add a float, and builds 65+ add
            // a trailing float.
            r.f32(); r.f32(); r.f32(); if (b >= 44) r.f32()
            r.f32(); r.i32(); r.u8()
            if (b >= 65) r.f32()
        }
        // Every field must be consumed with the right width for this v and b, because one wrong
        // read misaligns all later fields. For example, v=300 and b=0 read only the version-gated
        // fields.
        val has403 = v >= 403
        val type = r.i8()
        val draw = r.i32()
        r.bool(); r.bool()
        if (has403 && b >= 48) r.bool()
        if (v >= 248) r.bool()
        if (v >= 252) r.bool()
        if (has403 && b >= 50) r.bool()
        r.bool()
        if (v >= 256) r.bool()
        if (has403 && b >= 21) r.bool()
        if (v >= 176) { r.bool(); r.bool() }
        if (has403 && b >= 20) r.i16()
        r.bool()
        val x = r.f32(); val y = r.f32()
        r.f32(); r.f32()
        val length = r.f32()
        r.i32()
        val thickness = r.i32()
        if (v >= 320) r.i32()
        if (has403 && b >= 20) r.bool()
        if (has403 && b >= 21) r.i16()
        if (v >= 256) { r.bool(); r.i16() }
        if (v >= 300) r.bool()
        if (has403 && b >= 36) {
            if (b < 64) { r.i32(); r.i32() } else { r.f32(); r.f32() }
        }
        // Build 36 alone has this block and also skips the float at 160.
        if (has403 && b == 36) {
            r.i32(); r.i32(); r.bool(); r.bool()
        }
        if (v >= 256 && b != 36) r.f32()
        if (has403 && b >= 36) { r.bool(); r.bool() }
        if (v >= 256) r.i16()
        if (v >= 248) r.f32()
        r.f32()
        if (v >= 248) r.f32()
        val argb = r.color()                     // primary colour
        if (v >= 176) r.color()
        if (v >= 256) r.color()
        if (has403 && b >= 39) r.bool()
        if (has403 && b in 39..50) r.f32()
        if (has403 && b >= 51) r.bool()
        if (has403 && b in 51..56) { r.f32(); r.f32() }
        if (has403 && b >= 57) r.f32()
        if (has403 && b >= 63) r.f32()
        if (has403 && b >= 67) r.f32()
        if (has403 && b >= 63) r.i8()
        // Builds 39 and 40 store this as 16 bits; 41 and later store one byte.
        if (has403 && b >= 39) { if (b <= 40) r.i16() else r.u8() }
        if (has403 && b in 41..45) r.i16()
        if (has403 && b >= 46) r.f32()
        if (has403 && b >= 41) r.f32()
        if (has403 && b in 41..45) r.u8()
        val kids = r.i32()                       // child count
        if (kids !in 0..4096) throw FormatError("çocuk sayısı geçersiz")
        // Per-child connector flags exist only when the version is 403+ and the build is above 38;
        // they are passed down to readTree for the children.
        val conn = if (has403 && b > 38) List(kids) { r.i32() != 0 } else emptyList()
        // The parent of -1 is a placeholder; readTree rebuilds the node with its real parent.
        return Triple(SnNode(type, draw, -1, x, y, length, thickness, argb), kids, conn)
    }

    // ------------------------------------------------------------------
    // conversion: nodes -> project rig group + bones + strokes

    /** Adds the figure as ONE puppet group (rig group + bones + strokes).
     *  Returns the new group index. */
    fun addToProject(p: Project, fig: SnFigure, name: String): Int {
        // 1) world positions (Y flipped: StickNodes is Y-up)
        val wx = FloatArray(fig.nodes.size)
        val wy = FloatArray(fig.nodes.size)
        // Preorder guarantees that wx[n.parent] is already filled in.
        for ((i, n) in fig.nodes.withIndex()) {
            val px = if (n.parent < 0) 0f else wx[n.parent]
            val py = if (n.parent < 0) 0f else wy[n.parent]
            wx[i] = px + n.x
            // Subtracting turns the file's Y-up offsets into Y-down coordinates.
            wy[i] = py - n.y
        }
        // 2) fit the drawing into the canvas
        var x0 = 0f; var x1 = 0f; var y0 = 0f; var y1 = 0f
        // The bounds start at 0, so the origin always lies inside the box.
        for (i in wx.indices) {
            x0 = minOf(x0, wx[i]); x1 = maxOf(x1, wx[i])
            y0 = minOf(y0, wy[i]); y1 = maxOf(y1, wy[i])
        }
        // For x -50..50, y -200..0 and height 800, span is 200, k is 1.8 and cy is 400+180=580.
        // The 1f floor avoids dividing by zero.
        val span = maxOf(x1 - x0, y1 - y0, 1f)
        val k = p.height * 0.45f / span
        val cx = p.width / 2f - (x0 + x1) / 2f * k
        val cy = p.height / 2f - (y0 + y1) / 2f * k
        fun sx(x: Float) = cx + x * k
        fun sy(y: Float) = cy + y * k

        val rig = p.rig
        // With no groups yet, the first puppet is registered as a group before the new one is
        // appended.
        if (rig.groups.isEmpty()) rig.puppets.firstOrNull()?.let {
            rig.groups.add(RigGroup(it.name, it.start, it.count, it.kind))
        }
        // start indexes the root anchor bone, a 12-unit upward bone at the scaled origin that
        // parents the top-level nodes.
        val start = rig.bones.size
        // dedicated root anchor bone
        rig.bones.add(Bone(-1, sx(0f), sy(0f), sx(0f), sy(0f) - 12f))
        // Maps each node index to its bone index.
        val boneOf = IntArray(fig.nodes.size)
        for ((i, n) in fig.nodes.withIndex()) {
            val par = if (n.parent < 0) start else boneOf[n.parent]
            val hx = sx(if (n.parent < 0) 0f else wx[n.parent])
            val hy = sy(if (n.parent < 0) 0f else wy[n.parent])
            val tx = sx(wx[i]); var ty = sy(wy[i])
            // A bone shorter than 0.5 gets its tail moved up by 0.5.
            if (kotlin.math.hypot(tx - hx, ty - hy) < 0.5f) ty -= 0.5f      // no zero-length
            rig.bones.add(Bone(par, hx, hy, tx, ty))
            boneOf[i] = rig.bones.size - 1
        }
        // The count includes the anchor bone.
        val count = rig.bones.size - start
        rig.groups.add(RigGroup(name, start, count, "sticknodes"))

        // 3) one stroke per node, ordered by draw order
        val els = ArrayList<Pair<Int, Element>>()
        for ((i, n) in fig.nodes.withIndex()) {
            val b = rig.bones[boneOf[i]]
            // Thickness 10, k 1.8 and scale 1 give width 18; the result is kept within 1..400.
            var w = (n.thickness * k * fig.scale.coerceIn(0.05f, 20f)).coerceIn(1f, 400f)
            // A zero alpha is replaced with opaque black.
            val col = if ((n.argb ushr 24) == 0) 0xFF000000.toInt() else n.argb
            val el: Element = when (n.type) {
                // 74 floats make 37 points; j/2 runs 0..36, so the last point repeats angle 2π and
                // closes the ring, whose diameter is the bone length.
                2, 5, 7 -> {   // drawn as a 36-segment ring
                    val mx = (b.hx + b.tx) / 2; val my = (b.hy + b.ty) / 2
                    val r = kotlin.math.hypot(b.tx - b.hx, b.ty - b.hy) / 2
                    val fs = FloatArray(74)
                    for (j in 0 until 74) {
                        val a = (j / 2) * 2.0 * Math.PI / 36
                        fs[j] = if (j % 2 == 0) (mx + r * kotlin.math.cos(a)).toFloat()
                        else (my + r * kotlin.math.sin(a)).toFloat()
                    }
                    Stroke(fs, col, w, false, boneOf[i])
                }
                4 -> {         // drawn as a round dot
                    val mx = (b.hx + b.tx) / 2; val my = (b.hy + b.ty) / 2
                    val r = kotlin.math.hypot(b.tx - b.hx, b.ty - b.hy) / 2
                    // A 0.01-long segment whose width is the diameter plus the stroke width, at
                    // least 2, draws as a dot.
                    Stroke(floatArrayOf(mx, my, mx + 0.01f, my), col,
                        (2f * r + w).coerceAtLeast(2f), false, boneOf[i])
                }
                else -> Stroke(floatArrayOf(b.hx, b.hy, b.tx, b.ty), col, w,
                    false, boneOf[i])
            }
            els.add(n.draw to el)
        }
        // sortedBy is stable, so nodes with the same draw value keep their node order.
        val ordered = els.sortedBy { it.first }.map { it.second }
        p.layers.add(Layer(name))
        for (f in p.frames) {
            // Each frame gets its own copies of the strokes.
            f.layers.add(ordered.map { it.copyElement() }.toMutableList())
        }
        return rig.groups.size - 1
    }
}
