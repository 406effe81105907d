/*
 * Holds one MCP tool's metadata and handler. Its hint flags come from McpProfiles by name, and
 * readOnly forces destructive false and idempotent true.
 */
package com.dorviren.jointo

import org.json.JSONObject

class McpTool(
    val name: String,
    val title: String,
    val description: String,
    val schema: JSONObject,
    val readOnly: Boolean = false,
    val accepts: Set<String> = emptySet(),
    handler: (McpSession, JSONObject) -> McpResult,
) {
    val run = handler
    val destructive: Boolean get() = !readOnly && name in McpProfiles.DESTRUCTIVE
    val idempotent:  Boolean get() = readOnly || name in McpProfiles.IDEMPOTENT
    val openWorld:   Boolean get() = name in McpProfiles.OPEN_WORLD
    val profile:     String  get() = McpProfiles.profileOf(name)
}
