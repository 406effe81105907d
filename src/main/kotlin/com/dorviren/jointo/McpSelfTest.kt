package com.dorviren.jointo

import java.io.File

/**
 * The MCP group of the self-test: tool coverage ([McpCoverageTest]), project management
 * ([McpManageTest]) and the 1.4 review checks ([McpReviewTest]), in that order. Their scene images
 * go to outDir/mcp, the folder the other MCP groups use.
 */
object McpSelfTest {
    fun run(outDir: File, check: (String, () -> String) -> Unit) {
        val sceneDir = File(outDir, "mcp").apply { mkdirs() }
        McpCoverageTest.run(sceneDir, check)
        McpManageTest.run(sceneDir, check)
        McpReviewTest.run(sceneDir, check)
    }
}
