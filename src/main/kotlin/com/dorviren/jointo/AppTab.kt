/*
 * A tab with a fixed kind and id; its title is Compose state, so renaming it recomposes readers.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class AppTab(val kind: TabKind, val id: String, title: String) {
    var title by mutableStateOf(title)
}
