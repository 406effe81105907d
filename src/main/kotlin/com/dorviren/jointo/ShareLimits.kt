package com.dorviren.jointo

// Paylaşım sınırları ve depolama kullanımı
class ShareLimits(
    val maxShares: Int,
    val storageUsed: Long,
    val storageQuota: Long,
)
