package com.dorviren.jointo

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.cloud.CloudStub
import java.nio.file.Files

/** The program's own cloud client against the stand-in server (JOINTO_API points at it, see the pom). */
class CloudClientTest {
    @Test
    fun registersSignsInAndStaysUnpaid() {
        val stub = CloudStub(18787, Files.createTempDirectory("stub").toFile()).start()
        Cloud.init() // as main(args) does before the window opens
        try {
            assertNull(Cloud.register("Ada", "ada@okul.test", "gizli-sifre"))
            assertTrue(Cloud.signedIn)
            assertFalse(Cloud.user!!.proActive)
            Cloud.logout()
            assertFalse(Cloud.signedIn)
            // The sign-out also ends the session on the server, in the background, with the old token.
            val end = System.currentTimeMillis() + 5_000
            while (synchronized(stub.db) { stub.db.tokens.isNotEmpty() } && System.currentTimeMillis() < end) Thread.sleep(20)
            assertTrue(synchronized(stub.db) { stub.db.tokens.isEmpty() })
            assertNotNull(Cloud.login("ada@okul.test", "yanlis-sifre"))
            assertNull(Cloud.login("ada@okul.test", "gizli-sifre"))
            assertTrue(Cloud.signedIn)
        } finally {
            Cloud.logout()
            stub.stop()
        }
    }
}
