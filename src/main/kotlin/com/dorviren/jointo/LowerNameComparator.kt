package com.dorviren.jointo

import java.io.File

/** Orders files by lowercase name, ascending. */
class LowerNameComparator : Comparator<File> {
    /**
     * Names that differ only in case compare as equal.
     */
    override fun compare(a: File, b: File): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
