package com.dorviren.jointo

import java.util.Locale
import org.json.JSONObject

object McpDocMore {

    /**
     * Identity sentinel from colorOrNone: when returned, the fill is left as it is, while a null
     * result clears the fill.
     */
    private val NONE = Any()

    /** Sets form field values from "fields"; an unknown field name is rejected. */
    private fun formFieldsTool(s: McpSession, a: JSONObject): McpResult {
        val id = McpDoc.docOf(s, a)
        val f = a.getJSONObject("fields")
        val out = McpDoc.edit(id) { d ->
            val names = d.formValues.keys +
                    d.pages.flatMap { it.elements }.filterIsInstance<DocFieldBox>().map { it.name }
            for (k in f.keySet()) {
                // A field box on several pages repeats its name, hence distinct() in the message.
                // Keys handled before an unknown one are already written to formValues.
                if (k !in names) throw OpsError("unknown field '$k' (valid: ${names.distinct().joinToString()})")
                val v = f.get(k)
                d.formValues[k] = when (v) {
                    is Boolean -> v.toString()
                    // A JSON null clears the field to an empty string instead of removing the key.
                    JSONObject.NULL -> ""
                    else -> v.toString()
                }
            }
            // Returns every form value, not only the ones set by this call.
            JSONObject(d.formValues)
        }
        return McpResult.json(JSONObject().put("ok", true).put("form_fields", out))
    }

    /** Edits an annotation's style, text and metadata; switching between markup kinds
     *  resets the color to the new kind's default. */
    private fun annotationEditTool(s: McpSession, a: JSONObject): McpResult {
        val id = McpDoc.docOf(s, a)
        val e = McpDoc.edit(id) { d ->
            val e = elem(d, A.str(a, "id")!!).second as? DocAnnot
                ?: throw OpsError("element is not an annotation (pdf_list_annotations)")
            A.str(a, "kind")?.let { key ->
                if (!e.kind.markup) throw OpsError("only highlight / underline / strike can switch kind")
                val k = AnnotKind.entries.firstOrNull { it.key == key && it.markup }
                    ?: throw OpsError("kind: highlight|underline|strike")
                e.kind = k
                e.color = DocAnnot.defaultColor(k)  // the default color belongs to the kind
            }
            // This runs after the kind switch, so a color given in the same call overrides the new
            // kind's default.
            A.color(a, "color")?.let { e.color = it }
            val fill = colorOrNone(a, "fill")
            if (fill !== NONE) {
                // Text boxes and call-outs keep the fill as given; other kinds get a translucent
                // fill with the alpha fixed at 0x44.
                e.fill = (fill as Int?)?.let {
                    // For example, 0xFFFF0000 becomes 0x44FF0000. The RGB bits are kept and only
                    // the alpha is replaced.
                    if (e.kind == AnnotKind.TEXTBOX || e.kind == AnnotKind.CALLOUT) it
                    else (it and 0x00FFFFFF) or (0x44 shl 24)
                }
            }
            A.num(a, "width")?.let { e.width = it.coerceIn(0f, 8f) }
            // Out-of-range values are clamped, not rejected. For example, opacity 0 becomes 0.1.
            A.num(a, "opacity")?.let { e.opacity = it.coerceIn(0.1f, 1f) }
            if (a.has("contents")) e.contents = a.optString("contents")
            if (a.has("text")) {
                val t = a.optString("text")
                // Upper-casing follows the document's language, so locale rules such as the
                // Turkish dotted i apply.
                e.text = if (e.kind == AnnotKind.STAMP) t.uppercase(Locale.forLanguageTag(d.lang))
                    else t                                          // stamp text is upper case
            }
            if (a.has("author")) e.author = a.optString("author")
            A.num(a, "font_size")?.let { e.fontSize = it.coerceIn(6f, 48f) }
            A.bool(a, "stamp_date")?.let { e.stampDate = it }
            e.modified = System.currentTimeMillis()
            e
        }
        return McpResult.json(JSONObject()
            .put("ok", true).put("id", e.id).put("kind", e.kind.key)
            .put("color", hexColor(e.color)).put("contents", e.contents)
            .put("text", e.text).put("author", e.author))
    }

    private fun duplicateDocTool(s: McpSession, a: JSONObject): McpResult {
        val d = McpDoc.read(McpDoc.docOf(s, a))
        val c = OpsHub.onUi { A.str(a, "name")?.let { n -> DocStore.duplicate(d, n) } ?: DocStore.duplicate(d) }
        select(s, c)                                    // the copy becomes the session's document
        return McpResult.json(JSONObject().put("ok", true).put("id", c.id).put("name", c.name).put("pages", c.pages.size))
    }

    private fun deleteDocTool(s: McpSession, a: JSONObject): McpResult {
        val id = A.str(a, "document")!!
        OpsHub.onUi {
            // The existence check comes first, so an unknown id reports "not found".
            if (DocStore.load(id) == null) throw OpsError("document '$id' not found")
            // Refuse to delete a document that is open in the editor.
            if (DocNav.editor?.doc?.id == id)
                throw OpsError("document is open in the editor; close it first")
            DocStore.delete(id)
        }
        // The two-argument remove clears the entry only while it still maps to the deleted id.
        McpDoc.current.remove(s.id, id)                 // don't leave a dead id in the session
        SlideMcp.current.remove(s.id, id)
        return McpResult.json(JSONObject().put("ok", true).put("deleted", id))
    }

    /** Undoes or redoes the last edit of a document that is open in the editor. */
    private fun undoOrRedoTool(redo: Boolean, s: McpSession, a: JSONObject): McpResult {
        val id = McpDoc.docOf(s, a)
        val r = OpsHub.onUi {
            val ed = DocNav.editor
            if (ed == null || ed.doc.id != id)
                throw OpsError("document '$id' is not open in the editor (open_document with the Jointo window open)")
            if (if (redo) !ed.canRedo else !ed.canUndo)
                throw OpsError(if (redo) "nothing to redo" else "nothing to undo")
            if (redo) ed.redo() else ed.undo()
            // Save right away so the result is not left only in memory.
            DocStore.save(ed.doc)
            // The document was just saved, so the editor is marked as having no unsaved changes.
            ed.saved = true
            JSONObject().put("ok", true).put("document", id)
                .put("can_undo", ed.canUndo).put("can_redo", ed.canRedo)
                .put("pages", ed.doc.pages.size)
        }
        return McpResult.json(r)
    }

}
