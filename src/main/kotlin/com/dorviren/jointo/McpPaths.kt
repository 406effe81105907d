package com.dorviren.jointo

import java.io.File
import java.nio.file.Path

// MCP agents touch files only inside Jointo's own folders + the user's common folders (Desktop/Documents/Downloads/...)
object McpPaths {
    /** The sandbox roots: Jointo's data/output/desktop folders + ~/Desktop, ~/Documents, ~/Downloads, ~/Pictures, ~/Movies, ~/Videos, ~/Music (existing only) */
    fun roots(): List<File> {
        val home = File(System.getProperty("user.home"))
        return (listOf(AppDirs.data, AppDirs.output, AppDirs.desktop) +
                listOf("Desktop", "Documents", "Downloads", "Pictures", "Movies", "Videos", "Music").map { File(home, it) })
            .filter { it.isDirectory }.map { it.canonicalFile }.distinct()
    }

    /**
     * A path that does not exist yet resolves its nearest existing ancestor, then re-appends the
     * remaining names. New write targets get the same root check.
     */
    private fun canonical(f: File): File =
        if (f.exists()) f.canonicalFile else File((f.absoluteFile.parentFile?.let(::canonical) ?: f.absoluteFile), f.name)

    /** Resolves an absolute path (or asset:<id> for imports when !write) + checks sandbox/hidden/existence; throws OpsError otherwise */
    fun check(path: String, write: Boolean): File {
        // The asset: form is only accepted for reads.
        if (!write && path.trim().startsWith(McpAssets.PREFIX))
            return McpAssets.resolve(path) ?: throw OpsError("asset '$path' not found (import_asset returns asset ids)")
        // A leading ~ becomes the home folder. Backslashes are doubled because replaceFirst treats
        // them as escapes in the replacement.
        val f = File(path.replaceFirst(Regex("^~(?=/|\\\\|$)"), System.getProperty("user.home").replace("\\", "\\\\")))
        if (!f.isAbsolute) throw OpsError("path must be absolute: $path")
        val c = canonical(f)
        // Path.startsWith compares whole components, so a folder like Desktop2 does not match
        // Desktop.
        val root = roots().firstOrNull { c.toPath().startsWith(it.toPath()) }
            ?: throw OpsError("path is outside the allowed folders (${roots().joinToString { it.path }}): $path")
        // Any component below the root starting with "." is rejected, including the file name
        // itself.
        if (root.toPath().relativize(c.toPath()).any { it.toString().startsWith(".") })
            throw OpsError("hidden folders are not allowed: $path")
        // Writes may name a file that does not exist yet. Reads need an existing regular file.
        if (!write && !c.isFile) throw OpsError("file not found: $path")
        return c
    }
}
