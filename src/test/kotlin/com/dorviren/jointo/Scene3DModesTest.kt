/*
 * Runs main's --scene3d-* modes, each in a child JVM working in one temp directory, and checks
 * that each picture they write is not blank by sampling its colours. The inputs are written here
 * (an OBJ cube and a glTF tetrahedron whose buffer is a base64 data URI) or copied from the
 * bundled scene3d resources. The GL-dependent tests are skipped when no OpenGL 3.3 context is
 * available. The follow-camera test needs no GL and steps the demo camera directly.
 */
package com.dorviren.jointo

import com.dorviren.jointo.scene3d.Gl3D
import com.dorviren.jointo.scene3d.Scene3DDemo
import com.dorviren.jointo.scene3d.Scene3DSelfTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.math.abs

/** The `--scene3d-*` modes of main(args), each run as the README gives it, write their pictures. */
class Scene3DModesTest {
    /**
     * Under JUnit's default per-method lifecycle, each test gets a new instance and so its own
     * temp directory.
     */
    private val dir = Files.createTempDirectory("s3modes").toFile()

    /** Runs `MainKt args` in its own JVM (each mode ends with System.exit); returns the exit code. */
    private fun main(vararg args: String): Int {
        // Uses the running JVM's java binary and class path, so the child process runs the same
        // build as the test.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(listOf(java, "-cp", System.getProperty("java.class.path"), "com.dorviren.jointo.MainKt") + args)
            .directory(dir).redirectErrorStream(true).redirectOutput(File(dir, "log.txt")).start()
        // waitFor returns false on timeout, and check turns that into a failure that names the
        // arguments.
        check(p.waitFor(3, TimeUnit.MINUTES)) { "timed out: ${args.toList()}" }
        return p.exitValue()
    }

    private fun picture(f: File) {
        assertTrue(f.isFile, "${f.name} not written")
        val img = ImageIO.read(f)
        // Samples every 7th pixel in both directions. More than 20 distinct colours counts as a
        // drawn picture, so a blank or nearly flat image fails.
        val colours = (0 until img.width step 7).flatMap { x -> (0 until img.height step 7).map { y -> img.getRGB(x, y) } }.toSet()
        assertTrue(colours.size > 20, "${f.name} is blank")
    }

    /**
     * Copies a classpath resource under /scene3d/ into dir; a missing resource fails at the !!.
     */
    private fun res(path: String, to: String) = File(dir, to).also { f ->
        f.writeBytes(javaClass.getResourceAsStream("/scene3d/$path")!!.readBytes())
    }

    @Test
    fun eachModeWritesItsOutput() {
        assumeTrue(Gl3D.available(), "no OpenGL 3.3 context (run under xvfb-run)")
        // An OBJ cube and a glTF tetrahedron (buffer as a data URI), written here.
        val obj = File(dir, "cube.obj").apply {
            // Vertex i takes x, y and z from bits 0, 1 and 2 of i, giving the eight unit-cube
            // corners. The faces use 1-based indices; for example, OBJ vertex 4 is i = 3 at (1, 1,
            // 0).
            writeText((0..7).joinToString("\n") { i -> "v ${i and 1} ${i shr 1 and 1} ${i shr 2 and 1}" } +
                "\nf 1 3 4 2\nf 5 6 8 7\nf 1 2 6 5\nf 3 7 8 4\nf 1 5 7 3\nf 2 4 8 6\n")
        }
        val pos = floatArrayOf(0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
        val idx = shortArrayOf(0, 2, 1, 0, 1, 3, 0, 3, 2, 1, 2, 3)
        // 72 bytes: 12 floats of positions (48 bytes), then 12 shorts of indices (24 bytes),
        // little-endian. This matches the two bufferViews declared in the JSON below.
        val buf = java.nio.ByteBuffer.allocate(72).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .apply { pos.forEach { putFloat(it) }; idx.forEach { putShort(it) } }.array()
        val gltf = File(dir, "tetra.gltf").apply {
            writeText("""{"asset":{"version":"2.0"},"buffers":[{"byteLength":72,"uri":"data:application/octet-stream;base64,${Base64.getEncoder().encodeToString(buf)}"}],
              "bufferViews":[{"buffer":0,"byteLength":48},{"buffer":0,"byteOffset":48,"byteLength":24}],
              "accessors":[{"bufferView":0,"componentType":5126,"count":4,"type":"VEC3","min":[0,0,0],"max":[1,1,1]},{"bufferView":1,"componentType":5123,"count":12,"type":"SCALAR"}],
              "meshes":[{"primitives":[{"attributes":{"POSITION":0},"indices":1}]}],"nodes":[{"mesh":0}],"scenes":[{"nodes":[0]}]}""")
        }
        val ual = res("quaternius-ual/UAL1_Standard.glb", "ual.glb")
        val knight = res("kaykit/Knight.glb", "knight.glb")

        assertEquals(0, main("--scene3d-poses", "poses")); picture(File(dir, "poses/pozlar.png"))
        assertEquals(0, main("--scene3d-sheet", "sheet", "char,prop")); picture(File(dir, "sheet/katalog.png"))
        assertEquals(0, main("--scene3d-motion", "motion", "motion.walk", "char.kenney_b,char.mannequin"))
        picture(File(dir, "motion/hareket_motion.walk.png"))
        // Import writes one picture per input file, plus knight_dinlenme for the knight, as the
        // next line checks.
        assertEquals(0, main("--scene3d-import", "import", obj.path, gltf.path, knight.path))
        listOf("cube", "tetra", "knight", "knight_dinlenme").forEach { picture(File(dir, "import/$it.png")) }
        assertEquals(0, main("--scene3d-strip-file", "strip", ual.path, "Walk_Loop", knight.path))
        picture(File(dir, "strip/hareket_dosya.png"))
        assertEquals(0, main("--scene3d-make-fixtures", ual.path, "fix"))
        // make-fixtures must leave exactly two FBX files in fix, each larger than 1000 bytes.
        assertTrue(File(dir, "fix").listFiles()!!.count { it.extension == "fbx" && it.length() > 1000 } == 2)
    }

    /** `--scene3d-export`'s frames: the demo camp, 48 distinct composited frames and the raw 3D layer. */
    @Test
    fun exportWritesTheDemoFrames() {
        assumeTrue(Gl3D.available(), "no OpenGL 3.3 context (run under xvfb-run)")
        Scene3DSelfTest.exportFrames(File(dir, "scene3d"), 320, 180)
        // Expects 48 kare_ frames. The last, kare_0047, and the first raw layer, katman_0000, are
        // then checked for content.
        assertEquals(48, File(dir, "scene3d").listFiles()!!.count { it.name.startsWith("kare_") })
        picture(File(dir, "scene3d/kare_0047.png")); picture(File(dir, "scene3d/katman_0000.png"))
    }

    /** The demo's follow camera eases the short way round when the walker's heading crosses ±π. */
    @Test
    fun followCameraEasesAcrossTheAngleSeam() {
        // The call at t = 0 sets the first yaw before the loop starts measuring steps.
        val demo = Scene3DDemo().apply { camMode = Scene3DDemo.CamMode.FOLLOW }
        demo.updateCamera(0f)
        var last = demo.camera.yaw
        var worst = 0f
        // 20 s at 60 fps: more than one lap of the walker, so its heading wraps at least once.
        for (i in 1..1200) {
            demo.updateCamera(i / 60f)
            // worst keeps the largest yaw change between consecutive frames. Easing the long way
            // across ±π would show up here as a jump close to 2π.
            worst = maxOf(worst, abs(demo.camera.yaw - last)); last = demo.camera.yaw
        }
        assertTrue(worst < 0.1f, "follow camera yaw jumped $worst rad in one frame")
    }
}
