/*
 * Suspend action that selects the block at index i of DjAudio.BLOCKS and reports success.
 */
package com.dorviren.jointo

class DjTopBarBlockAction(private val i: Int) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean { DjAudio.setBlock(DjAudio.BLOCKS[i]); return true }
}
