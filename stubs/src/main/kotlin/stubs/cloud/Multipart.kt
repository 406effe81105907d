// Stand-in for the program's cloud server: a small multipart/form-data reader for the uploads the
// client sends (shares, document shares, assignments, submissions, phone audio sessions).
package stubs.cloud

/** The parts of one form: text fields and files, repeated names kept in order. */
class Multipart(val parts: List<Part>) {
    class Part(val name: String, val filename: String?, val type: String?, val data: ByteArray) {
        val text get() = String(data, Charsets.UTF_8)
    }

    fun text(name: String): String? = parts.firstOrNull { it.name == name && it.filename == null }?.text
    fun texts(name: String): List<String> = parts.filter { it.name == name && it.filename == null }.map { it.text }
    fun file(name: String): Part? = parts.firstOrNull { it.name == name && it.filename != null }
    fun has(name: String) = parts.any { it.name == name }

    companion object {
        fun parse(contentType: String, body: ByteArray): Multipart {
            val boundary = contentType.substringAfter("boundary=", "").trim().trim('"')
            if (boundary.isEmpty()) throw ApiError(422, "multipart_required", "body")
            val delim = "--$boundary".toByteArray()
            val out = ArrayList<Part>()
            var pos = indexOf(body, delim, 0)
            while (pos >= 0) {
                var start = pos + delim.size
                // "--" after the boundary ends the form.
                if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
                // Exactly two bytes are skipped as the CRLF after a boundary. RFC 2046 also lets a
                // sender put spaces or tabs before that CRLF, and this stub does not allow for
                // them.
                start += 2 // CRLF
                val next = indexOf(body, delim, start)
                if (next < 0) break
                val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
                if (headEnd < 0 || headEnd > next) break
                val head = String(body, start, headEnd - start, Charsets.UTF_8)
                val dataEnd = next - 2 // CRLF before the boundary
                val data = body.copyOfRange(headEnd + 4, maxOf(headEnd + 4, dataEnd))
                val disp = head.lines().firstOrNull { it.lowercase().startsWith("content-disposition") } ?: ""
                val name = Regex("""\bname="([^"]*)"""").find(disp)?.groupValues?.get(1) ?: ""
                val fn = Regex("""filename="([^"]*)"""").find(disp)?.groupValues?.get(1)
                val type = head.lines().firstOrNull { it.lowercase().startsWith("content-type") }?.substringAfter(':')?.trim()
                out += Part(name, fn, type, data)
                pos = next
            }
            return Multipart(out)
        }

        private fun indexOf(a: ByteArray, pat: ByteArray, from: Int): Int {
            if (pat.isEmpty()) return from
            val first = pat[0]
            var i = from
            val last = a.size - pat.size
            outer@ while (i <= last) {
                if (a[i] != first) { i++; continue }
                for (j in 1 until pat.size) if (a[i + j] != pat[j]) { i++; continue@outer }
                return i
            }
            return -1
        }
    }
}
