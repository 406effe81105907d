/*
 * Hands an exported file to Exporter.saveToOutput and returns the resulting file.
 */
package com.dorviren.jointo

import java.io.File

fun exportCopy(out: File): File = Exporter.saveToOutput(out)
