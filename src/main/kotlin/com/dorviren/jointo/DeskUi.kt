/*
 * Holds desktop UI state as Compose snapshot properties, so composables that read them recompose
 * on change; it has no logic of its own.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Masaüstü UI durumu. */
class DeskUi {
    /* — Hareketler — */
    var motionCategory by mutableStateOf(MotionCat.WALK)
    var motionReplace by mutableStateOf(true)
    var walk by mutableStateOf(WalkParams())

    /* — Şablonlar — */
    var modal by mutableStateOf<SheetKind?>(null)
    var flipAll by mutableStateOf(true)
    var renaming by mutableIntStateOf(-1)

    /* — Sesler — */
    var renamingClip by mutableStateOf<AudioClip?>(null)

    /**
     * Keys start absent, so readers must pick their own default for a missing key; writes go
     * through the snapshot map and trigger recomposition.
     */
    val closed: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
}
