package com.dorviren.jointo

import java.util.UUID

/** Eleman gruplama + dizme mantığı (saf). */
object ElementGroups {

    /**
     * A random 8-hex-character group id prefixed with "g".
     */
    fun newId(): String = "g" + UUID.randomUUID().toString().replace("-", "").take(8)

    /** Grup ve eleman id'lerini yeniden atar; aynı eski id (ids üzerinden) hep aynı
     *  yeni id'ye eşlenir. Eleman id anahtarları "#<id>" biçiminde tutulur. */
    fun regroup(els: List<Element>, ids: MutableMap<String, String> = HashMap()): List<Element> {
        // Groups are remapped first. Every element sharing an old group id gets the same new one,
        // including across calls that pass the same map.
        for (e in els) e.group?.let { e.group = ids.getOrPut(it) { newId() } }
        // The "#" prefix keeps element ids from colliding with group ids in the shared map.
        for (e in els) e.id = ids.getOrPut("#" + e.id) { Ids.next() }
        return els
    }

    /** Elemanları birimlere ayırır: grupsuz her eleman tek başına bir birim, aynı
     *  gruptakiler ilk görüldükleri konumda tek birim. */
    fun units(els: List<Element>): List<List<Element>> {
        val out = ArrayList<MutableList<Element>>()
        val byId = HashMap<String, MutableList<Element>>()
        for (e in els) {
            val g = e.group
            if (g == null) {
                out.add(mutableListOf(e))
                continue
            }
            // The list joins out when its group is first seen, so later members land at that first
            // position.
            byId.getOrPut(g) { ArrayList<Element>().also { out.add(it) } }.add(e)
        }
        return out
    }

    /** Blok bazlı dizme sırası: bitişik aynı-grup dilimi bir blok. Seçim bir grubun
     *  yalnız bir kısmını kapsıyorsa o grup bireylere bölünür; seçime değen bloklar
     *  birlikte oynar. Dönüş: yeni indeks sırası, hareket yoksa null. */
    fun arrangeOrder(groups: List<String?>, sel: Set<Int>, step: ArrangeStep): List<Int>? {
        val n = groups.size
        val blocks = ArrayList<List<Int>>()
        var i = 0
        while (i < n) {             // bitişik aynı-grup diliminden dizi indeks blokları
            var j = i + 1
            val g = groups[i]
            // A null group never extends, so each ungrouped index is its own block.
            if (g != null) while (j < n && groups[j] == g) j++
            val b = (i until j).toList()
            val part = b.count { it in sel }
            // Fully selected or unselected runs stay whole; partly selected runs become
            // singletons.
            if (part in 1 until b.size) b.forEach { blocks.add(listOf(it)) } else blocks.add(b)
            i = j
        }
        val bsel = blocks.indices.filter { b -> blocks[b].any { it in sel } }.toSet()
        val order = com.dorviren.jointo.arrangeOrder(blocks.size, bsel, step) ?: return null
        val out = order.flatMap { blocks[it] }
        return if (out == (0 until n).toList()) null else out
    }

    /** Seçili geçerli indeksleri, en büyük seçili indeksin konumunda bir araya
     *  toplar; seçilmemişlerin sırası korunur. Boş seçim / geçersiz indeks
     *  için 0..n-1 döner (hareketsiz). */
    fun gatherOrder(n: Int, members: Set<Int>): List<Int> {
        val m = members.filter { it in 0 until n }.sorted()
        if (m.isEmpty()) return (0 until n).toList()
        val top = m.last()
        val keep = (0 until n).filter { it !in members }
        // Example: n=5 and members={1,3} give keep=[0,2,4], top=3 and at=2, so the result is
        // [0,2,1,3,4].
        val at = keep.count { it < top }
        return keep.take(at) + m + keep.drop(at)
    }
}
