package com.dorviren.jointo

import com.dorviren.jointo.scene3d.Import3D
import java.io.File

/**
 * Importa fisierele date in biblioteca 3D.
 *
 * Importul (I/O, parsare) ruleaza pe firul apelantului.
 */
internal suspend fun importLibraryFiles(files: List<File>): List<Import3D.Result> = Import3D.importToLibrary(files) // end fun importLibraryFiles
