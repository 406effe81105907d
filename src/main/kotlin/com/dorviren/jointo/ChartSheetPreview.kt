package com.dorviren.jointo

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope

/** Önizleme görselini verilen ölçekte ve oynatma anında çizer. */
fun chartSheetPreview(bw: Float, k: Float, bh: Float, specDelegate: MutableState<ChartSpec>, playTDelegate: MutableFloatState): suspend CoroutineScope.() -> ImageBitmap = { ChartRender.bitmap(specDelegate.value, (bw * k).toInt(), (bh * k).toInt(), playTDelegate.floatValue).asImageBitmap() }
