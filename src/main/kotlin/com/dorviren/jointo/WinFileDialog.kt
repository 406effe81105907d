package com.dorviren.jointo

import com.dorviren.jointo.scene3d.Gl3D
import java.awt.EventQueue
import java.awt.Toolkit
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil.memUTF8
import org.lwjgl.util.nfd.NFDFilterItem
import org.lwjgl.util.nfd.NFDOpenDialogArgs
import org.lwjgl.util.nfd.NFDPickFolderArgs
import org.lwjgl.util.nfd.NFDSaveDialogArgs
import org.lwjgl.util.nfd.NFDWindowHandle
import org.lwjgl.util.nfd.NativeFileDialog.NFD_FreePath
import org.lwjgl.util.nfd.NativeFileDialog.NFD_GetError
import org.lwjgl.util.nfd.NativeFileDialog.NFD_Init
import org.lwjgl.util.nfd.NativeFileDialog.NFD_OpenDialogMultiple_With
import org.lwjgl.util.nfd.NativeFileDialog.NFD_OpenDialog_With
import org.lwjgl.util.nfd.NativeFileDialog.NFD_PathSet_Free
import org.lwjgl.util.nfd.NativeFileDialog.NFD_PathSet_FreePath
import org.lwjgl.util.nfd.NativeFileDialog.NFD_PathSet_GetCount
import org.lwjgl.util.nfd.NativeFileDialog.NFD_PathSet_GetPath
import org.lwjgl.util.nfd.NativeFileDialog.NFD_PickFolder_With
import org.lwjgl.util.nfd.NativeFileDialog.NFD_Quit
import org.lwjgl.util.nfd.NativeFileDialog.NFD_SaveDialog_With

/**
 * Native Windows file dialogs via Native File Dialog. The fallback path is AWT.
 *
 * Setting the environment variable `JOINTO_AWT_FILE_DIALOG=1` disables the
 * native dialog.
 */
object WinFileDialog {

    /**
     * One daemon thread keeps NFD Init/Quit pairs from overlapping and does not keep the JVM
     * alive.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "jointo-dosya-diyalogu").apply { isDaemon = true }
    }

    /**
     * Written on the calling thread and read by other callers.
     */
    @Volatile
    private var failed = false

    /**
     * Only Windows, only if NFD has not previously failed for the runtime,
     * and only if not disabled by `JOINTO_AWT_FILE_DIALOG=1`.
     */
    val available: Boolean
        get() = AppDirs.isWindows && !failed && System.getenv("JOINTO_AWT_FILE_DIALOG") != "1"

    class Filter(
        val label: String,
        // Extensions, joined with "," into the NFD filter spec
        val exts: List<String>,
    )

    /**
     * File(s) to open. null = native dialog could not be opened; the caller
     * should open an AWT dialog. Empty = user canceled.
     */
    fun open(
        filters: List<Filter>,
        start: File?,
        multiple: Boolean,
    ): List<File>? = run { stack, parent ->
        val a = NFDOpenDialogArgs.calloc(stack)
        filterList(stack, filters)?.let { a.filterList(it) }
        /**
         * A start that is not a directory is ignored.
         */
        if (start != null && start.isDirectory) a.defaultPath(stack.UTF8(start.absolutePath))
        if (parent != null) a.parentWindow(parent)
        val out = stack.mallocPointer(1)
        if (!multiple) {
            single(out, NFD_OpenDialog_With(out, a))
        } else {
            val r = NFD_OpenDialogMultiple_With(out, a)
            // On cancel or error, out holds no set and is never read.
            if (r != 1) return@run cancelled(r)
            val set = out.get(0)
            try {
                val n = stack.mallocInt(1)
                NFD_PathSet_GetCount(set, n)
                (0 until n.get(0)).map {
                    val p = stack.mallocPointer(1)
                    NFD_PathSet_GetPath(set, it, p)
                    val pp = p.get(0)
                    val f = File(memUTF8(pp))
                    // memUTF8 has already copied the path into a Java String, so the native copy
                    // can be freed here.
                    NFD_PathSet_FreePath(pp)
                    f
                }
            } finally {
                // Frees the set even if reading the count or a path throws.
                NFD_PathSet_Free(set)
            }
        }
    }

    /** Save location. null = native dialog could not be opened. */
    fun save(
        filters: List<Filter>,
        start: File?,
        defaultName: String,
    ): List<File>? = run { stack, parent ->
        val a = NFDSaveDialogArgs.calloc(stack)
        filterList(stack, filters)?.let { a.filterList(it) }
        if (start != null && start.isDirectory) a.defaultPath(stack.UTF8(start.absolutePath))
        if (defaultName.isNotEmpty()) a.defaultName(stack.UTF8(defaultName))
        if (parent != null) a.parentWindow(parent)
        val out = stack.mallocPointer(1)
        single(out, NFD_SaveDialog_With(out, a))
    }

    /** Single folder. null = native dialog could not be opened. */
    fun pickFolder(start: File?): List<File>? = run { stack, parent ->
        val a = NFDPickFolderArgs.calloc(stack)
        if (start != null && start.isDirectory) a.defaultPath(stack.UTF8(start.absolutePath))
        if (parent != null) a.parentWindow(parent)
        val out = stack.mallocPointer(1)
        single(out, NFD_PickFolder_With(out, a))
    }

    private fun single(out: org.lwjgl.PointerBuffer, r: Int): List<File> {
        if (r != 1) return cancelled(r)
        val p = out.get(0)
        val f = File(memUTF8(p))
        NFD_FreePath(p)
        return listOf(f)
    }

    private fun cancelled(r: Int): List<File> {
        // NFD results are 1 for a chosen path, 0 for an error, and anything else for a cancel.
        // Errors become exceptions so run() falls back to AWT.
        if (r == 0) throw IllegalStateException(NFD_GetError() ?: "NFD hatası")
        return emptyList()
    }

    private fun filterList(stack: org.lwjgl.system.MemoryStack, filters: List<Filter>): NFDFilterItem.Buffer? {
        // Filters without extensions are dropped. If none remain, no filter list is set.
        val fs = filters.filter { it.exts.isNotEmpty() }
        if (fs.isEmpty()) return null
        val b = NFDFilterItem.malloc(fs.size, stack)
        fs.forEachIndexed { i, f ->
            b.get(i).name(stack.UTF8(f.label)).spec(stack.UTF8(f.exts.joinToString(",")))
        }
        return b
    }

    /**
     * NFD worker: Init -> block -> Quit. If called from the UI thread, it
     * creates a secondary event loop because NFD runs in another thread.
     * Failures return null so the caller can open an AWT fallback.
     */
    private fun run(
        block: (org.lwjgl.system.MemoryStack, NFDWindowHandle?) -> List<File>?,
    ): List<File>? {
        if (!available) return null
        // A missing window, or any error reading it, gives 0, so the dialog opens without a
        // parent.
        val hwnd = runCatching { AppWindow.window?.windowHandle ?: 0L }.getOrDefault(0L)
        val task = worker.submit<Result<List<File>?>> {
            runCatching {
                Gl3D.configureNatives()
                if (NFD_Init() != 1) {
                    throw IllegalStateException(NFD_GetError() ?: "NFD_Init")
                }
                try {
                    MemoryStack.stackPush().use { st ->
                        val parent =
                            if (hwnd != 0L) {
                                NFDWindowHandle.calloc(st).type(1L).handle(hwnd)
                            } else {
                                null
                            }
                        block(st, parent)
                    }
                } finally {
                    // Reached only after NFD_Init succeeded, and runs even if block throws.
                    NFD_Quit()
                }
            }
        }
        // If the task is already done, no loop is entered. Off the UI thread, the plain get()
        // below just blocks.
        if (EventQueue.isDispatchThread() && !task.isDone) {
            val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
            // Dialogs can remain open for a long time; Thread.join would block the
            // UI. Native work happens in the worker, SecondaryLoop only keeps
            // the event queue running.
            Thread({
                // Only waits for completion. Errors are read again from the same future below.
                runCatching { task.get() }
                // exit() returns false until the UI thread is inside enter(). Retrying every 2 ms
                // releases the loop even when the task finishes before enter() is reached.
                while (!loop.exit()) Thread.sleep(2)
            }, "jointo-dosya-diyalogu-bekle").apply {
                isDaemon = true
                start()
            }
            loop.enter()
        }
        val result = runCatching { task.get() }.getOrElse { Result.failure(it) }
        return result.getOrElse { e ->
            System.err.println("Jointo: yerel dosya diyaloğu açılamadı, AWT diyaloğuna dönülüyor: ${e.message ?: e}")
            // Any failure, including an NFD error reported after the dialog opened, disables
            // native dialogs for the rest of the runtime. Only AWT is used from then on.
            failed = true
            null
        }
    }
}
