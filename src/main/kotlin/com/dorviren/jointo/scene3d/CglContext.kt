/*
 * Creates a headless macOS CGL context. It tries each pixel-format profile in order, creates a
 * context from the first one that works and makes it current. It then loads LWJGL's GL
 * capabilities and records the GL version and renderer. destroy detaches the context and frees it.
 */
package com.dorviren.jointo.scene3d

import org.lwjgl.opengl.CGL
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL11C
import org.lwjgl.system.MemoryStack

/** macOS: ekransız CGL bağlamı. Önce GL4, olmazsa GL 3.2 çekirdek profili. */
class CglContext : OffscreenContext {
    override val description: String
    private val ctx: Long

    init {
        ctx = MemoryStack.stackPush().use { s ->
            val pix = s.mallocPointer(1)
            val n = s.mallocInt(1)
            // Önce GL4 çekirdek profili, olmazsa 3.2 çekirdek.
            // 0x4100 is kCGLOGLPVersion_GL4_Core, which LWJGL's CGL does not declare.
            for (profile in intArrayOf(0x4100, CGL.kCGLOGLPVersion_3_2_Core)) {
                val attribs = s.ints(
                    CGL.kCGLPFAOpenGLProfile, profile,
                    CGL.kCGLPFAColorSize, 24,
                    CGL.kCGLPFAAlphaSize, 8,
                    CGL.kCGLPFADepthSize, 24,
                    CGL.kCGLPFAAccelerated,
                    CGL.kCGLPFAAllowOfflineRenderers,
                    0,
                )
                // Stops at the first profile that yields a format; if none does, pix stays 0 and
                // the check below throws.
                if (CGL.CGLChoosePixelFormat(attribs, pix, n) == 0 && pix.get(0) != 0L) break
            }
            check(pix.get(0) != 0L) { "CGL piksel biçimi bulunamadı" }
            val c = s.mallocPointer(1)
            val err = CGL.CGLCreateContext(pix.get(0), 0L, c)
            // The format is freed before err is checked, so it is released even when context
            // creation fails.
            CGL.CGLDestroyPixelFormat(pix.get(0))
            check(err == 0) { "CGLCreateContext: $err" }
            check(CGL.CGLSetCurrentContext(c.get(0)) == 0) { "CGLSetCurrentContext" }
            c.get(0)
        }
        // This needs the context made current above, and the glGetString calls depend on it as
        // well.
        GL.createCapabilities()
        description = "CGL · ${GL11C.glGetString(GL11C.GL_VERSION)} · ${GL11C.glGetString(GL11C.GL_RENDERER)}"
    }

    override fun destroy() {
        CGL.CGLSetCurrentContext(0L)
        CGL.CGLDestroyContext(ctx)
    }
}
