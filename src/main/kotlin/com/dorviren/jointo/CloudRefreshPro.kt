package com.dorviren.jointo

/** Best-effort: re-read the user so the Pro flag is current without a restart. */
internal fun cloudRefreshPro() { runCatching { Cloud.refreshUser() } }
