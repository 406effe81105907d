package com.dorviren.jointo.scene3d

import org.jetbrains.skia.Image

/**
 * Paylaşılan 3B çizicisini tutar ve sahneleri GL iş parçacığında çizer.
 */
object Scene3DRuntime {
    /**
     * Created and used only inside Gl3D.call blocks here.
     */
    private var renderer: Renderer3D? = null

    /** Çiziciyi ilk çağrıda oluşturur, sonra aynısını döndürür. */
    fun renderer(): Renderer3D = renderer ?: Renderer3D.create().also { renderer = it }

    /** Çizici bilgisi; 3B kullanılamıyorsa "3B yok". */
    fun info(): String = runCatching { Gl3D.call { renderer().info } }.getOrDefault("3B yok")

    /** Sahnenin anlık kopyasını t anında w×h piksel boyutunda çizer. */
    fun renderSync(
        m: SceneModel, t: Float, w: Int, h: Int,
        selected: String? = null, cam: Camera3D? = null,
    ): Image {
        // Copied before entering the GL block, so rendering reads the snapshot, not the live
        // model.
        val snap = Scene3DSnapshots.of(m)
        return Gl3D.call {
            val frame = Scene3DEval.evaluate(snap, t, selected, cam)
            renderer().render(frame.items, frame.cam, frame.light, frame.look, w, h)
        }
    }
}
