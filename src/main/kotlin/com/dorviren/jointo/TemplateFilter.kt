/*
 * Holds template search criteria, where null or blank fields mean unconstrained.
 */
package com.dorviren.jointo

/** Şablon arama filtresi. */
data class TemplateFilter(
    val purpose: String? = null, val aspect: Aspect? = null,
    val dur: DurBucket? = null, val query: String = ""
) {
    /**
     * Whitespace-only queries do not make the filter active.
     */
    val active get() = purpose != null || aspect != null || dur != null || query.isNotBlank()
}
