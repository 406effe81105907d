package com.dorviren.jointo

/** Kullanıcı bilgisini buluttan yeniler. */
internal suspend fun accountProfileRefresh() { Cloud.refreshUser() }
