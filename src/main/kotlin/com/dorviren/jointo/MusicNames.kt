/*
 * Makes and checks names: a file name is a UUID plus .wav, and an id is 1 to 64 letters, digits,
 * underscores or dashes that starts with a letter or digit; null fails both checks.
 */
package com.dorviren.jointo

object MusicNames {
    private val FILE = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\.wav$"
    )

    private val ID = Regex("^[0-9A-Za-z][0-9A-Za-z_-]{0,63}$")

    fun validFile(n: String?) = n != null && FILE.matches(n)

    fun validId(n: String?) = n != null && ID.matches(n)

    fun newFile() = "${java.util.UUID.randomUUID()}.wav"

    fun newId() = java.util.UUID.randomUUID().toString()
}
