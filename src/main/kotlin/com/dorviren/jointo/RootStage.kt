package com.dorviren.jointo

import androidx.compose.runtime.MutableState

/** The stage [Root] is showing: splash, onboarding or the app. */
internal fun rootStage(stage: MutableState<Stage>): Stage = stage.value
