/*
 * Builds and saves a fixed demo poster project with a photo, a title and body text. When the first
 * element is the photo, it also records an "İlk taslak" version, applies a photo edit and saves
 * again. apply then prepares an EditorState for the demo, using environment variables to choose
 * what is selected and which sheet opens. apply reads frames[0].layers[0], the same layer create
 * fills.
 */
package com.dorviren.jointo

import java.io.File

/** Tek entegre demo projesi: fotoğraf + düzenleme, başlık ve gövde
 *  metni, yazı tipleri — hepsi tek yerde. */
object CanvaBDemo {
    const val ID = "canvab-demo"

    fun create(store: ProjectStore): Project {
        val p = Project(
            id = ID, name = "Yaz kahvesi afişi",
            width = 1280, height = 720, fps = 12, format = "MP4",
            bgColor = -2845, music = null,
        )
        // Dekoratif fotoğraf.
        val tmp = File.createTempFile("canvab", ".jpg", AppDirs.cache)
        // If the resource is missing, an empty file is written. When importImage then returns
        // null, no photo is added, the title becomes the first element and the version and edit
        // step below is skipped.
        tmp.writeBytes(Res.bytes("/onb_hero.jpg") ?: ByteArray(0))
        val els = p.frames[0].layers[0]
        store.importImage(tmp, p.id)?.let { (path, iw, ih) ->
            val targetW = 520f
            // The scale fits the image to a width of 520 and keeps its aspect: for example, iw =
            // 1040 gives sc = 0.5.
            val sc = targetW / iw
            els.add(ImageEl(path, 360f, 360f, iw * sc, ih * sc))
        }
        // Büyük başlık + gövde metni.
        val title = TextEl("Yaz Kahvesi Şenliği", 960f, 250f, 72f, 0xFF3E2723.toInt()).also {
            FontLib.setFont(it, "lib:playfair"); it.bw = 560f
        }
        val body = TextEl(
            "Buzlu çikolata, ıhlamur ve öğle müziği — her cumartesi.",
            960f, 420f, 28f, 0xFF6D4C41.toInt(),
        ).also { FontLib.setFont(it, "lib:worksans"); it.bold = false; it.bw = 480f }
        els.add(title); els.add(body)
        Bubbles.resolve(title, p); Bubbles.resolve(body, p)
        store.save(p)
        History.flush()
        // İlk öğe fotoğrafsa: ilk taslak sürümü, ardından fotoğraf düzenlemesi.
        (els.firstOrNull() as? ImageEl)?.let { el ->
            History.note("p", p.id, Json.toJson(p).toString(), name = "İlk taslak")
            PhotoEdits.set(el, PhotoEdit(temperature = 0.08f, vignette = 0.2f,
                filter = "felt", intensity = 0.85f))
            val td = BitmapCache.get(el.path)
            if (td != null) {
                val (w, h) = td.width to td.height
                // Keeps the width at 520 and recomputes the height from the edited aspect. The !!
                // relies on PhotoEdits.set having stored the edit just above.
                el.h = el.w / PhotoEdits.aspect(w, h, PhotoEdits.of(el)!!)
            }
        }
        // The second save and flush store the photo edit and the new height.
        store.save(p); History.flush()
        return p
    }

    /** Düzenleyiciyi demo turuna göre hazırlar:
     *  `JOINTO_CANVAB_SEL=text` → ilk metin öğesini, aksi halde ilk
     *  fotoğraf öğesini seçer; `JOINTO_CANVAB=versions` → sürümler,
     *  `template` → marka şablonu sayfası. */
    fun apply(st: EditorState) {
        st.tool = Tool.SELECT
        val els = st.project.frames[0].layers[0]
        // Any value other than "text", including none, selects the first image. If nothing
        // matches, the current selection is left as it is.
        val sel = if (System.getenv("JOINTO_CANVAB_SEL") == "text")
            els.firstOrNull { it is TextEl }
        else els.firstOrNull { it is ImageEl }
        if (sel != null) st.selectOnly(sel)
        // Other or missing values leave the current sheet unchanged.
        when (System.getenv("JOINTO_CANVAB")) {
            "versions" -> CanvaBUi.sheet = CanvaBUi.Sheet.VERSIONS
            "template" -> CanvaBUi.sheet = CanvaBUi.Sheet.BRAND_TEMPLATE
        }
    }
}
