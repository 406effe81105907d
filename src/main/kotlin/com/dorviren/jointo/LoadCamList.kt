package com.dorviren.jointo

/** Backend yoksa boş liste. */
suspend fun loadCamList(): CamList = Cameras.backend?.list() ?: CamList(emptyList())
