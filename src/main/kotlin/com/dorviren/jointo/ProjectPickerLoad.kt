/*
 * Loads stored projects on the IO dispatcher into the list state.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Kütüphaneyi arka planda yükleyip seçiciyi aç. */
suspend fun projectPickerLoad(list: MutableState<List<MusicProject>>, open: MutableState<Boolean>) {
    list.value = withContext(Dispatchers.IO) { MusicStore.list() }
    // Set only after the list is assigned, so the picker opens with loaded projects.
    open.value = true
}
