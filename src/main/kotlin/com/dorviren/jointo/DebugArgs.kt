package com.dorviren.jointo

/**
 * Command-line switches for debugging and testing, such as a fixed pad or collaboration port
 * (`-padPort 5005`, `-padKey=abc`, `-collabPort 7070`). main hands over the arguments before
 * anything else runs.
 */
object DebugArgs {
    @Volatile private var args: List<String> = emptyList()

    /** Keeps a copy of the program arguments. */
    fun setArgs(list: List<String>) {
        args = list.toList()
    }

    /**
     * The value of the switch [name], given either as the next argument (`-padPort 5005`) or after
     * an equals sign (`-padPort=5005`). Null when the switch is absent or its value is blank, so the
     * caller falls back to its automatic choice.
     */
    fun arg(name: String): String? {
        val a = args
        val i = a.indexOf(name)
        val v = if (i >= 0) a.getOrNull(i + 1)
            else a.firstOrNull { it.startsWith("$name=") }?.substringAfter('=')
        return v?.takeIf { it.isNotBlank() }
    }
}
