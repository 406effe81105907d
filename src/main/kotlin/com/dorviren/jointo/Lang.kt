/*
 * Lists the supported interface languages, each with a short code, a label in its own language and
 * a flag emoji.
 */
package com.dorviren.jointo

enum class Lang(val code: String, val label: String, val flag: String) {
    TR("tr", "Türkçe", "🇹🇷"),
    EN("en", "English", "🇬🇧"),
    DE("de", "Deutsch", "🇩🇪"),
    FR("fr", "Français", "🇫🇷"),
    ES("es", "Español", "🇪🇸"),
}
