package com.dorviren.jointo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sunum için slayt destesini oluşturur; oluşturulamazsa null. */
private suspend fun presentDeck(project: DocProject): SlideDeck? = withContext(Dispatchers.Default) {
    // Built on the Default dispatcher. A failure returns null instead of throwing.
    runCatching { SlideDeck(project) }.getOrNull()
}
