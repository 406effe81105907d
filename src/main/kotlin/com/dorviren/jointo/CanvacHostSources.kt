package com.dorviren.jointo

/** Ekran kaydı kaynakları. */
internal suspend fun canvacHostSources(): RecSources? = RecHelper.sources()
