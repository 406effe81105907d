/*
 * Disposal hook tied to one project that resets the shared CloudBannerHook fields.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

/** Banner kancaları bu projeye aitse kimliği ve çağrıları temizle. */
internal class ProjectIdReset(private val project: Project) : DisposableEffectResult {
    override fun dispose() {
        // If another project has since set its id, the hooks are left intact.
        if (CloudBannerHook.projectId == project.id) {
            CloudBannerHook.projectId = null
            CloudBannerHook.load = null
            CloudBannerHook.deleteHere = null
            CloudBannerHook.later = null
        }
    }
}
