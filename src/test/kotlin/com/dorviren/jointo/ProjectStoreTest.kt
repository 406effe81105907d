/*
 * Round-trips one project through a fresh ProjectStore: it is saved, loaded and listed, then
 * trashed so load returns null while trashed() shows it, then restored by id and loaded again with
 * its name intact.
 */
package com.dorviren.jointo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProjectStoreTest {
    @Test
    fun savesLoadsTrashesAndRestoresAProject() {
        val store = ProjectStore()
        val p = Project("store-test", "Kaydet", 64, 48)
        store.save(p)
        assertEquals("Kaydet", store.load("store-test")?.name)
        assertTrue(store.list().any { it.id == "store-test" })

        // trash takes the project itself, while restore takes only its id.
        assertTrue(store.trash(p))
        assertNull(store.load("store-test"))
        assertTrue(store.trashed().any { it.project.id == "store-test" })
        assertNotNull(store.restore("store-test"))
        assertEquals("Kaydet", store.load("store-test")?.name)
    }
}
