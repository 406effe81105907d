/*
 * Starts main with --selftest in a headless child JVM, with JOINTO_DATA pointing at a temp
 * directory and JOINTO_SELFTEST_ONLY limiting the run to the home group. It then reads the
 * combined output log.
 */
package com.dorviren.jointo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** `main(args)` `--selftest DIR` with JOINTO_SELFTEST_ONLY runs one group and exits 0 when it passes. */
class SelfTestGroupTest {
    @Test
    fun oneGroupRunsThroughMainAndExitsZero() {
        val data = Files.createTempDirectory("jointo-selftest").toFile()
        val java = File(System.getProperty("java.home"), "bin/java").path
        val pb = ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
            "com.dorviren.jointo.MainKt", "--selftest", File(data, "out").path)
            .redirectErrorStream(true).redirectOutput(File(data, "log.txt"))
        pb.environment()["JOINTO_DATA"] = data.path
        pb.environment()["JOINTO_SELFTEST_ONLY"] = "home"
        val p = pb.start()
        assertTrue(p.waitFor(240, TimeUnit.SECONDS))
        val log = File(data, "log.txt").readLines()
        // The exit-code assertion shows the FAIL lines as its message. The next check requires at
        // least ten OK lines and no FAIL line.
        assertEquals(0, p.exitValue(), log.filter { it.startsWith("FAIL") }.joinToString("\n"))
        assertTrue(log.count { it.startsWith("OK") } >= 10 && log.none { it.startsWith("FAIL") }, log.joinToString("\n"))
    }
}
