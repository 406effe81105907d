package com.dorviren.jointo

// Fractional indexing. Keys are ASCII-sorted strings over a 62-char alphabet so
// that lexicographic order == intended order, and a key can be generated strictly
// between two existing keys.

object FracIndex {
    const val DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"

    /**
     * A trailing '0' is rejected because no key fits between "A" and "A0", as '0' is the smallest
     * digit.
     */
    fun valid(k: String): Boolean =
        k.isNotEmpty() && k.last() != '0' && k.all { DIGITS.indexOf(it) >= 0 }

    /** A key strictly between [a] and [b] (null = open end). */
    fun between(a: String?, b: String?): String {
        val lo = a ?: ""
        // Equal or reversed bounds throw instead of returning a key.
        if (b != null && lo >= b) throw OpsError("order key '$a' is not before '$b'")
        return mid(lo, b)
    }

    private fun mid(a: String, b: String?): String {
        if (b != null) {
            var n = 0
            while (n < b.length) {
                // A shorter lower key is padded with '0', the smallest digit, while matching the
                // shared prefix.
                val ca = if (n < a.length) a[n] else '0'
                if (ca != b[n]) break
                n++
            }
            if (n > 0) {
                val pre = b.substring(0, n)
                val ra = if (n < a.length) a.substring(n) else ""
                val rb = b.substring(n)
                return pre + mid(ra, rb)
            }
        }
        val da = if (a.isNotEmpty()) DIGITS.indexOf(a[0]) else 0
        val db = if (b != null) DIGITS.indexOf(b[0]) else DIGITS.length
        if (db - da > 1) {
            // Example: with a="" (da=0) and b=null (db=62), (0+62+1)/2 = 31 gives 'V'.
            return DIGITS[(da + db + 1) / 2].toString()
        }
        return if (b != null && b.length > 1) {
            b.substring(0, 1)
        } else {
            // With no free digit between the first digits, keep a's digit and search above the
            // rest of a.
            DIGITS[da].toString() + mid(if (a.length > 1) a.substring(1) else "", null)
        }
    }

    /** [n] strictly-ordered keys strictly between [a] and [b]. */
    fun nBetween(a: String?, b: String?, n: Int): List<String> {
        if (n <= 0) return emptyList()
        if (n == 1) return listOf(between(a, b))
        val m = between(a, b)
        // Splitting around a middle key keeps the generated keys short for large n.
        val left = n / 2
        return nBetween(a, m, left) + m + nBetween(m, b, n - left - 1)
    }
}
