package com.dorviren.jointo.scene3d

import org.jetbrains.skia.Image

/**
 * Контракт рендерера 3D-кадра. Бэкенд создаёт [create]
 * ([GlRenderer3D], OpenGL).
 */
interface Renderer3D : AutoCloseable {
    /** Отрисовать [items] в [w]x[h] и вернуть [Image]. */
    fun render(items: List<DrawInstance>, cam: Camera3D, light: Light3D, look: Look3D, w: Int, h: Int): Image

    /**
     * Двухстадийный рендер для пайплайна превью. Возвращает готовый кадр либо null,
     * если кадра ещё нет.
     */
    fun renderPipelined(items: List<DrawInstance>, cam: Camera3D, light: Light3D, look: Look3D, w: Int, h: Int): Image?

    /** Выгрузить GPU-ресурсы [asset]. */
    fun release(asset: GltfAsset)

    /** Короткая строка статуса-диагностики (для оверлея/логов). */
    val info: String

    /** Время (мс) отрисовки и readback последнего кадра. */
    val lastDrawMs: Double
    val lastReadMs: Double

    /** Индекс объекта под пикселем (x,y). */
    fun pick(items: List<DrawInstance>, cam: Camera3D, w: Int, h: Int, x: Int, y: Int): Int

    /**
     * Always returns GlRenderer3D. The caller owns the instance and closes it through
     * AutoCloseable.
     */
    companion object {
        /** Создать бэкенд. */
        fun create(): Renderer3D = GlRenderer3D()
    }
}
