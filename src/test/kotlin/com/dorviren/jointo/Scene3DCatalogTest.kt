package com.dorviren.jointo

import com.dorviren.jointo.scene3d.AssetMotion
import com.dorviren.jointo.scene3d.Assets3D
import com.dorviren.jointo.scene3d.Catalog3D
import com.dorviren.jointo.scene3d.Gltf
import com.dorviren.jointo.scene3d.HumanoidMap
import com.dorviren.jointo.scene3d.Import3D
import com.dorviren.jointo.scene3d.Motions
import com.dorviren.jointo.scene3d.Scene3DSelfTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files

/** The bundled 3D catalogue as the code reads it: ids, skeleton schemes, clips and retargeting (no GL). */
class Scene3DCatalogTest {
    @Test
    fun namedItemsLoadWithTheirSkeletonsAndMotionsRetarget() {
        val walk = Catalog3D.byId("motion.walk")!!; val wave = Catalog3D.byId("motion.wave")!!
        assertNotNull(Catalog3D.byId("place.camp")?.objects?.takeIf { o -> o.all { Catalog3D.byId(it.ref) != null } })
        val schemes = mapOf("char.kenney_a" to "kenney", "char.kenney_b" to "kenney", "char.knight" to "kaykit",
            "char.rogue" to "kaykit", "char.mannequin" to "ual")
        for ((id, scheme) in schemes) {
            val a = Assets3D.get(Catalog3D.byId(id)!!.src) ?: error("$id: ${Assets3D.failure(Catalog3D.byId(id)!!.src)}")
            assertEquals(scheme, HumanoidMap.auto(a).scheme, id)
            // The walk and the wave come back from each skeleton as they went in.
            for (m in listOf(walk, wave)) {
                val (dev, bone) = Scene3DSelfTest.retargetRoundTrip(a.source, m.src, m.anim, listOf(0f, 0.3f, 0.6f))
                assertTrue(dev < 1.5f, "$id ${m.id}: $bone off by $dev°")
            }
        }
        // The walk has root motion (it travels), the wave stays in place.
        assertTrue((Motions.get(walk.src, walk.anim) as AssetMotion).speed > 0.5f)
        assertTrue((Motions.get(wave.src, wave.anim) as AssetMotion).speed < 0.05f)
    }

    /** A .gltf whose buffer file has a '+' in its name (glTF keeps it literally in the URI) loads, and so does its library copy. */
    @Test
    fun gltfBufferNamedWithAPlusLoads() {
        val dir = Files.createTempDirectory("s3plus").toFile()
        val pos = floatArrayOf(0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
        val idx = shortArrayOf(0, 2, 1, 0, 1, 3, 0, 3, 2, 1, 2, 3)
        File(dir, "tetra+1.bin").writeBytes(ByteBuffer.allocate(72).order(ByteOrder.LITTLE_ENDIAN)
            .apply { pos.forEach { putFloat(it) }; idx.forEach { putShort(it) } }.array())
        val gltf = File(dir, "tetra.gltf").apply {
            writeText("""{"asset":{"version":"2.0"},"buffers":[{"byteLength":72,"uri":"tetra+1.bin"}],
              "bufferViews":[{"buffer":0,"byteLength":48},{"buffer":0,"byteOffset":48,"byteLength":24}],
              "accessors":[{"bufferView":0,"componentType":5126,"count":4,"type":"VEC3","min":[0,0,0],"max":[1,1,1]},{"bufferView":1,"componentType":5123,"count":12,"type":"SCALAR"}],
              "meshes":[{"primitives":[{"attributes":{"POSITION":0},"indices":1}]}],"nodes":[{"mesh":0}],"scenes":[{"nodes":[0]}]}""")
        }
        assertEquals(12, Gltf.load(gltf).meshes[0].prims[0].indices.size)
        // The library copy embeds the buffer, so it loads with no file beside it.
        val copy = Gltf.load(Import3D.embedGltf(gltf).toByteArray(), "copy") { error("not embedded: $it") }
        assertEquals(12, copy.meshes[0].prims[0].indices.size)
    }

    /** Mixamo bone names with the prefix joined on, with no separator, lose it like "mixamorig:Hips" does. */
    @Test
    fun joinedMixamoPrefixIsStripped() {
        assertEquals("Hips", HumanoidMap.stripPrefix("mixamorigHips"))
        assertEquals("LeftForeArm", HumanoidMap.stripPrefix("mixamorig1LeftForeArm"))
    }
}
