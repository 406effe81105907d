package com.dorviren.jointo

/**
 * The text to show for a failed request. [CollabApi] errors already carry a translated message;
 * an error without one shows the generic text.
 */
fun msg(e: Throwable): String = e.message ?: tr("Bir şeyler ters gitti. Tekrar dene.")
