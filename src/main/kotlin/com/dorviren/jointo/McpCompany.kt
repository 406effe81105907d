/*
 * Builds the MCP tools that read and change the company list, move files between companies, and
 * list, select or close the open file tabs. Each handler reads its JSON arguments through A,
 * resolves a company or tab reference, and runs any state change inside OpsHub.onUi. It then
 * answers with an McpResult JSON snapshot read after that call. Bad or unknown arguments throw
 * OpsError before any state is touched.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/**
 * Tools for the companies switch and the open file tabs:
 *  - list_companies / switch_company (incl. "all companies")
 *  - add_company / rename_company / remove_company (the first company
 *    can't be removed)
 *  - set_file_company — move a file to another company
 *  - list_tabs / open_tab / close_tab
 * State changes go through OpsHub.onUi.
 */
object McpCompany {

    /**
     * Matches the nine names created in tools(). Keeping the two in step is done by hand.
     */
    val TOOLS = setOf(
        "list_companies", "switch_company", "add_company", "rename_company", "remove_company",
        "set_file_company", "list_tabs", "open_tab", "close_tab"
    )
    /**
     * Both sets are subsets of TOOLS. add_company is in neither, and remove_company is only in
     * DESTRUCTIVE.
     */
    val DESTRUCTIVE = setOf("remove_company")
    val IDEMPOTENT = setOf("switch_company", "rename_company", "set_file_company", "open_tab", "close_tab")

    /**
     * The color is masked to its low 24 bits, so the alpha byte is dropped: 0xFF336699 becomes
     * "#336699". While "All companies" is selected, every company reports active=false.
     */
    private fun companyJson(c: Company): JSONObject = JSONObject()
        .put("id", c.id)
        .put("name", c.name)
        .put("color", "#%06X".format(c.color and 0xFFFFFF))
        .put("legal_name", Companies.legalName(c.id))
        .put("active", !Companies.all && c.id == Companies.activeId)

    /** Resolves the "company" argument by id first, then by name (case-insensitive). */
    private fun company(a: JSONObject): Company {
        // An exact id match wins over a name match. If a reference equals one company's id,
        // another company whose name equals that text can't be picked by name. With duplicate
        // names, the first in list order is used.
        val ref = A.str(a, "company")
            ?: throw OpsError("company is required (id or name; list_companies)")
        return Companies.list().firstOrNull { it.id == ref }
            ?: Companies.list().firstOrNull { it.name.equals(ref, true) }
            ?: throw OpsError("company '$ref' not found (list_companies)")
    }

    /**
     * Returns null when the argument is absent and throws only when a value is given that parseHex
     * rejects.
     */
    private fun color(a: JSONObject): Int? {
        val hex = A.str(a, "color") ?: return null
        return BrandKitData.parseHex(hex) ?: throw OpsError("color must be #RRGGBB")
    }

    fun tools(): List<McpTool> {
        return listOf(
            McpTool(
                "list_companies", "List companies",
                "Companies in this account (agency setup): id, name, color, legal " +
                    "name (company details), active; all=true when \"All companies\" is " +
                    "selected. Files, company details, brand kit, customers and document " +
                    "numbers belong to the active company.",
                S.obj(), readOnly = true
            ) { _, _ ->
                McpResult.json(JSONObject()
                    .put("companies", JSONArray(Companies.list().map { companyJson(it) }))
                    .put("active", Companies.activeId)
                    .put("all", Companies.all))
            },
            McpTool(
                "switch_company", "Switch company",
                "Make a company active (id or name), or company=\"all\" to list every " +
                    "company's files. New files are tagged with the active company.",
                S.obj("company" to S.str("id, name or \"all\""), required = listOf("company"))
            ) { _, a ->
                if (A.str(a, "company") == "all") {
                    // The literal "all" is checked before any company lookup and is
                    // case-sensitive. A company whose id or name is exactly "all" can't be
                    // selected here, but "All" still goes to the lookup.
                    OpsHub.onUi { Companies.all = true }
                } else {
                    val c = company(a)
                    OpsHub.onUi { Companies.switch(c.id) }
                }
                // Read after the onUi call, so the reply shows the state as it is after the
                // switch.
                McpResult.json(JSONObject()
                    .put("active", Companies.activeId).put("all", Companies.all))
            },
            McpTool(
                "add_company", "Add company",
                "Add a company and switch to it (switch=false keeps the current one). " +
                    "Fill its details with set_company_profile afterwards.",
                S.obj(
                    "name" to S.str(""),
                    "color" to S.str("#RRGGBB"),
                    "switch" to S.bool("default true"),
                    required = listOf("name")
                )
            ) { _, a ->
                val name = A.str(a, "name")?.trim()?.take(60)
                    ?: throw OpsError("name is required")
                // Captured before the add so that switch=false can restore it. Only an explicit
                // false does this; a missing flag leaves whatever Companies.add selected.
                val prev = Companies.activeId
                // Parsed outside and before onUi, so a bad color fails before any company is
                // created.
                val col = color(a)
                // The block's result is returned by onUi, so the new company is available to the
                // reply below.
                val c = OpsHub.onUi {
                    val n = Companies.add(name)
                    col?.let { Companies.update(n.id, color = it) }
                    if (A.bool(a, "switch") == false) Companies.switch(prev)
                    n
                }
                // Looked up again rather than using n, so the reply carries the color set by
                // update.
                McpResult.json(companyJson(Companies.list().first { it.id == c.id }))
            },
            McpTool(
                "rename_company", "Rename company",
                "Change a company's display name and/or color.",
                S.obj(
                    "company" to S.str("id or name"),
                    "name" to S.str(""),
                    "color" to S.str("#RRGGBB"),
                    required = listOf("company")
                )
            ) { _, a ->
                val c = company(a)
                // The name is trimmed and cut to 60 characters, as in add_company.
                val name = A.str(a, "name")?.trim()?.take(60)
                val col = color(a)
                // At least one of the two fields must be given. A null one is passed to update as
                // is.
                if (name == null && col == null) throw OpsError("give name and/or color")
                OpsHub.onUi { Companies.update(c.id, name, col) }
                McpResult.json(companyJson(Companies.list().first { it.id == c.id }))
            },
            McpTool(
                "remove_company", "Remove company",
                "Remove a company from the list (not the first one). Its files and " +
                    "details are NOT deleted; its files then appear under the first company.",
                S.obj("company" to S.str("id or name"), required = listOf("company"))
            ) { _, a ->
                val c = company(a)
                // The company is resolved first, so an unknown reference reports "not found"
                // rather than this error.
                if (c.id == "main") throw OpsError("the first company can't be removed")
                OpsHub.onUi { Companies.remove(c.id) }
                // activeId is read after the removal, showing whichever company is active once it
                // is gone.
                McpResult.json(JSONObject().put("removed", c.id).put("active", Companies.activeId))
            },
            McpTool(
                "set_file_company", "Move file to company",
                "Move a project, film, document or music project (file id) to another company.",
                S.obj(
                    "file" to S.str("file id"),
                    "company" to S.str("id or name"),
                    required = listOf("file", "company")
                )
            ) { _, a ->
                val id = A.str(a, "file") ?: throw OpsError("file is required")
                val c = company(a)
                // moveFile returns the file's kind, or null when no file has that id, which
                // becomes the error below.
                val kind = OpsHub.onUi { Companies.moveFile(id, c.id) }
                    ?: throw OpsError("file '$id' not found (project, film, document or music id)")
                McpResult.json(JSONObject().put("file", id).put("kind", kind).put("company", c.id))
            },
            McpTool(
                "list_tabs", "List open tabs",
                "Open file tabs in the title bar (kind project|film|document|music, " +
                    "id, title, active); home_active when the home page is shown.",
                S.obj(), readOnly = true
            ) { _, _ ->
                val active = Tabs.active
                // The home page counts as active whenever Tabs.active is null. Each tab is then
                // flagged by comparing it with that active tab.
                McpResult.json(JSONObject()
                    .put("home_active", active == null)
                    .put("tabs", JSONArray(Tabs.open.map { t ->
                        JSONObject()
                            .put("kind", kindName(t.kind))
                            .put("id", t.id)
                            .put("title", t.title)
                            .put("active", t == active)
                    })))
            },
            McpTool(
                "open_tab", "Open tab",
                "Switch to an open tab by file id, or tab=\"home\" for the home page " +
                    "(the current file is saved first).",
                S.obj("tab" to S.str("file id or \"home\""), required = listOf("tab"))
            ) { _, a ->
                val ref = A.str(a, "tab") ?: throw OpsError("tab is required")
                // A null tab stands for the home page. Only the exact text "home" selects it; any
                // other value must match an open tab's id.
                val tab: AppTab? = if (ref == "home") null
                    else Tabs.open.firstOrNull { it.id == ref }
                        ?: throw OpsError("no open tab '$ref' (list_tabs)")
                // The looked-up AppTab object itself is handed to select, not the id string.
                OpsHub.onUi { Tabs.select(tab) }
                McpResult.json(JSONObject().put("active", tab?.id ?: "home"))
            },
            McpTool(
                "close_tab", "Close tab",
                "Close an open tab by file id (the file is saved, not deleted).",
                S.obj("tab" to S.str("file id"), required = listOf("tab"))
            ) { _, a ->
                val ref = A.str(a, "tab") ?: throw OpsError("tab is required")
                // Only tabs that are already open can be closed; an unmatched id throws before
                // onUi runs.
                val tab = Tabs.open.firstOrNull { it.id == ref }
                    ?: throw OpsError("no open tab '$ref' (list_tabs)")
                OpsHub.onUi { Tabs.close(tab) }
                // The active tab is read after closing, so it reports the tab or home page left
                // selected.
                McpResult.json(JSONObject().put("closed", ref).put("active", Tabs.active?.id ?: "home"))
            }
        )
    }

    /**
     * The when has no else branch, so adding a TabKind makes this fail to compile until it is
     * mapped. TOOL gives "tool", although the tool descriptions name only four kinds.
     */
    private fun kindName(k: TabKind): String = when (k) {
        TabKind.PROJECT -> "project"
        TabKind.FILM -> "film"
        TabKind.DOC -> "document"
        TabKind.MUSIC -> "music"
        TabKind.TOOL -> "tool"
    }
}
