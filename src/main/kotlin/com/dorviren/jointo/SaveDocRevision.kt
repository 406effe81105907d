package com.dorviren.jointo

/** Belge kaydını çalıştır ve başarılı olursa revizyon sayacını artır. */
internal suspend fun saveDocRevision(
    id: String,
    json: String,
): kotlin.Result<Int> =
    runCatching {
        val f = DocStore.file(id)
        f.writeText(json)
        // Reached only after writeText succeeds, so a failed write leaves the counter unchanged.
        val r = DocStore.rev
        val n = r.intValue
        r.intValue = n + 1
        n
    }
