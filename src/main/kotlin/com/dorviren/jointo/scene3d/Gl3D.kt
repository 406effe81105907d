package com.dorviren.jointo.scene3d

import com.dorviren.jointo.AppDirs
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import org.lwjgl.system.Platform

/**
 * Ekran dışı GL bağlamının sahibi. Bağlam tek bir iş parçacığında kurulur ve
 * tüm GL işleri o iş parçacığında çalışır.
 */
object Gl3D {

    /**
     * One daemon thread owns the GL context, so it never blocks JVM exit.
     */
    private val exec: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "jointo-3d").apply { isDaemon = true }
    }
    /**
     * Coroutines on this dispatcher run on that same GL thread.
     */
    val dispatcher: CoroutineDispatcher = exec.asCoroutineDispatcher()

    @Volatile var context: OffscreenContext? = null; private set
    @Volatile var error: String? = null; private set
    @Volatile private var tried = false

    /**
     * GL bağlamı oluşturmadan ÖNCE çağrılır: LWJGL'in native kitaplıklarının bulunduğu dizini
     * org.lwjgl.librarypath olarak ayarlar. Komut satırı (-D) önceliklidir.
     */
    fun configureNatives() {
        // A -D value set on the command line wins and is never overwritten.
        if (System.getProperty("org.lwjgl.librarypath") != null) return
        val lib = System.mapLibraryName("lwjgl")
        val direct = System.getProperty("compose.application.resources.dir")?.let { File(it, "lwjgl") }
        // compose run / geliştirme: derleme çıktısındaki kaynak dizini
        val fromBuild = File("build/appres/common/lwjgl")

        // Only a directory that really contains the lwjgl library is used; otherwise the property
        // stays unset.
        val dir = listOfNotNull(direct, fromBuild).firstOrNull { File(it, lib).isFile } ?: return
        System.setProperty("org.lwjgl.librarypath", dir.absolutePath)

        // eski çıkarılmış lwjgl-* native dizinlerini temizle
        runCatching {
            File(AppDirs.data, "native").listFiles { f -> f.name.startsWith("lwjgl-") }?.forEach {
                it.deleteRecursively()
            }
        }
    }

    private fun ensure(): OffscreenContext? {
        if (tried) return context
        // Set before trying, so a failed setup is never retried.
        tried = true                  // olmadı mı, bir daha deneme
        if (System.getenv("JOINTO_3D") == "off") {
            error = "JOINTO_3D=off ile kapatıldı"; return null
        }
        configureNatives()
        return try {
            // macOS uses a CGL context; every other platform gets a hidden GLFW window.
            context = if (Platform.get() == Platform.MACOSX) CglContext() else GlfwHiddenContext()
            context
        } catch (t: Throwable) {
            error = t.message ?: t.toString()
            System.err.println("Jointo 3B: bağlam kurulamadı: $error")
            null
        }
    }

    /** Bağlam sahibi iş parçacığında senkron çalıştırır (GL çağrıları buradan gider). */
    fun <T> call(block: () -> T): T {
        return try {
            exec.submit(Callable {
                ensure() ?: throw IllegalStateException(error ?: "3B bağlamı yok")
                block()
            }).get()
        } catch (e: ExecutionException) {
            // Unwrapped so callers see the block's own exception, not the executor's wrapper.
            throw e.cause ?: e
        }
    }

    /** Bağlam sahibi iş parçacığında eşzamansız GL işi; hatalar günlüğe gider. */
    fun post(block: () -> Unit) {
        // Guards execute, so work posted after the executor stops is dropped silently.
        runCatching {
            exec.execute {
                if (ensure() == null) return@execute
                runCatching(block).onFailure { System.err.println("Jointo 3B: $it") }
            }
        }
    }

    /** Bağlam kurulamıyorsa hata fırlatır. */
    fun require() { ensure() ?: throw IllegalStateException(error ?: "3B bağlamı yok") }

    /** 3B bağlamının kullanılabilir olup olmadığını döndürür; hata durumunda false. */
    fun available(): Boolean = runCatching { exec.submit(Callable { ensure() != null }).get() }.getOrDefault(false)

    /** Denendi ama bağlam oluşmadı. */
    val failed: Boolean get() = tried && context == null
    /** Bağlam kurulu mu. */
    val ready: Boolean get() = context != null

    /** Bağlamı, beklemeden GL iş parçacığında kurar. */
    fun warmUp() { runCatching { exec.execute { ensure() } } }

    /** Kapanışta, bağlam yıkılmadan önce ters kayıt sırasıyla çalıştırılan temizleyiciler. */
    private val closers = ArrayList<() -> Unit>()

    init {
        Runtime.getRuntime().addShutdownHook(Thread({ shutdown() }, "jointo-3d-kapanis"))
    }

    fun onShutdown(f: () -> Unit) { synchronized(closers) { closers.add(f) } }

    /**
     * Temizleyicileri ters sırayla GL iş parçacığında çalıştırır, sonra bağlamı yıkar.
     * En çok 1 saniye beklenir.
     */
    fun shutdown() {
        // Nothing to clean up if a context was never created.
        if (context == null) return
        try {
            // The wait is capped at 1 second so the shutdown hook cannot hang process exit.
            exec.submit(Runnable {
                // Reverse order, so the cleaner registered last runs first; one failing cleaner
                // does not stop the rest.
                synchronized(closers) { closers.reversed().forEach { runCatching(it) }; closers.clear() }
                runCatching { context?.destroy() }
                context = null
                error = "kapatıldı"
            }).get(1, TimeUnit.SECONDS)
        } catch (_: Throwable) { /* zaman aşımı ya da hata yok sayılır */ }
    }
}
