package com.dorviren.jointo

/** Kataloktan öğe ekler. */
fun EditorState.addCatalogElement(id: String, atX: Float? = null, atY: Float? = null): Boolean {
    val item = ElementCatalog.byId(id) ?: return false
    val el = ElementCatalog.makeImage(
        project, item, atX ?: project.width / 2f, atY ?: project.height / 2f,
    ) ?: run { message = tr("Öğe eklenemedi"); return false }
    addImageEl(el); return true
}

/** Linkten QR üretip ekler. */
fun EditorState.addQr(link: String, tint: Int): Boolean {
    val text = ElementArt.normalizeLink(link).ifEmpty { return false }
    val path = ElementArt.writeQr(project.id, text, tint)
        ?: return run { message = tr("QR kodu oluşturulamadı"); }.let { false }
    // Square QR sized at 36% of the shorter canvas side; a 1080×1920 canvas gives 388.8 on each
    // side, centred.
    val s = minOf(project.width, project.height) * 0.36f
    addImageEl(ImageEl(path, project.width / 2f, project.height / 2f, s, s))
    message = tr("QR kodu eklendi")
    return true
}

/** Sahnede seçili (tek) görseli döner. */
val EditorState.selectedImage: ImageEl?
    get() = selection.singleOrNull() as? ImageEl

/** Bir görselin paylaştığı elementin (frame katmanları boyunca) kopyaları. */
fun EditorState.copiesOf(e: ImageEl): List<ImageEl> {
    val li = frame.layers.indexOfFirst { els -> els.any { it === e } }
    // An element on no layer of the current frame has only itself as a copy.
    if (li < 0) return listOf(e)
    val idx = frame.layers[li].indexOfFirst { it === e }
    // Copies are matched by the same index in each frame's layer list and by identical path; other
    // elements at that index are skipped.
    val copies = project.layerLists(li).mapNotNull { l ->
        val el = l.getOrNull(idx) as? ImageEl
        if (el != null && (el === e || el.path == e.path)) el else null
    }
    return copies.ifEmpty { listOf(e) }
}

/** Element rengini tüm karelere uygular (geri alınabilir). */
fun EditorState.setImageTint(e: ImageEl, tint: Int) {
    if (e.tint == tint) return
    studioEdit("tint") { copiesOf(e).forEach { it.tint = tint } }
    touchAll()
}

// ── Fotoğraf karesi (fotoğraf çerçevesi) ────────────────────────────────

/** Fotoğraf karesinin tek bir hücresindeki fotoğrafı değiştirir (tüm karelerde). */
fun EditorState.setFramePhoto(e: ImageEl, cell: Int, path: String?) {
    val f = e.frame ?: return
    // An invalid cell returns before pushUndo, so no empty undo step is recorded.
    if (cell !in f.cells.indices) return
    pushUndo()
    copiesOf(e).forEach { c ->
        val fr = c.frame ?: return@forEach
        // Bounds are checked per copy, since each copy's photo list is tested on its own.
        if (cell in fr.photos.indices) fr.photos[cell] = path
    }
    touchAll()
}

/**
 * Seçili fotoğraf karesinin ilk boş hücresine bir fotoğraf yerleştirir. Başarı döner.
 */
fun EditorState.fillSelectedFrame(path: String): Boolean {
    val e = selectedImage ?: return false
    val f = e.frame ?: return false
    val free = f.photos.indexOfFirst { it == null }
    // A full frame returns false without setting a message.
    if (free < 0) return false                       // çerçeve zaten dolu
    setFramePhoto(e, free, path)
    message = tr("Fotoğraf çerçeveye yerleşti")
    return true
}

/**
 * Seçili görsel sıradan bir fotoğrafsa ve konumu kilitsiz bir katmandaki fotoğraf karesinin
 * bir hücresine düşüyorsa, fotoğrafı o hücreye yerleştirir: kendini (ve kopyalarını) sahneden
 * siler ve kareyi seçer. Geri alınabilir tek işlem olarak geçer.
 */
fun EditorState.dropSelectionIntoFrame() {
    val img = selectedImage ?: return
    // Yalnızca çerçevesiz, kemiğe bağlı olmayan, rolsüz ve kaynak (res:) olmayan bir görsel bırakılabilir.
    if (img.frame != null || img.bone >= 0 || img.role.isNotEmpty()) return
    if (img.path.startsWith("res:")) return
    val li = frame.layers.indexOfFirst { els -> els.any { it === img } }
    if (li < 0) return
    // Kilitsiz katmandaki en üst kare, bırakılan noktayı içeriyorsa alır.
    var target: ImageEl? = null
    var cell = -1
    // Searches from the dragged photo's layer downward, topmost element first, so the highest
    // frame under the point wins.
    for (l in li downTo 0) {
        val els = frame.layers[l]
        for (k in els.indices.reversed()) {
            val el = els[k] as? ImageEl ?: continue
            if (el === img || el.frame == null) continue
            if (project.layers.getOrNull(l)?.locked == true) continue
            val i = ElementArt.cellAt(el, img.x, img.y)
            if (i >= 0) { target = el; cell = i; break }
        }
        if (target != null) break
    }
    target ?: return
    // Undo is pushed only once a target exists, so failed drops leave history untouched.
    pushUndo()
    // Sürüklenen fotoğrafın kendisi gidecek; kareye yalnızca yolu yazılır.
    val idx = frame.layers[li].indexOfFirst { it === img }
    project.layerLists(li).forEach { l -> if ((l.getOrNull(idx) as? ImageEl)?.path == img.path) l.removeAt(idx) }
    copiesOf(target).forEach { c ->
        c.frame?.let { f -> if (cell in f.photos.indices) f.photos[cell] = img.path }
    }
    selectOnly(target)
    message = tr("Fotoğraf çerçeveye yerleşti")
    touchAll()
}
