package com.dorviren.jointo

import java.util.IdentityHashMap

/**
 * Katman `li`'nin karelerdeki eleman listelerini döndürür; birden çok karede
 * paylaşılan listeler kimliğe göre yalnız bir kez alınır.
 */
fun Project.layerLists(li: Int): MutableList<MutableList<Element>> {
    // Identity, not equality: two frames with equal but separate lists must stay distinct, and a
    // shared list must be counted once.
    val seen = IdentityHashMap<List<Element>, Boolean>()
    val out = mutableListOf<MutableList<Element>>()
    for (f in frames) {
        val lst = f.layers.getOrNull(li) ?: continue
        // put returns null only on the first insertion of this reference.
        if (seen.put(lst, true) == null) out.add(lst)
    }
    return out
}

/**
 * Sabit katmanları zorunlu olarak eşzamanlı tutar: her `isStatic` katman için
 * tüm karelerde aynı (paylaşılan) eleman listesi başvurusunu kullanır. Böylece
 * sabit katmandaki bir düzenleme hiçbir zaman yalnız bir karede kalmaz.
 * Kaynak olarak `prefer` karesi tercih edilir; yoksa en sık paylaşılan liste,
 * o da yoksa ilk karenin listesi kullanılır.
 * @return en az bir kare değiştiyse true
 */
fun Project.relinkStatic(prefer: Int = -1): Boolean {
    if (!layers.any { it.isStatic }) return false
    if (frames.isEmpty()) return false
    var changed = false
    for ((li, layer) in layers.withIndex()) {
        if (!layer.isStatic) continue
        // Kaynağı seç: tercih edilen kareninki, yoksa en sık başvuru.
        var src: MutableList<Element>? = frames.getOrNull(prefer)?.layers?.getOrNull(li)
        if (src == null) {
            val counts = IdentityHashMap<List<Element>, Int>()
            var best: MutableList<Element>? = null
            var bestN = 0
            for (f in frames) {
                val c = f.layers.getOrNull(li) ?: continue
                val n = (counts[c] ?: 0) + 1
                counts[c] = n
                if (n > bestN) { bestN = n; best = c }
            }
            // A list counts as shared only if bestN > 1. With three frames that each own a list,
            // every count is 1, so frame 0 is used. Ties go to the list that reached the count
            // first.
            src = (if (bestN > 1) best else frames[0].layers.getOrNull(li))
                ?: continue
        }
        for (f in frames) {
            // Pads missing layer slots so the index assignment below cannot go out of bounds.
            while (f.layers.size <= li) f.layers.add(mutableListOf())
            // Compares references. Only frames that are actually relinked bump rev and mark a
            // change.
            if (f.layers[li] !== src) {
                f.layers[li] = src
                f.rev++
                changed = true
            }
        }
    }
    return changed
}

/**
 * Sabit katmanı tekrar bağımsız, katman-başı karelere ayırır: tüm karelerdeki
 * tek paylaşılan liste başvurusunu kendi bağımsız kopyasına çevirir ve
 * `isStatic` bayrağını kaldırır. Sabitlemeden çıkarken çağrılır.
 */
fun Project.unshareLayer(li: Int) {
    val lay = layers.getOrNull(li) ?: return
    lay.isStatic = false
    for (f in frames) {
        val src = f.layers.getOrNull(li) ?: continue
        // Each frame gets its own copy, so frames that shared a list stop affecting each other.
        f.layers[li] = src.map { it.copyElement() }.toMutableList()
    }
}

/**
 * Kaynak karenin içeriğini hedef karelere uygular ve bunu tek geri alma adımı
 * olarak kaydeder. Kilitli ya da sabit tek katman istenirse işlem yapılmaz.
 * Hiçbir şey değişmediyse geri alma adımı düşürülür.
 * @return değişen kare sayısı
 */
fun EditorState.applyFrameContent(req: ApplyRequest, mode: ApplyMode): Int {
    val p = project
    val targets = FrameApply.targets(p.frames.size, req.source, selectedFrames(), req.target)
    if (targets.isEmpty()) {
        setMessage(tr("Uygulanacak başka kare yok; önce birkaç kare seç"))
        return 0
    }
    if (req.layer >= 0) {
        val lay = p.layers.getOrNull(req.layer) ?: return 0
        if (lay.locked) { setMessage(trf("“%s” kilitli; taşımak için kilidi aç", lay.name)); return 0 }
        if (lay.isStatic) { setMessage(tr("Sabit katman zaten tüm karelerde aynı")); return 0 }
    }
    // The undo step is taken before applying and is dropped below if nothing changed.
    pushUndo()
    val n = FrameApply.apply(p, req.source, targets, mode, req.layer)
    if (n == 0) {
        dropUndoStep() // hiçbir kare değişmedi (hepsi kilitli/sabit-atlandı)
        setMessage(tr("Kilitli ya da sabit katmanlar atlandı; değişen kare yok"))
        return 0
    }
    setMessage(trn(n, "1 kareye uygulandı", "%d kareye uygulandı"))
    touchAll()
    return n
}

/**
 * Bir katmanın sabitlenmesini/çıkarılmasını bir geri alma adımıyla uygular.
 *   - Sabit yapmak: aktif karenin içeriği paylaşılan tek kaynak yapılır ve
 *     diğer karelere bağlanır.
 *   - Sabitten çıkarmak: paylaşım bağlantıları bağımsız kopyalara dönüştürülür.
 */
fun EditorState.setLayerStatic(i: Int, on: Boolean) {
    val lay = project.layers.getOrNull(i) ?: return
    // Returns early in this case, so no empty undo step is recorded.
    if (lay.isStatic == on) return
    pushUndo()
    if (on) {
        // Eleman sayısına göre kaba karşılaştırma: başka karelerde farklı içerik var mı?
        val differs = project.frames.any {
            // Only element counts are compared, so same-sized but different content counts as
            // equal.
            it.layers.getOrNull(i)?.size != frame.layers.getOrNull(i)?.size
        }
        lay.isStatic = true
        // Aktif kare ortak kaynak olarak tercih edilir.
        project.relinkStatic(frameIndex.coerceIn(0, project.frames.size - 1))
        setMessage(if (differs) tr("Sabit katman: bu karedeki içerik artık tüm karelerde")
            else tr("Sabit katman: tüm karelerde aynı"))
    } else {
        project.unshareLayer(i)
        setMessage(tr("Katman artık her karede ayrı"))
    }
    touchAll()
}
