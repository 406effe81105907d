/*
 * Reads a SoundFont 2 file into memory and turns a bank/program pair into playable key and
 * velocity regions. `load` caches parsed banks by canonical path, and `parse` walks the RIFF chunk
 * tree. The walk keeps the `smpl` data as one shared `ShortArray` and the `pdta` record tables as
 * flat index arrays. `regions` then follows preset bags to instrument bags, layers global zones
 * over defaults, and adds preset generator offsets to instrument values. Each `Region` points into
 * `shdr` by sample index, while the audio stays in `samples`.
 */
package com.dorviren.jointo.instruments

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

/**
 * Saf Kotlin SoundFont 2 okuyucu.
 *
 * Dosya biçimini doğrudan okur:
 *   phdr/pbag/pgen/inst/ibag/igen/shdr → preset→instrument→bölge listesi,
 *   sample başlık tablosu ve birleşik örnek (ses) havuzu (smpl).
 *
 * Bellek: örnek havuzu dosya başına bir kez yüklenir ve paylaşılır; her bölge
 * yalnız kendi gen dizisini tutar.
 */
class Sf2Bank private constructor(
    val name: String,
    val samples: ShortArray,                          // paylaşımlı örnek havuzu
    internal val shdr: Array<SampleHeader>,
    internal val presetHeaders: Array<PresetHeader>,
    private val pbag: IntArray,                       // bag başına gen başlangıç dizini
    private val pgen: IntArray,                       // [op, amount] çiftleri
    private val instBag: IntArray,
    private val ibag: IntArray,
    private val igen: IntArray,
) {
    /**
     * Every field comes straight from a 46-byte `shdr` record; `pitch` is read as an unsigned
     * byte, `correction` as a signed byte, and `type` is tested for bit 0x8000 (skipped as ROM)
     * and bit 0x10 (rejected during parsing).
     */
    class SampleHeader(
        val name: String, val start: Int, val end: Int,
        val loopStart: Int, val loopEnd: Int, val rate: Int,
        val pitch: Int, val correction: Int, val type: Int,
    )

    /**
     * `bag` is the first `pbag` index of this preset, and the next header's `bag` is the exclusive
     * end; the last header only closes the final range, so it is left out of `presets` and of the
     * search in `regions`.
     */
    class PresetHeader(
        val name: String, val program: Int, val bank: Int, internal val bag: Int,
    )

    /** Bir preset bölgesi: anahtar/velocity aralığı + örnek + çözümlenmiş gen'ler. */
    class Region(
        val keyLo: Int, val keyHi: Int,
        val velLo: Int, val velHi: Int,
        val sample: Int,
        /** Çözümlenmiş gen değerleri (SF2 üreteç numaralarıyla indeksli). */
        val gen: IntArray,
    )

    data class PresetInfo(val name: String, val bank: Int, val program: Int)

    /** Bankadaki presetler, bank ve program sırasıyla. */
    val presets: List<PresetInfo> get() =
        presetHeaders.dropLast(1)
            .map { PresetInfo(it.name, it.bank, it.program) }
            .sortedWith(compareBy({ it.bank }, { it.program }))

    /**
     * preset → instrument → bölgeler; global bölge genleri yerel bölgelere
     * devralınır, preset bölgesinin genleri instrument genlerine eklenir.
     * Preset bulunmazsa boş dizi döner.
     */
    fun regions(bank: Int, program: Int): Array<Region> {
        // The terminal header is excluded from the search, and the first match wins if a
        // bank/program pair appears more than once.
        val pi = (0 until presetHeaders.size - 1).firstOrNull {
            presetHeaders[it].bank == bank && presetHeaders[it].program == program
        } ?: return emptyArray()
        val out = ArrayList<Region>()
        val pb0 = presetHeaders[pi].bag
        val pb1 = presetHeaders[pi + 1].bag
        var pGlobal: IntArray? = null
        var pGlobalSet: BooleanArray? = null
        // Each bag in [pb0, pb1) is one preset zone; a zone with no instrument generator can only
        // act as the global zone.
        for (b in pb0 until pb1) {
            val pg = IntArray(GEN_N)
            val pset = BooleanArray(GEN_N)
            // Local zones start from copies of the global zone's values and set-flags, so a local
            // generator overrides the global one without changing it; `pGlobalSet` is always
            // assigned together with `pGlobal`.
            pGlobal?.let { System.arraycopy(it, 0, pg, 0, GEN_N); System.arraycopy(pGlobalSet!!, 0, pset, 0, GEN_N) }
            // 0x7F00 packs low=0 and high=127; the set-flags stay false, so these ranges are only
            // intersected and never added.
            if (pGlobal == null) {
                // global preset bölgesi yoksa anahtar/velocity aralığı varsayılanı [0,127]
                pg[KEY_RANGE] = 0x7F00
                pg[VEL_RANGE] = 0x7F00
            }
            var inst = -1
            for (gi in pbag[b] until pbag[b + 1]) {
                val op = pgen[gi * 2]; val amt = pgen[gi * 2 + 1]
                // The instrument generator ends the zone, and any generators after it in the bag
                // are ignored.
                if (op == INSTRUMENT) { inst = amt and 0xFFFF; break }
                // Generator numbers at or above `GEN_N` are dropped.
                if (op < GEN_N) { pg[op] = amt; pset[op] = true }
            }
            if (inst < 0) {
                // Only the first bag may be global; a later zone without an instrument is
                // discarded.
                if (b == pb0) { pGlobal = pg; pGlobalSet = pset }   // global preset bölgesi
            } else if (inst < instBag.size - 1) {
                addInstrument(inst, pg, pset, out)
            }
        }
        return out.toTypedArray()
    }

    private fun addInstrument(inst: Int, pg: IntArray, pset: BooleanArray, out: MutableList<Region>) {
        val b0 = instBag[inst]; val b1 = instBag[inst + 1]
        var global: IntArray? = null
        for (b in b0 until b1) {
            // `copyOf` keeps the global instrument zone intact for the zones that follow.
            val g = global?.copyOf() ?: defaults()
            var sid = -1
            for (gi in ibag[b] until ibag[b + 1]) {
                val op = igen[gi * 2]; val amt = igen[gi * 2 + 1]
                if (op == SAMPLE_ID) { sid = amt and 0xFFFF; break }
                if (op < GEN_N) g[op] = amt
            }
            if (sid < 0) { if (b == b0) global = g; continue }      // global instrument bölgesi
            // An out-of-range sample index or a ROM sample skips the zone instead of failing.
            if (sid >= shdr.size || (shdr[sid].type and 0x8000) != 0) continue   // ROM örneği
            // anahtar/velocity: instrument ∩ preset AYARLANMIŞ değerleriyle
            // (ayarlanmamış preset aralığı [0,127] sayılır)
            val kLo = maxOf(g[KEY_RANGE] and 0xFF, pg[KEY_RANGE] and 0xFF)
            // Example: instrument keyRange 0x4830 gives [48,72], preset [60,127] gives kLo=60 and
            // kHi=72; `shr` and `and` bind left to right, so the high byte is shifted down before
            // it is masked.
            val kHi = minOf(g[KEY_RANGE] shr 8 and 0xFF, pg[KEY_RANGE] shr 8 and 0xFF)
            val vLo = maxOf(g[VEL_RANGE] and 0xFF, pg[VEL_RANGE] and 0xFF)
            val vHi = minOf(g[VEL_RANGE] shr 8 and 0xFF, pg[VEL_RANGE] shr 8 and 0xFF)
            // A zone whose key or velocity intersection is empty produces no region.
            if (kLo > kHi || vLo > vHi) continue
            // preset bölgesinin ayarladığı toplanır üreteçler eklenir
            for (op in 0 until GEN_N) if (pset[op] && op !in NON_ADDITIVE) g[op] += pg[op]
            out.add(Region(kLo, kHi, vLo, vHi, sid, g))
        }
    }

    companion object {
        // SF2 üreteç numaraları
        const val GEN_N = 61
        const val KEY_RANGE = 43
        const val VEL_RANGE = 44
        const val INSTRUMENT = 41
        const val SAMPLE_ID = 53

        // preset bölgesinde TOPLANMAYAN üreteçler
        private val NON_ADDITIVE = setOf(0, 1, 2, 3, 4, 12, 45, 50, 41, 43, 44, 46, 47, 53, 54, 57, 58)

        /** SoundFont varsayılan üreteç değerleri. */
        fun defaults() = IntArray(GEN_N).apply {
            this[8] = 13500                       // initialFilterFc (kapalı)
            this[21] = -12000; this[23] = -12000; // mod/vib LFO gecikmeleri
            for (op in intArrayOf(25, 26, 27, 28, 30, 33, 34, 35, 36, 38)) this[op] = -12000   // zarf süreleri
            this[KEY_RANGE] = 0x7F00; this[VEL_RANGE] = 0x7F00  // keyRange / velRange [0,127]
            this[46] = -1; this[47] = -1          // keynum/velocity = override kapalı
            this[56] = 100                        // scaleTuning (%100)
            this[58] = -1                         // overridingRootKey = sample kökü
        }

        // kanonik yol başına ayrıştırılmış banka
        private val cache = ConcurrentHashMap<String, Sf2Bank>()

        /** Dosyayı okur ve ayrıştırır; aynı dosya için önbellekteki bankayı döndürür. */
        fun load(f: File): Sf2Bank = cache.getOrPut(f.canonicalPath) {
            // The whole file is read into one array, whose size is limited by `toInt`; if parsing
            // throws, nothing is cached.
            parse(RandomAccessFile(f, "r").use { raf -> ByteArray(raf.length().toInt()).also(raf::readFully) })
        }

        /** RIFF/sfbk yapısını okur (LIST>INFO, LIST>sdta, LIST>pdta). */
        fun parse(bytes: ByteArray): Sf2Bank {
            val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            fun id(at: Int) = String(bytes, at, 4, Charsets.US_ASCII)
            fun str(at: Int) = String(bytes, at, 20, Charsets.ISO_8859_1).substringBefore('\u0000').trim()
            // The first 12 bytes must be the RIFF id and the sfbk form type; the RIFF length field
            // itself is not read.
            require(bytes.size >= 12 && id(0) == "RIFF" && id(8) == "sfbk") { "SF2 değil" }
            var name = ""
            var smpl: ShortArray? = null
            val chunks = HashMap<String, Pair<Int, Int>>() // id → (gövde offset, uzunluk)
            var pos = 12
            // Top-level chunks are scanned up to the end of the array, and odd lengths are padded
            // to even per RIFF word alignment.
            while (pos + 8 <= bytes.size) {
                val cid = id(pos); val len = b.getInt(pos + 4); val body = pos + 8
                // A negative or overrunning length ends the scan quietly, and later checks report
                // what is missing.
                if (len < 0 || body + len > bytes.size) break
                // The four bytes after a LIST header name its list type; lists of other types are
                // skipped.
                if (cid == "LIST") when (id(body)) {
                    "INFO" -> {
                        var p = body + 4
                        while (p + 8 <= body + len) {
                            val sid = id(p); val sl = b.getInt(p + 4); val sb = p + 8
                            if (sid == "INAM") name = String(bytes, sb, sl, Charsets.ISO_8859_1).trimEnd('\u0000').trim()
                            // Example: sl=5 advances to sb+6 because of the pad byte.
                            p = sb + sl + (sl and 1)
                        }
                    }
                    "sdta" -> {
                        var p = body + 4
                        while (p + 8 <= body + len) {
                            val sid = id(p); val sl = b.getInt(p + 4); val sb = p + 8
                            if (sid == "smpl") {
                                // Example: sl=7 yields 3 samples, and the limit sb+6 drops the odd
                                // byte.
                                val ss = ShortArray(sl / 2)
                                // `duplicate` leaves `b`'s position and limit untouched; `slice`
                                // comes back big-endian, so the order is set again before reading
                                // shorts.
                                b.duplicate().order(ByteOrder.LITTLE_ENDIAN)
                                    .position(sb).limit(sb + sl - (sl and 1)).slice()
                                    .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(ss)
                                // If several `smpl` chunks occur, the last one replaces the
                                // others.
                                smpl = ss
                            }
                            p = sb + sl + (sl and 1)
                        }
                    }
                    "pdta" -> {
                        var p = body + 4
                        while (p + 8 <= body + len) {
                            val sid = id(p); val sl = b.getInt(p + 4); val sb = p + 8
                            // Only offset and length are recorded, and a repeated id overwrites
                            // the earlier entry.
                            chunks[sid] = sb to sl
                            p = sb + sl + (sl and 1)
                        }
                    }
                }
                pos = body + len + (len and 1)
            }
            val samples = smpl ?: error("SF2'de örnek verisi yok")
            // Returns the body offset and record count, and rejects a chunk whose length is not a
            // multiple of the record size.
            fun rec(id: String, size: Int): Pair<Int, Int> {
                val c = chunks[id] ?: error("SF2'de $id yok")
                require(c.second % size == 0) { "SF2 $id bozuk" }
                return c.first to c.second / size
            }
            fun u16(at: Int) = b.getShort(at).toInt() and 0xFFFF
            fun bags(id: String): IntArray {
                // Only the first u16 of each 4-byte bag record, the generator start index, is
                // kept.
                val (o, n) = rec(id, 4); return IntArray(n) { u16(o + it * 4) }
            }
            fun gens(id: String): IntArray {
                val (o, n) = rec(id, 4)
                // The result is flattened: even slots hold the operator and odd slots hold the
                // decoded amount of the same 4-byte record.
                return IntArray(n * 2) { i ->
                    val at = o + (i / 2) * 4
                    if (i % 2 == 0) u16(at) else genAmount(b, at + 2, u16(at))
                }
            }
            // Each 38-byte `phdr` record has a 20-byte name, then program at +20, bank at +22 and
            // first bag at +24.
            val (phO, phN) = rec("phdr", 38)
            val ph = Array(phN) { i -> val o = phO + i * 38
                PresetHeader(str(o), u16(o + 20), u16(o + 22), u16(o + 24)) }
            val pbag = bags("pbag"); val pgen = gens("pgen")
            val ibag = bags("ibag"); val igen = gens("igen")
            val (inO, inN) = rec("inst", 22)
            // The first bag index sits at +20 of each 22-byte `inst` record, after the name.
            val instBag = IntArray(inN) { u16(inO + it * 22 + 20) }
            val (shO, shN) = rec("shdr", 46)
            val sh = Array(shN) { i -> val o = shO + i * 46
                SampleHeader(str(o), b.getInt(o + 20), b.getInt(o + 24), b.getInt(o + 28),
                    b.getInt(o + 32), b.getInt(o + 36), bytes[o + 40].toInt() and 0xFF, bytes[o + 41].toInt(), u16(o + 44)) }
            // SF3 (sıkıştırılmış) örnekler desteklenmez — sessiz yanlış değil, açık hata
            check(sh.none { (it.type and 0x10) != 0 }) { "SF3 (sıkıştırılmış) desteklenmiyor" }
            // These bounds make `pbag[b + 1]` and `ibag[b + 1]` valid for every bag that `regions`
            // and `addInstrument` visit.
            for (p in ph) require(p.bag < pbag.size) { "SF2 phdr bozuk" }
            for (v in instBag) require(v < ibag.size) { "SF2 inst bozuk" }
            // bag dizinleri gen dizisinin sonunu aşmasın
            for (i in pbag.indices) pbag[i] = minOf(pbag[i], pgen.size / 2)
            for (i in ibag.indices) ibag[i] = minOf(ibag[i], igen.size / 2)
            return Sf2Bank(name, samples, sh, ph, pbag, pgen, instBag, ibag, igen)
        }

        /** Ham üreteç tutarı: Instrument/SampleID (41/53) işaretsiz, KeyRange/VelRange
         *  (43/44) bayt çifti, gerisi işaretli kısa. */
        private fun genAmount(b: ByteBuffer, at: Int, op: Int): Int = when (op) {
            INSTRUMENT, SAMPLE_ID -> b.getShort(at).toInt() and 0xFFFF      // işaretsiz (Instrument, SampleID)
            // Example: bytes 0x00, 0x7F give 0x7F00, with low in bits 0–7 and high in bits 8–15,
            // the form the range code unpacks.
            KEY_RANGE, VEL_RANGE -> (b.get(at).toInt() and 0xFF) or (b.get(at + 1).toInt() and 0xFF shl 8)
            else -> b.getShort(at).toInt()                   // işaretli kısa
        }
    }
}
