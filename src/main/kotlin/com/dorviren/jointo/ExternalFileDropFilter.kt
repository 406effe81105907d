/*
 * Predicate matching pairs whose first element is this exact token by identity, not equals.
 */
package com.dorviren.jointo

import androidx.compose.runtime.State
import java.io.File

internal class ExternalFileDropFilter(private val token: Any) : ((Pair<*, State<(List<File>) -> Unit>>) -> Boolean) {
    override fun invoke(it: Pair<*, State<(List<File>) -> Unit>>): Boolean = it.first === token
}
