package com.dorviren.jointo

/**
 * Hızlı erişilebilirlik denetimi (AA): the flash scan stops after 120 frames and contrast is
 * measured at 180 px on the short side, so it is cheap enough to run beside the export row.
 * A failure is logged and yields null.
 */
internal suspend fun quickA11y(project: Project): A11yReport? = runCatching {
    A11yCheck.run(project, aaa = false, maxScan = 120, res = 180)
}.onFailure { System.err.println("Jointo: erişilebilirlik denetimi: $it") }.getOrNull()
