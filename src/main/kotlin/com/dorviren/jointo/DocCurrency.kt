package com.dorviren.jointo

/**
 * Currency for the money fields, looked up by its ISO code or its symbol.
 */
enum class DocCurrency(val code: String, val symbol: String) {
    TRY("TRY", "₺"),
    USD("USD", "$"),
    EUR("EUR", "€"),
    GBP("GBP", "£");

    companion object {
        fun of(code: String?): DocCurrency {
            val c = code?.trim()
            // A case-insensitive code or an exact symbol matches; null, blank or unknown input
            // falls back to TRY.
            return entries.firstOrNull { it.code.equals(c, true) || it.symbol == c } ?: TRY
        }
    }
}
