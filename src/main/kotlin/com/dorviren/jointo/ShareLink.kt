package com.dorviren.jointo

import java.awt.Desktop
import java.net.URI
import java.net.URLEncoder

/**
 * Hands link to the system to send on: a new mail in the default mail app with the link as its
 * body. Without a mail app the link is opened in the browser instead.
 */
fun shareLink(link: String) {
    val body = URLEncoder.encode(link, Charsets.UTF_8).replace("+", "%20")
    val mailed = runCatching {
        val d = Desktop.getDesktop()
        d.isSupported(Desktop.Action.MAIL) && run { d.mail(URI("mailto:?body=$body")); true }
    }.getOrDefault(false)
    if (!mailed) Shell.openUrl(link)
}
