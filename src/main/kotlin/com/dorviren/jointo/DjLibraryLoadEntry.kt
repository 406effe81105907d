/*
 * Zero-argument callback that passes a library entry's path, together with the stored state, d and
 * scope, to loadTo.
 */
package com.dorviren.jointo

import kotlinx.coroutines.CoroutineScope

class DjLibraryLoadEntry(
    private val st: DjScreenState,
    private val d: Int,
    private val en: DjLibrary.Entry,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() { loadTo(st, d, en.path, scope) }
}
