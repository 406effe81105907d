package com.dorviren.jointo

/**
 * Gönderi listesi ve kotalar, sunucudan.
 */
internal suspend fun loadSharedPageData(): Result<Pair<List<ApiShare>, ShareLimits>> = runCatching { 
    // Exceptions from the request become a failed Result instead of propagating.
    CollabApi.default.shares() 
}
