package com.dorviren.jointo

/** On-demand sync: runs a cloud sync right away. */
internal suspend fun cloudSyncNow() { Cloud.sync() }
