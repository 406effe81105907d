package com.dorviren.jointo

/**
 * Where a shot dropped or pasted at [t] seconds goes in the shot row: after every segment whose
 * middle lies before [t]. Dropping on the first half of a shot puts the new one in front of it,
 * on the second half behind it; past the end gives segs.size.
 */
fun insertIndex(segs: List<Seg>, t: Float): Int =
    segs.count { (it.start + it.end) / 2f < t }
