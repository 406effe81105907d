package com.dorviren.jointo

import com.dorviren.jointo.scene3d.AssetMotion
import com.dorviren.jointo.scene3d.Assets3D
import com.dorviren.jointo.scene3d.Catalog3D
import com.dorviren.jointo.scene3d.HumanoidMap
import com.dorviren.jointo.scene3d.Motions
import com.dorviren.jointo.scene3d.Scene3DSelfTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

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
}
