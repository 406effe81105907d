package com.dorviren.jointo

import java.io.File
import kotlin.system.exitProcess

/**
 * Runs FilmSelfTest on the JVM into a local directory (first argument, default "selftest-film"),
 * prints each check's result and exits with 0 only when all checks pass.
 */
object FilmSelfTestMain {
  @JvmStatic
  fun main(args: Array<String>) {
    // The directory is created up front; the result of mkdirs is ignored.
    val out = File(args.getOrNull(0) ?: "selftest-film").apply { mkdirs() }
    var ok = true
    FilmSelfTest.run(out) { name, block ->
      val r = runCatching { block() }
      // A failing check clears ok but does not stop the checks after it.
      if (r.isSuccess) println("✓ $name — ${r.getOrNull()}") else { ok = false; println("✗ $name — ${r.exceptionOrNull()}"); r.exceptionOrNull()?.printStackTrace() }
    }
    // A nonzero status when any check failed.
    exitProcess(if (ok) 0 else 1)
  }
}
