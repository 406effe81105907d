/*
 * Opens a hidden 16x16 GLFW window to get an OpenGL 3.3 core, forward-compatible context, makes it
 * current on the constructing thread and loads GL capabilities. The description records the
 * driver's version and renderer strings. destroy ends the window, GLFW and the error callback, so
 * no GL call may follow it.
 */
package com.dorviren.jointo.scene3d

import org.lwjgl.glfw.GLFW
import org.lwjgl.glfw.GLFWErrorCallback
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL11C

internal class GlfwHiddenContext : OffscreenContext {
    private val window: Long

    override val description: String

    init {
        GLFWErrorCallback.createPrint(System.err).set()
        check(GLFW.glfwInit()) { "glfwInit başarısız" }
        GLFW.glfwDefaultWindowHints()
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE)
        GLFW.glfwWindowHint(GLFW.GLFW_FOCUSED, GLFW.GLFW_FALSE)
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3)
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3)
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE)
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE)
        window = GLFW.glfwCreateWindow(16, 16, "jointo-3d", 0L, 0L)
        // Terminates GLFW before the check throws, so a failed construction leaves the library
        // uninitialized.
        if (window == 0L) GLFW.glfwTerminate()
        check(window != 0L) { "OpenGL 3.3 bağlamı açılamadı (sürücü OpenGL 3.3 desteklemiyor olabilir)" }
        GLFW.glfwMakeContextCurrent(window)
        GL.createCapabilities()
        description = "GLFW · ${GL11C.glGetString(GL11C.GL_VERSION)} · ${GL11C.glGetString(GL11C.GL_RENDERER)}"
    }

    override fun destroy() {
        GLFW.glfwDestroyWindow(window)
        GLFW.glfwTerminate()
        // Replacing the callback with null returns the previous one, which is freed to release its
        // native memory.
        GLFW.glfwSetErrorCallback(null)?.free()
    }
}
