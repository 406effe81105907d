package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Sayfa kapanınca açık sayfa sayacını bir azaltır. */
fun DisposableEffectScope.wideSheetDisposable(): DisposableEffectResult = onDispose { SheetStack.open-- }
