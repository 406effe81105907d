package com.dorviren.jointo

/** Dışa aktar satırı için hızlı erişilebilirlik denetimi. */
internal suspend fun a11yExportRowQuick(project: Project): A11yReport? =
    quickA11y(project)
