package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState

/** The saved documents ([DocsIndex]), read off the UI thread; empty until they are read. */
@Composable
fun rememberDocs(): List<DocProject> {
    val docs by produceState(emptyList<DocProject>()) {
        value = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { rememberDocsList() }
    }
    return docs
}
