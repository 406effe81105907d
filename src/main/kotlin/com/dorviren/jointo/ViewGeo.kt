package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import com.dorviren.jointo.scene3d.Camera3D
import com.dorviren.jointo.scene3d.Vec3
import kotlin.math.abs
import kotlin.math.tan

/**
 * Kamerayı çizim bölgesine bağlayan geometri: izdüşüm, ışın, zemin kesişimi ve bir ekran
 * uzunluğunun dünya karşılığı. [left]/[top]/[w]/[h] çizim bölgesidir.
 */
internal class ViewGeo(
    val cam: Camera3D,
    val left: Float, val top: Float,
    val w: Float, val h: Float,
) {
    fun toScreen(p: Vec3): Offset? = cam.toScreen(p,w,h)?.let { Offset(left+it[0],top+it[1]) }
    fun ray(o: Offset): Pair<Vec3,Vec3> = cam.ray(o.x-left,o.y-top,w,h)
    /** Işının y = [y] düzlemiyle kesişimi (ışın düzleme paralelse ya da kesişim gerideyse null). */
    fun ground(o: Offset, y: Float = 0f): Vec3? {
        val (ro,rd)=ray(o)
        // A ray nearly parallel to the plane would divide by almost zero.
        if (abs(rd.y)<1e-5f) return null
        // t is the distance along rd, measured in units of rd's length.
        val t=(y-ro.y)/rd.y
        // t ≤ 0 means the plane lies at or behind the ray origin.
        return if (t<=0f) null else ro+rd*t
    }
    /** [p] noktasının kamera uzaklığında [px] ekran pikselinin dünya uzunluğu. */
    fun worldLen(p: Vec3, px: Float): Float =
        (cam.eye-p).len()*(2f*tan(cam.fovRad()/2f))*px/h
}
