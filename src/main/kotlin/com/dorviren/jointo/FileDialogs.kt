/*
 * Wraps the system pickers for opening files, saving a file and choosing a folder. Each method
 * first calls WinFileDialog. A null result falls back to an AWT FileDialog on AppWindow.window, or
 * for folders off macOS to a Swing JFileChooser. A non-null result, even an empty one, is used
 * without fallback. filters turns the extension list into one labelled filter for the native
 * picker, and save remembers its last folder in Prefs.
 */
package com.dorviren.jointo

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter

/**
 * Sistem dosya seçicileri: önce Windows yerel diyaloğu denenir, yoksa
 * AWT/Swing diyaloglarına düşülür.
 */
object FileDialogs {

    val IMAGES = listOf("png", "jpg", "jpeg", "webp", "gif", "bmp")
    val AUDIO = listOf("wav", "aif", "aiff", "au", "mp3", "m4a", "aac", "mp4")

    fun open(title: String, exts: List<String>): File? =
        openMany(title, exts, multiple = false).firstOrNull()

    /** Çok seçimli açma. Boş diyalogda liste boş döner. */
    fun openMany(title: String, exts: List<String>, multiple: Boolean = true, start: File? = null): List<File> {
        val native = WinFileDialog.open(filters(exts), start, multiple)
        val files = native ?: run {
            val dialog = FileDialog(AppWindow.window as Frame, title, FileDialog.LOAD)
            dialog.setMultipleMode(multiple)
            start?.let { dialog.directory = it.absolutePath }
            // Seçim aşağıda ayrıca dosya ve uzantıya göre süzülür.
            if (exts.isNotEmpty()) {
                dialog.filenameFilter = FilenameFilter { _, name ->
                    name.substringAfterLast('.', "").lowercase() in exts
                }
                // The name field is preset to a pattern such as *.png;*.jpg on Windows.
                if (AppDirs.isWindows) dialog.file = exts.joinToString(";") { "*.$it" }
            }
            dialog.isVisible = true
            dialog.files.toList()
        }
        // Both paths are filtered again, dropping folders and other extensions; e.g. Photo.JPG
        // passes for [jpg], since only the file side is lowercased.
        return files.filter {
            it.isFile && (exts.isEmpty() || it.extension.lowercase() in exts)
        }
    }

    /** Sistem "kaydet" paneli; uzantı yoksa [ext] eklenir, dizin hatırlanır. */
    fun save(title: String, defaultName: String, ext: String, start: File = AppDirs.output): File? {
        val prefs = Prefs.of("jointo")
        val recent = prefs.getString("save.dir", null)?.let(::File)
        // A remembered folder is used only while it still exists as a directory.
        val dir = recent?.takeIf { it.isDirectory } ?: start
        // An empty native list means the user cancelled and ends with null; only a null list falls
        // back to AWT.
        val target: File = WinFileDialog.save(filters(listOf(ext)), dir, defaultName)
            ?.let { it.firstOrNull() ?: return null }
            ?: run {
                val dialog = FileDialog(AppWindow.window as Frame, title, FileDialog.SAVE)
                dialog.directory = dir.absolutePath
                dialog.file = defaultName
                dialog.isVisible = true
                File(dialog.directory ?: "", dialog.file ?: return null)
            }
        // The folder is stored before any extension is added, so the next save opens there.
        target.parentFile?.let { prefs.put("save.dir", it.absolutePath) }
        // E.g. with ext wav, clip becomes clip.wav, clip.WAV stays, and clip.mp3 becomes
        // clip.mp3.wav.
        return if (target.extension.equals(ext, ignoreCase = true)) target
        else File(target.parentFile, "${target.name}.$ext")
    }

    /** Klasör seçimi. macOS'ta seçim modu AWT'de verilemediği için
     *  geçici Apple JVM özelliği açılır. */
    fun pickFolder(title: String, start: File): File? {
        val native = WinFileDialog.pickFolder(start)
        if (native != null) return native.firstOrNull()?.takeIf { it.isDirectory }
        if (AppDirs.isMac) {
            // The property is reset in finally, so it also clears when the dialog is cancelled.
            System.setProperty("apple.awt.fileDialogForDirectories", "true")
            try {
                val dialog = FileDialog(AppWindow.window as Frame, title, FileDialog.LOAD)
                dialog.directory = start.absolutePath
                dialog.isVisible = true
                val name = dialog.file ?: return null
                return File(dialog.directory ?: "", name).takeIf { it.isDirectory }
            } finally {
                System.setProperty("apple.awt.fileDialogForDirectories", "false")
            }
        }
        val chooser = javax.swing.JFileChooser(start).apply {
            dialogTitle = title
            fileSelectionMode = javax.swing.JFileChooser.DIRECTORIES_ONLY
        }
        return if (chooser.showOpenDialog(AppWindow.window as java.awt.Component) ==
            javax.swing.JFileChooser.APPROVE_OPTION
        ) chooser.selectedFile else null
    }

    // --- Windows yerel seçicisi için süzgeç etiketleri ve desenleri ---

    private fun filters(exts: List<String>): List<WinFileDialog.Filter> {
        if (exts.isEmpty()) return emptyList()
        // E.g. [png, jpg] gives the Görseller label, while [png, wav] gives a label built from
        // PNG, WAV.
        val label = when {
            exts.all { it in IMAGES } -> tr("Görseller")
            exts.all { it in AUDIO } -> tr("Ses dosyaları")
            else -> trf("%s dosyaları", exts.distinct().joinToString(", ") { it.uppercase() })
        }
        return listOf(WinFileDialog.Filter(label, exts.distinct()))
    }
}
