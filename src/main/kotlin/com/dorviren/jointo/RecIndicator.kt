/*
 * Window title RecHelper.sources uses to hide this process's own indicator window.
 */
package com.dorviren.jointo

object RecIndicator {
    const val TITLE = "Jointo Kayıt"
}
