/*
 * Orders audio clips by ascending start value.
 */
package com.dorviren.jointo

private class StartTimeComparator : Comparator<AudioClip> {
    override fun compare(a: AudioClip, b: AudioClip) = compareValues(a.start, b.start)
}
