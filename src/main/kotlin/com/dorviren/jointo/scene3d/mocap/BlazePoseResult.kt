package com.dorviren.jointo.scene3d.mocap

/**
 * BlazePose'tan bir karede çıkan ham poz noktaları. [HumanoidSolver] bunu alır,
 * mankenin bir karesine çevirir. Diziler düz tutulur (`i*3+0/1/2` = x/y/z):
 *
 *  - [img]: görüntü uzayında koordinatlar;
 *  - [world]: 3B koordinatlar;
 *  - [vis]/[pres]: nokta görünür/var değerleri.
 */
class BlazePoseResult(
    val w: Int,
    val h: Int,
    val img: FloatArray,
    val world: FloatArray,
    val vis: FloatArray,
    val pres: FloatArray,
    val score: Float,
    val roi: PoseRoi,
    val detected: Boolean,
    val detMs: Float,
    val prepMs: Float,
    val lmMs: Float,
) {
    /** i. noktanın 3B koordinatı. */
    fun worldOf(i: Int): Vec3 = Vec3(world[i * 3].toDouble(), world[i * 3 + 1].toDouble(), world[i * 3 + 2].toDouble())

    /** Görüntü içi x,y. */
    fun imgX(i: Int): Float = img[i * 3]
    /**
     * Image and world arrays both use a stride of 3, so point i's y is at i*3+1; the third image
     * value is not read here.
     */
    fun imgY(i: Int): Float = img[i * 3 + 1]
}
