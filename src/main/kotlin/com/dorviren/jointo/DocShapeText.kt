package com.dorviren.jointo

/** Şekillere bağlı metin kutuları. */
object DocShapeText {
    /** Şekle düz metin kardeşi yapıştırır, düzenlemeyi açar. */
    fun add(st: DocEditorState, s: DocShape) {
        // Does nothing if the shape is not on any page of the document.
        val p = st.doc.element(s.id)?.first ?: return
        var t: DocText? = null
        // Editing begins only after the change has completed.
        st.change { t = insert(p, s, "") }
        t?.let { DocTextOps.begin(st, it.id) }
    }
    /** Şeklin üstüne, aynı grupta ve ortalanmış bir metin kutusu ekler ve döndürür. */
    fun insert(p: DocPage, s: DocShape, text: String): DocText {
        // Shape and text share a group, created here if the shape had none.
        val grp = s.group ?: ElementGroups.newId(); s.group = grp
        return DocText(RichText.plain(text, para = ParaStyle(align = HAlign.CENTER))).also {
            it.valign = VAlign.MIDDLE; it.grow = false; it.pad = 2f; it.at(s.x, s.y, s.w, s.h); it.rot = s.rot
            // Placed right after the shape so it draws on top. If the shape is absent, indexOf is
            // -1 and the text goes first.
            it.group = grp; it.size = 12f; p.elements.add(p.elements.indexOf(s) + 1, it)
        }
    }
}
