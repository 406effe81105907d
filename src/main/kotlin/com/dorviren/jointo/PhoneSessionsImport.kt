package com.dorviren.jointo

/** Sunucudaki tek bir telefon oturumunu içe al; sonucu geri ver. */
fun phoneSessionsImport(s: CloudAudioSession): Result<MusicProject> = runCatching { MusicCloud.import(s.id) }
