package com.dorviren.jointo

import androidx.compose.runtime.MutableState

/** Erişilebilirlik denetimi; hata yazdırılır ve null döner. */
internal suspend fun a11ySheetCheck(
    project: Project,
    aaa: MutableState<Boolean>,
): A11yReport? = runCatching {
    // Reads the AAA toggle at call time; any thrown failure is logged and yields null.
    A11yCheck.run(project, aaa.value)
}.onFailure { System.err.println("Jointo: erişilebilirlik denetimi: $it") }.getOrNull()
