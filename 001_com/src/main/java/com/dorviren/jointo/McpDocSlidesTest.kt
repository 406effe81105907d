package com.dorviren.jointo

/**
 * Belge/slayt motoru araçlarının test dizileriyle doğrulamaları.
 */
class McpDocSlidesTest {

    private fun registry(): String {
        val s = session()
        // associateBy keeps only the last tool for a duplicate name.
        val all = McpServer.tools.associateBy { it.name }
        val mine = McpDocMore.TOOLS + McpBusiness.TOOLS + McpSlidesMore.TOOLS
        check(mine.all { it in all }) { "kayıtsız: ${mine - all.keys}" }

        // Her modülün TOOLS kümesi, tools() tanımlarındaki adlarla birebir aynı olmalı.
        listOf(
            McpDocMore.TOOLS to McpDocMore.tools(),
            McpBusiness.TOOLS to McpBusiness.tools(),
            McpSlidesMore.TOOLS to McpSlidesMore.tools()
        ).forEach { (names, list) ->
            check(list.map { it.name }.toSet() == names) {
                "TOOLS ≠ araçlar: ${list.map { it.name }.toSet() - names} / ${names - list.map { it.name }.toSet()}"
            }
        }

        // Every tool needs a description longer than 40 characters and a schema whose type is
        // "object".
        check(mine.all { all.getValue(it).let { t -> t.description.length > 40 && t.schema.optString("type") == "object" } }) { "açıklama / şema" }
        check(mine.all { all.getValue(it).profile == "documents" }) { "profil: ${mine.filter { all.getValue(it).profile != "documents" }}" }

        // Profil açılmadan önce bu araçlar core listesinde olmamalı.
        val coreNames = McpServer.toolsList(s).getJSONArray("tools")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") }.toSet() }
        // Before the documents profile is enabled, none of these tools may appear in the session's
        // tool list.
        check(coreNames.intersect(mine).isEmpty()) { "core'a sızdı" }

        // Yıkıcı, yıkıcı olmayan ve salt okunur araç işaretleri.
        listOf("doc_delete", "doc_delete_elements", "doc_undo", "doc_redo", "slide_op", "doc_update_element", "pdf_fill_form", "doc_table_edit")
            .forEach { n -> check(all.getValue(n).destructive) { "$n yıkıcı değil" } }
        listOf("doc_add_element", "doc_arrange", "set_company_profile", "save_customer", "present_start", "set_slide_theme", "open_document")
            .forEach { n -> check(!all.getValue(n).destructive) { "$n yıkıcı" } }
        listOf("doc_get", "get_company_profile", "list_customers", "list_presentations", "present_status")
            .forEach { n -> check(all.getValue(n).readOnly) { "$n salt okunur değil" } }

        // documents profili açılınca araçların hepsi listede olmalı.
        c(s, "enable_profile", j("profile" to "documents"))
        // The session is drained after enabling the profile and before listing the tools again.
        McpServer.drain(s)
        val names = McpServer.toolsList(s).getJSONArray("tools")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") }.toSet() }
        check(names.containsAll(mine)) { "documents listesinde yok" }
        // A misspelled argument key must fail with a suggestion naming the closest real field,
        // here 'name' for 'nmae'.
        check(fail(s, "doc_set_info", j("nmae" to "x")).contains("Did you mean 'name'")) { "alan önerisi" }
        return "${mine.size} araç, core ${coreNames.size}"
    }

    // ---- Belge/slayt yardımcıları. ----
    companion object {
        // Oluşturulan belge kimlikleri.
        private val docs = mutableListOf<String>()
    }

    private fun newDoc(s: McpSession, name: String): String {
        val id = call(s, "create_document", j("size" to "a4", "name" to name)).getString("id")
        // Ids go into the companion list, which is shared by every instance of this class.
        docs.add(id); return id
    }

}
