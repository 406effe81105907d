/*
 * Builds 2D characters from a lazily loaded JSON catalog. pieces chooses the sprite pieces for a
 * look, place maps each piece from the catalog's base skeleton onto the chosen body's bones, and
 * elements turns the result into image elements bound to rig bones. build appends ten bones and a
 * group to a project. redress and migrate recover a puppet's scale and center from its root bone,
 * then rewrite that puppet's parts in every frame. random and newLook produce looks, and thumbnail
 * draws a look cropped to a region.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.Paint
import com.dorviren.jointo.gfx.RectF
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random

/**
 * 2D karakter üretici: katalogdaki parçaları gövde iskeletine yerleştirir, kukla grubunu
 * projeye ekler, giysi değişimini/sürüm güncellemesini yapar ve önizleme üretir.
 * Gövde iskeleti ve parçalar dosyadan (`char_catalog`) gelir.
 */
object Characters {

    /**
     * isCharPart and migrate recognize character parts by this path prefix, so every sprite path
     * built here must start with it.
     */
    const val RES_PREFIX = "res:char_"
    /** Sprite takımının sürümü — daha eski `av` taşıyan karakterler [migrate] ile güncellenir. */
    const val ASSET_V = 2

    /** Her kemiğin üst kemiği (-1 = kök). */
    val PARENTS = intArrayOf(-1, 0, 0, 2, 0, 4, 0, 6, 0, 8)

    // ── katalog ──
    val catalog: CharCatalog by lazy {
        // A missing resource throws on first access to catalog, and lazy retries on the next
        // access.
        val b = Res.bytes("/char_catalog.json") ?: error("char_catalog.json okunamadı")
        CharCatalog.parse(b.toString(Charsets.UTF_8))
    }
    /**
     * associateBy keeps the last item when two items share an id.
     */
    private val itemMap: Map<String, CharCatalog.Item> by lazy { catalog.items.associateBy { it.id } }

    // küçük resim çiziminde iş parçacığı başına tek Paint
    private val thumbPaint: ThreadLocal<Paint> = ThreadLocal.withInitial { Paint(3) }

    /**
     * Returns null for unknown ids; pieces and place skip such entries instead of failing.
     */
    fun item(id: String): CharCatalog.Item? = itemMap[id]
    fun items(slot: String): List<CharCatalog.Item> = catalog.items.filter { it.slot == slot }
    fun body(id: String): CharCatalog.Body? = catalog.bodies.find { it.id == id }
    /**
     * An unknown palette name yields an empty list, which random covers with its fixed fallback
     * colors.
     */
    fun palette(name: String): List<Int> = (catalog.palettes[name] ?: emptyList()).map { argb(it) }
    val presets: List<CharacterLook> get() = catalog.presets

    /**
     * The value is parsed as a Long because eight hex digits such as "FF5A3825" exceed Int; toInt
     * then keeps the bit pattern (0xFF5A3825 becomes a negative Int). Unparsable or empty text
     * falls back to 0xFFFFFFFF.
     */
    fun argb(hex: String): Int {
        return (hex.toLongOrNull(16) ?: 0xFFFFFFFFL).toInt()
    }
    /**
     * This inverts argb: Java formats a negative Int with %X as its unsigned bit pattern, so -1
     * becomes "FFFFFFFF".
     */
    fun hex(c: Int): String = "%08X".format(c)

    /** tint anahtarı → Renk. Anahtarlar catalog `tint` alanıyla eşleşir. */
    fun tint(key: String, look: CharacterLook): Int = when (key) {
        "hair" -> argb(look.hairColor)
        "top" -> argb(look.topColor)
        "bottom" -> argb(look.bottomColor)
        "shoes" -> argb(look.shoesColor)
        "hat" -> argb(look.hatColor)
        "acc" -> argb(look.accColor)
        "skin" -> argb(look.skin)
        "nose" -> Renderer.blend(argb(look.skin), 0xFFC85A50.toInt(), 0.18f)
        "lip" -> Renderer.blend(argb(look.skin), 0xFFBE4650.toInt(), 0.30f)
        else -> 0
    }

    /** Görünümde çizilecek parça listesi; üst giysinin ya da şapkanın örttüğü slotlar atlanır. */
    fun pieces(look: CharacterLook): List<CharCatalog.Piece> {
        // Starts from a copy of the catalog's body pieces so that adding slot pieces never changes
        // the shared catalog list.
        val out = ArrayList(catalog.body)
        // These are the slots named in the top item's covers list; those slots are skipped below.
        val covered = HashSet(item(look.top)?.covers ?: emptyList())
        val hat = item(look.hat)
        // A hat with hidesHair also suppresses the hair slot, even when the top does not cover it.
        if (hat?.hidesHair == true) covered.add("hair")
        val hv = hat?.hv
        // This slot order sets the order index in place, which breaks ties between pieces with
        // equal z.
        for (slot in listOf("hair", "hat", "eyes", "brows", "nose", "mouth", "top", "bottom", "shoes")) {
            if (slot in covered) continue
            // A slot whose id is missing from the catalog adds nothing.
            val it = item(look.item(slot)) ?: continue
            // hair: şapkanın hv anahtarı varsa saç parçası o anahtara ait sprite'a geçer
            if (slot == "hair" && hv != null) it.pieces.forEach { pc ->
                val sk = pc.hv?.get(hv)
                // A hair piece with no sprite for this hv key keeps its own sprite, and so does a
                // piece for which withSprite returns null.
                out.add(if (sk != null) pc.withSprite(sk) ?: pc else pc)
            } else out.addAll(it.pieces)
        }
        // Accessories are added after all slots and are never skipped by covers or hidesHair.
        look.acc.forEach { accId -> item(accId)?.let { out.addAll(it.pieces) } }   // aksesuarlar
        // Joint pieces are included only when the look's joints field is exactly "button".
        if (look.joints == "button") out.addAll(catalog.joints)
        return out
    }

    /** Yerleştirilmiş parça. Bone indeksi gövde içidir; render'da base ile ofsetlenir. */
    class Placed(val bone: Int, val z: Int, val order: Int, val x: Float, val y: Float,
                 val w: Float, val h: Float, val rot: Float, val sprite: String, val tint: Int, val flip: Boolean, val role: String)

    /**
     * With the defaults s=1 and cx=cy=0, the result lies in the character space used by regionRect
     * and thumbnail. build and redress pass a scale and a canvas center instead.
     */
    fun place(look: CharacterLook, s: Float = 1f, cx: Float = 0f, cy: Float = 0f): List<Placed> {
        /**
         * Falls back to the first catalog body; an empty bodies list yields no pieces.
         */
        val body = body(look.body) ?: catalog.bodies.firstOrNull() ?: return emptyList()
        val base = catalog.base
        val out = ArrayList<Placed>()
        var ord = 0
        for (pc in pieces(look)) {
            val p = pc.p
            val variants = ArrayList<Triple<Int, FloatArray, Boolean>>()
            // Each piece is placed once on its own bone, plus once more as a paired copy.
            variants.add(Triple(pc.b, p, false))
            if (pc.pair != null) {
                // The paired copy moves from bones 2, 3, 6 and 7 to bones 4, 5, 8 and 9, and stays
                // on other bones. Both x coordinates are negated: p=[10,5,12,40] on bone 3 becomes
                // [-10,5,-12,40] on bone 5. Its sprite is flipped only when pair is "m".
                val tb = if (pc.b in intArrayOf(2,3,6,7)) pc.b + 2 else pc.b
                variants.add(Triple(tb, floatArrayOf(-p[0], p[1], -p[2], p[3]), pc.pair == "m"))
            }
            // A piece whose sprite is missing from the catalog is dropped together with its paired
            // copy.
            val sp = catalog.sprites[pc.s] ?: continue
            for ((tb, tp, mir) in variants) {
                // Compares the catalog base bone (head hc, tail tc) with the body's bone (head hb,
                // tail tb2) to get a scale and a rotation. Example: a base bone 100 long and a
                // body bone 80 long, both pointing along +y, give sc=0.8 and ang=0.
                val hcx = base[tb][0]; val hcy = base[tb][1]; val tcx = base[tb][2]; val tcy = base[tb][3]
                val hbx = body.bones[tb][0]; val hby = body.bones[tb][1]; val tbx2 = body.bones[tb][2]; val tby = body.bones[tb][3]
                val lc = hypot(tcx - hcx, tcy - hcy); val lb = hypot(tbx2 - hbx, tby - hby)
                val sc = lb / max(lc, 1e-4f)
                val ang = atan2(tby - hby, tbx2 - hbx) - atan2(tcy - hcy, tcx - hcx)
                val ca = cos(ang); val sa = sin(ang)
                // katalog kemiği uzayındaki noktayı gövdenin kemiğine taşır
                fun mx(x: Float, y: Float) = hbx + ca * ((x - hcx) * sc) - sa * ((y - hcy) * sc)
                fun my(x: Float, y: Float) = hby + sa * ((x - hcx) * sc) + ca * ((y - hcy) * sc)
                val p0x = mx(tp[0], tp[1]); val p0y = my(tp[0], tp[1])
                val p1x = mx(tp[2], tp[3]); val p1y = my(tp[2], tp[3])
                // Anchors default to top-center (0.5,0) and bottom-center (0.5,1) as fractions of
                // the sprite. A mirrored copy reflects the anchor x as 1-x, then the anchors are
                // scaled to sprite pixels.
                val a0 = sp.a0 ?: floatArrayOf(0.5f, 0f); val a1 = sp.a1 ?: floatArrayOf(0.5f, 1f)
                val ax = (if (mir) 1f - a0[0] else a0[0]) * sp.w; val ay = a0[1] * sp.h
                val bx2 = (if (mir) 1f - a1[0] else a1[0]) * sp.w; val by2 = a1[1] * sp.h
                // sprite'ın iki çapası p0→p1 doğrusuna oturacak şekilde ölçek ve açı
                val dx = p1x - p0x; val dy = p1y - p0y
                // k stretches the sprite so its anchor distance equals the length p0→p1. Example:
                // anchors (50,0) and (50,100) with p0→p1 of length 50 give k=0.5. rotp turns the
                // anchor direction onto p0→p1.
                val k = hypot(dx, dy) / max(hypot(bx2 - ax, by2 - ay), 1e-4f)
                val rotp = atan2(dy, dx) - atan2(by2 - ay, bx2 - ax)
                // Width factors only widen or narrow the sprite; height follows k alone.
                val wf = pc.wf ?: 1f
                // iso parçalar gövdenin genişlik çarpanını almaz
                val wfFinal = wf * (if (pc.iso) 1f else if (tb < body.wf.size) body.wf[tb] else 1f)
                // This is the offset from anchor a0 to the sprite center, scaled. It is rotated by
                // rotp and added to p0, so Placed.x and Placed.y hold the piece center.
                val c0 = (sp.w / 2f - ax) * k * wfFinal; val c1 = (sp.h / 2f - ay) * k
                val cr = cos(rotp); val sr = sin(rotp)
                val ccx = p0x + cr * c0 - sr * c1; val ccy = p0y + sr * c0 + cr * c1
                // ord increases for every variant, so a paired copy draws right after its original
                // when z is equal. Rotation is stored in degrees, and a missing tint becomes 0,
                // meaning untinted.
                out.add(Placed(tb, pc.z, ord++, ccx * s + cx, ccy * s + cy,
                    sp.w * k * wfFinal * s, sp.h * k * s, Math.toDegrees(rotp.toDouble()).toFloat(),
                    pc.s, pc.tint?.let { tint(it, look) } ?: 0, mir, pc.role ?: ""))
            }
        }
        /**
         * Draw order is by z, then by insertion order.
         */
        return out.sortedWith(compareBy<Placed>({ it.z }, { it.order }))
    }

    /** Yerleştirilmiş parçaları görsel öğelere çevirir. x/y = parça merkezi. */
    fun elements(look: CharacterLook, s: Float, cx: Float, cy: Float, base: Int): List<Element> =
        place(look, s, cx, cy).map { ImageEl("${RES_PREFIX}${it.sprite}", it.x, it.y, it.w, it.h,
            it.rot, base + it.bone, it.tint, it.flip, it.role) }

    /** Gövde kemiklerini `base` konumundan itibaren iskelete yazar (varsa üzerine). */
    private fun addBones(p: Project, look: CharacterLook, s: Float, cx: Float, cy: Float, base: Int) {
        // An unknown body writes no bones.
        val body = body(look.body) ?: return
        body.bones.forEachIndexed { i, b ->
            val par = if (PARENTS[i] < 0) -1 else PARENTS[i] + base
            val bone = Bone(par, cx + b[0] * s, cy + b[1] * s, cx + b[2] * s, cy + b[3] * s)
            // Overwrites existing slots, as redress does, or appends at the end, as build does
            // with base equal to the bone count.
            if (base + i < p.rig.bones.size) p.rig.bones[base + i] = bone else p.rig.bones.add(bone)
        }
        // Fixes the second bone's limits to ±50 for every character written here.
        p.rig.bones[base + 1].min = -50f; p.rig.bones[base + 1].max = 50f
        p.rig.kind = "humanoid"
    }

    /** Karakteri tuvale yerleştirir, kemiklerini ve grubunu ekler, öğelerini döndürür. */
    fun build(look: CharacterLook, p: Project): List<Element> {
        // An existing humanoid rig of at least 10 bones with no groups is first registered as
        // group 1 over bones 0–9. slot then counts it and the new bones go after it.
        if (p.rig.groups.isEmpty() && p.rig.kind == "humanoid" && p.rig.bones.size >= 10)
            p.rig.groups.add(RigGroup("${tr("Kukla")} 1", 0, 10))
        // slot is the number of existing groups, which picks this character's scale and horizontal
        // position.
        val slot = p.rig.groups.size
        // İlk karakter ortada; sonrakiler ×0.78 ölçekle sırayla sağ/sol/orta konumlara.
        var s = minOf(p.width, p.height) / 1000f * 1.12f
        var cx = p.width / 2f
        if (slot > 0) { s *= 0.78f; cx = p.width * floatArrayOf(0.74f, 0.26f, 0.50f)[(slot - 1) % 3] }
        // Tall canvases push the figure down by 12% of the height surplus, and every character
        // after the first sits a further 60·s lower. For 1000×1000 at slot 0, cy = 500 − 11.2 =
        // 488.8.
        val cy = p.height / 2f - 10f * s + maxOf(0f, (p.height - p.width) * 0.12f) + (if (slot > 0) 60f * s else 0f)
        // New bones start at the current end of the rig.
        val base = p.rig.bones.size
        addBones(p, look, s, cx, cy, base)
        // count 10 matches the size of PARENTS. Storing the look with av=ASSET_V lets migrate skip
        // this group.
        p.rig.groups.add(RigGroup(look.name, start = base, count = 10, look = look.copy(av = ASSET_V).json))
        return elements(look, s, cx, cy, base)
    }

    /** Yerleşik bir karakterin görünümünü değiştirir; konum ve ölçek mevcut kök kemikten alınır.
     *  Her karede bu grubun eski parçaları kaldırılır, yerine yenileri eklenir. */
    fun redress(p: Project, gi: Int, look: CharacterLook) {
        val groups = p.rig.puppets
        // An index outside the puppet list does nothing.
        if (gi !in groups.indices) return
        val g = groups[gi]
        // When the stored look cannot be read, the new look's body stands in for measuring scale.
        val oldLook = CharacterLook.from(g.look)
        // ölçek ve merkez, eski gövdenin kök kemiği ile iskeletteki kök kemikten bulunur
        val oldBody = body(oldLook?.body ?: look.body) ?: catalog.bodies[0]
        val bb = p.rig.bones[g.start]
        val rb = oldBody.bones[0]
        // Scale is the current root bone length over the body's rest root length. Example: rest
        // root [0,-100,0,0] of length 100 and a current length of 56 give s=0.56. cx and cy then
        // invert addBones' head formula hx = cx + rb[0]·s.
        val lH = hypot(bb.tx - bb.hx, bb.ty - bb.hy)
        val lR = hypot(rb[2] - rb[0], rb[3] - rb[1])
        val s = lH / maxOf(lR, 1e-3f)
        val cx = bb.hx - rb[0] * s; val cy = bb.hy - rb[1] * s
        // kemikler yalnız gövde değiştiyse yeniden yazılır
        if (oldLook?.body != look.body) addBones(p, look, s, cx, cy, g.start)
        // Elements are computed once in rest layout and copied into each frame.
        val fresh = elements(look, s, cx, cy, g.start)
        val range = g.start until g.start + g.count
        for (f in p.frames) {
            var placed = false
            for (layer in f.layers) {
                // Old parts are removed and new ones go where the first old part was. Layer [A,
                // c1, B, c2] gives first=1 and at=1, so it becomes [A, new…, B].
                val first = layer.indexOfFirst { isCharPart(it, range) }
                if (first < 0) continue
                val rest = layer.filterNot { isCharPart(it, range) }.toMutableList()
                val at = layer.subList(0, first).count { !isCharPart(it, range) }
                // yeni parçalar yalnız ilk eşleşen katmana, eski parçaların yerine konur
                if (!placed) {
                    // Each frame gets its own copies, so later edits to one frame leave other
                    // frames alone.
                    rest.addAll(at, fresh.map { it.copyElement() })
                    placed = true
                }
                layer.clear(); layer.addAll(rest)
            }
            // A frame with no old parts in any layer gets the new parts at the end of its last
            // layer.
            if (!placed && f.layers.isNotEmpty()) f.layers.last().addAll(fresh.map { it.copyElement() })
            // rev is bumped on every frame, including frames left unchanged.
            f.rev++
        }
        val stored = look.copy(av = ASSET_V).json
        // When gi lies past the end of groups, the groups list is replaced by this single group.
        if (gi < p.rig.groups.size) {
            p.rig.groups[gi].look = stored
            p.rig.groups[gi].name = look.name
        } else {
            p.rig.groups.clear()
            p.rig.groups.add(RigGroup(look.name, g.start, g.count, look = stored))
        }
    }

    /**
     * Sprite takımı [ASSET_V]'den eski karakterlerin parçalarını yeniden konumlandırır:
     * kemikler ve poz korunur, her karedeki parçalar güncel yerleşimle eşleştirilip güncellenir.
     */
    fun migrate(p: Project) {
        for ((gi, g) in p.rig.puppets.withIndex()) {
            val look = CharacterLook.from(g.look) ?: continue
            // A look without av counts as version 1. Groups that are already current, or whose
            // start bone lies outside the rig, are left as they are.
            if ((look.av ?: 1) >= ASSET_V || g.start !in 0..<p.rig.bones.size) continue
            val body = body(look.body) ?: continue
            val bb = p.rig.bones[g.start]; val rb = body.bones[0]
            // Scale and center are recovered exactly as in redress.
            val s = hypot(bb.tx - bb.hx, bb.ty - bb.hy) / maxOf(hypot(rb[2] - rb[0], rb[3] - rb[1]), 1e-3f)
            val cx = bb.hx - rb[0] * s; val cy = bb.hy - rb[1] * s
            // Keys use the body-relative bone because place reports bones without the group
            // offset. Several placements sharing a key are kept in placement order.
            val slots = HashMap<String, MutableList<Placed>>()      // sprite|bone|flip → yeni(ler)
            for (pl in place(look, s, cx, cy))
                slots.getOrPut("${pl.sprite}|${pl.bone}|${pl.flip}") { ArrayList(2) }.add(pl)
            val range = g.start until g.start + g.count
            for (f in p.frames) {
                val used = HashMap<String, Int>()
                for (layer in f.layers) for (el in layer) {
                    if (el !is ImageEl || el.bone !in range || !el.path.startsWith(RES_PREFIX)) continue
                    val sp = el.path.substring(RES_PREFIX.length)
                    // Converts the element's absolute bone back to a body-relative one so it
                    // matches the keys built above.
                    val fl = "|${el.bone - g.start}|${el.flipX}"     // aynı sprite farklı kemiklerde olabilir
                    var key = "$sp$fl"
                    if (slots[key] == null) {
                        // sprite adı değişmiş olabilir: aynı bone+flip'teki "ad_" çeşidini ara
                        val alt = slots.keys.firstOrNull { it.startsWith("${sp}_") && it.endsWith(fl) } ?: continue
                        key = alt
                        el.path = RES_PREFIX + alt.dropLast(fl.length)
                    }
                    val list = slots[key] ?: continue
                    val k = used[key] ?: 0
                    // aynı anahtarlı parçalar sırayla eşlenir; fazlası sonuncuya düşer
                    val pl = list[minOf(k, list.size - 1)]; used[key] = k + 1
                    // Only geometry changes; bone, flip and tint stay as they were.
                    el.x = pl.x; el.y = pl.y; el.w = pl.w; el.h = pl.h; el.rot = pl.rot
                }
                f.rev++
            }
            // Marks the group current so later calls skip it.
            if (gi < p.rig.groups.size) p.rig.groups[gi].look = look.copy(av = ASSET_V).json
        }
    }

    /** Bu aralıktaki kemiklere bağlı karakter parçası mı. */
    private fun isCharPart(e: Element, r: IntRange): Boolean =
        e is ImageEl && e.bone in r && e.path.startsWith(RES_PREFIX)

    // ── rastgele karakter ──
    fun random(from: CharacterLook, pro: Boolean, rnd: Random = Random.Default): CharacterLook {
        // Each field below is overwritten in turn; pro=false excludes items and bodies marked pro.
        var l = from
        // An empty candidate list keeps the previous body.
        l = l.copy(body = catalog.bodies.filter { pro || !it.pro }.randomOrNull(rnd)?.id ?: l.body)
        l = l.copy(skin = hex(palette("skin").randomOrNull(rnd) ?: argb(l.skin)))
        val hairIds = items("hair").filter { pro || !it.pro }.filter { it.id != "hair.none" }
        // 1/10 olasılıkla kel
        val pickHair = if (rnd.nextInt(10) == 0) "hair.none" else hairIds.randomOrNull(rnd)?.id ?: from.hair
        l = l.copy(hair = pickHair)
        // Three times in four the hair color comes from the first 6 palette entries, otherwise
        // from the first 9.
        l = l.copy(hairColor = hex(palette("hair").take(if (rnd.nextInt(4) == 0) 9 else 6).randomOrNull(rnd) ?: 0xFF5A3825.toInt()))
        for (sl in listOf("eyes", "brows", "nose", "mouth", "top", "bottom", "shoes"))
            // Each slot falls back to the source look's item when no candidate exists.
            l = l.set(sl, pick(rnd, from, pro, sl))
        // kadın gövdesinde bilye göz yerine kirpikli göz
        if (l.body == "female" && l.eyes == "eyes.bead") l = l.copy(eyes = "eyes.lash")
        // şapka olasılığı 1/3
        val hats = items("hat").filter { pro || !it.pro }
        // A hat is chosen one time in three; otherwise, or when there are no candidates,
        // "hat.none" is used.
        val hat = if (rnd.nextInt(3) == 0) hats.randomOrNull(rnd)?.id ?: "hat.none" else "hat.none"
        l = l.copy(hat = hat)
        val cl = palette("cloth")
        // Each clothing color is drawn independently, with a fixed fallback when the palette is
        // empty.
        l = l.copy(topColor = hex(cl.randomOrNull(rnd) ?: 0xFFA7ADB5.toInt()), bottomColor = hex(cl.randomOrNull(rnd) ?: 0xFF2F3A5C.toInt()),
            shoesColor = hex(cl.randomOrNull(rnd) ?: 0xFF6B4630.toInt()), hatColor = hex(cl.randomOrNull(rnd) ?: 0xFF4A4E57.toInt()),
            accColor = hex(cl.randomOrNull(rnd) ?: 0xFFC2562F.toInt()))
        val accs = items("acc").filter { pro || !it.pro }
        // Half the time there are no accessories; otherwise there is at most one.
        val acc = if (rnd.nextInt(2) == 0) emptyList() else listOfNotNull(accs.randomOrNull(rnd)?.id)
        l = l.copy(acc = acc)
        return l
    }
    /**
     * Falls back to prev's current item for the slot.
     */
    private fun pick(rnd: Random, prev: CharacterLook, pro: Boolean, slot: String): String =
        items(slot).filter { pro || !it.pro }.randomOrNull(rnd)?.id ?: prev.item(slot)

    fun newLook(): CharacterLook {
        // first() throws when the catalog has no presets. The id is a fresh lowercase UUID.
        return presets.first().copy(id = UUID.randomUUID().toString().lowercase(), name = tr("Yeni karakter"))
    }

    // ── önizleme kadrajı ──

    enum class Region { FULL, HEAD, TORSO, LEGS, FEET }

    /** Bölge kadrosu: x, y, genişlik, yükseklik (karakter uzayında); çocuk gövdesi için ayrı değerler. */
    fun regionRect(r: Region, look: CharacterLook): FloatArray {
        val child = look.body == "child"
        // Rectangles are in place's default space with s=1 around origin 0, so FULL spans x from
        // -175 to 175.
        return when (r) {
            Region.FULL -> floatArrayOf(-175f, -285f, 350f, 590f)
            Region.HEAD -> if (child) floatArrayOf(-105f, -230f, 210f, 210f)
                else floatArrayOf(-98f, -268f, 196f, 196f)
            Region.TORSO -> if (child) floatArrayOf(-125f, -95f, 250f, 250f)
                else floatArrayOf(-150f, -150f, 300f, 300f)
            Region.LEGS -> if (child) floatArrayOf(-95f, 80f, 190f, 220f)
                else floatArrayOf(-125f, 20f, 250f, 285f)
            Region.FEET -> floatArrayOf(-80f, 220f, 160f, 90f)
        }
    }

    /** Görünümü seçilen bölgeye kırpılmış, `px` genişlikte bir küçük resim olarak çizer. */
    fun thumbnail(look: CharacterLook, region: Region, px: Int): Bitmap {
        val rr = regionRect(region, look)
        val w = px
        // Height keeps the region's aspect: px=200 on FULL gives 200·590/350 = 337, and it is at
        // least 1.
        val h = max(1, (px * rr[3] / rr[2]).toInt())
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val z = w / rr[2]                           // kadro genişliği resmin genişliğini doldurur
        c.scale(z, z)
        c.translate(-rr[0], -rr[1])                 // kadro sol-üst köşeye
        // The shadow is set and cleared around each draw, so the shared per-thread Paint carries
        // no shadow between pieces.
        val p = thumbPaint.get()!!
        val d = RectF()
        // Default place arguments keep piece coordinates in the same space as regionRect.
        for (pc in place(look)) {
            // A tint of 0 draws the plain bitmap; a missing bitmap skips the piece.
            val bmpP = if (pc.tint != 0)
                BitmapCache.tinted("$RES_PREFIX${pc.sprite}", pc.tint)
            else BitmapCache.get("$RES_PREFIX${pc.sprite}")
            val b = bmpP ?: continue
            c.save()
            c.translate(pc.x, pc.y); c.rotate(pc.rot)
            // Flipping after translate and rotate mirrors the sprite about its own center.
            if (pc.flip) c.scale(-1f, 1f)
            p.setShadowLayer(4f, 0f, 2f, 0x30201008)
            // The rect is centered on the origin because the canvas already sits at the piece
            // center.
            d.set(-pc.w / 2f, -pc.h / 2f, pc.w / 2f, pc.h / 2f)
            c.drawBitmap(b, null, d, p)
            p.clearShadowLayer()
            c.restore()
        }
        return bmp
    }

    /** Görünümü boş, kare bir projeye kurar ve hareketi uygular. */
    fun previewProject(look: CharacterLook, motion: Motion): Project {
        val p = Templates.create(TemplateKind.BLANK, "önizleme", Aspect.SQUARE, 8, 0, null)
        // build runs before applyMotion, so the puppet's bones and group already exist when the
        // motion is applied.
        p.frames[0].layers[0].addAll(build(look, p))
        Templates.applyMotion(p, 0, motion, true)
        return p
    }

}
