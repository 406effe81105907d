/*
 * A 3x3 affine and perspective matrix stored as nine floats in row-major order, starting at
 * identity. Its pre and post operations build a transform matrix for translate, scale or rotate
 * about a pivot, then multiply it into the stored values on the right or left. It also inverts
 * itself, maps points, vectors and rectangles, and hands a copy of its values to Skia as a
 * Matrix33.
 */
package com.dorviren.jointo.gfx

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import org.jetbrains.skia.Matrix33

class Matrix {

    /**
     * Row-major layout: the indices are [0,1,2] for scale-x, skew-x and translate-x, [3,4,5] for
     * skew-y, scale-y and translate-y, and [6,7,8] for perspective. The companion constants name
     * the first six.
     */
    private val v = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
    constructor()
    constructor(src: Matrix) { set(src) }

    fun set(src: Matrix) { src.v.copyInto(v) }
    fun reset() { v[0]=1f; v[1]=0f; v[2]=0f; v[3]=0f; v[4]=1f; v[5]=0f; v[6]=0f; v[7]=0f; v[8]=1f }
    fun getValues(out: FloatArray) { v.copyInto(out, 0, 0, 9) }
    fun setValues(src: FloatArray) { src.copyInto(v, 0, 0, 9) }
    fun isIdentity(): Boolean =
        v[0]==1f&&v[1]==0f&&v[2]==0f&&v[3]==0f&&v[4]==1f&&v[5]==0f&&v[6]==0f&&v[7]==0f&&v[8]==1f

    /**
     * All nine products go into locals before anything is written, so out may be the same array as
     * a or b. post and pre rely on this to update v in place.
     */
    private fun mul(a: FloatArray, b: FloatArray, out: FloatArray) {
        val r0=a[0]*b[0]+a[1]*b[3]+a[2]*b[6]; val r1=a[0]*b[1]+a[1]*b[4]+a[2]*b[7]; val r2=a[0]*b[2]+a[1]*b[5]+a[2]*b[8]
        val r3=a[3]*b[0]+a[4]*b[3]+a[5]*b[6]; val r4=a[3]*b[1]+a[4]*b[4]+a[5]*b[7]; val r5=a[3]*b[2]+a[4]*b[5]+a[5]*b[8]
        val r6=a[6]*b[0]+a[7]*b[3]+a[8]*b[6]; val r7=a[6]*b[1]+a[7]*b[4]+a[8]*b[7]; val r8=a[6]*b[2]+a[7]*b[5]+a[8]*b[8]
        out[0]=r0; out[1]=r1; out[2]=r2; out[3]=r3; out[4]=r4; out[5]=r5; out[6]=r6; out[7]=r7; out[8]=r8
    }

    /**
     * post applies T after the existing transform, and pre applies T before it, because points are
     * column vectors multiplied on the right.
     */
    private fun post(t: FloatArray) = mul(t, v, v)   // M = T * M
    private fun pre(t: FloatArray)  = mul(v, t, v)   // M = M * T

    private fun translateM(dx: Float, dy: Float) = floatArrayOf(1f,0f,dx, 0f,1f,dy, 0f,0f,1f)
    /**
     * Scaling about a pivot keeps the pivot fixed. With sx=2 and px=10 the x translation is
     * 10-20=-10, so x=10 maps to 2*10-10=10.
     */
    private fun scaleM(sx: Float, sy: Float, px: Float, py: Float) =
        floatArrayOf(sx,0f,px-sx*px, 0f,sy,py-sy*py, 0f,0f,1f)
    /**
     * Rotation about (px,py). With deg=90, c is about 0 and s=1, so with a zero pivot the point
     * (1,0) maps to (0,1).
     */
    private fun rotateM(deg: Float, px: Float, py: Float): FloatArray {
        val r = Math.toRadians(deg.toDouble()); val c = cos(r).toFloat(); val s = sin(r).toFloat()
        return floatArrayOf(c,-s,px-c*px+s*py, s,c,py-s*px-c*py, 0f,0f,1f)
    }

    fun setTranslate(dx: Float, dy: Float) { translateM(dx, dy).copyInto(v) }
    fun setScale(sx: Float, sy: Float) { scaleM(sx, sy, 0f, 0f).copyInto(v) }
    fun setScale(sx: Float, sy: Float, px: Float, py: Float) { scaleM(sx, sy, px, py).copyInto(v) }
    fun setRotate(deg: Float) { rotateM(deg, 0f, 0f).copyInto(v) }
    fun setRotate(deg: Float, px: Float, py: Float) { rotateM(deg, px, py).copyInto(v) }

    /**
     * Every pre and post call returns true whatever the input.
     */
    fun preTranslate(dx: Float, dy: Float): Boolean { pre(translateM(dx, dy)); return true }
    fun preScale(sx: Float, sy: Float): Boolean { pre(scaleM(sx, sy, 0f, 0f)); return true }
    fun preScale(sx: Float, sy: Float, px: Float, py: Float): Boolean { pre(scaleM(sx, sy, px, py)); return true }
    fun preRotate(deg: Float): Boolean { pre(rotateM(deg, 0f, 0f)); return true }
    fun preRotate(deg: Float, px: Float, py: Float): Boolean { pre(rotateM(deg, px, py)); return true }
    fun preConcat(m: Matrix): Boolean { pre(m.v); return true }

    fun postTranslate(dx: Float, dy: Float): Boolean { post(translateM(dx, dy)); return true }
    fun postScale(sx: Float, sy: Float): Boolean { post(scaleM(sx, sy, 0f, 0f)); return true }
    fun postScale(sx: Float, sy: Float, px: Float, py: Float): Boolean { post(scaleM(sx, sy, px, py)); return true }
    fun postRotate(deg: Float): Boolean { post(rotateM(deg, 0f, 0f)); return true }
    fun postRotate(deg: Float, px: Float, py: Float): Boolean { post(rotateM(deg, px, py)); return true }
    fun postConcat(m: Matrix): Boolean { post(m.v); return true }

    /**
     * Builds the inverse as the adjugate scaled by 1/det. On a singular, NaN or near-zero
     * determinant it returns false and leaves out untouched.
     */
    fun invert(out: Matrix): Boolean {
        val a = v
        val det = a[0]*(a[4]*a[8]-a[5]*a[7]) - a[1]*(a[3]*a[8]-a[5]*a[6]) + a[2]*(a[3]*a[7]-a[4]*a[6])
        if (det == 0f || det.isNaN() || abs(det) < 1e-12f) return false
        val k = 1f / det
        floatArrayOf(
            (a[4]*a[8]-a[5]*a[7])*k, (a[2]*a[7]-a[1]*a[8])*k, (a[1]*a[5]-a[2]*a[4])*k,
            (a[5]*a[6]-a[3]*a[8])*k, (a[0]*a[8]-a[2]*a[6])*k, (a[2]*a[3]-a[0]*a[5])*k,
            (a[3]*a[7]-a[4]*a[6])*k, (a[1]*a[6]-a[0]*a[7])*k, (a[0]*a[4]-a[1]*a[3])*k
        ).copyInto(out.v)
        return true
    }

    fun mapPoints(pts: FloatArray) {
        // Perspective division runs only when the bottom row differs from 0,0,1. A w of zero
        // leaves that point's coordinates undivided.
        val persp = v[6] != 0f || v[7] != 0f || v[8] != 1f
        var i = 0
        // Odd trailing elements are ignored, because a pair is read only while i+1 is in range.
        while (i + 1 < pts.size) {
            val x = pts[i]; val y = pts[i + 1]
            var nx = v[0]*x + v[1]*y + v[2]
            var ny = v[3]*x + v[4]*y + v[5]
            if (persp) { val w = v[6]*x + v[7]*y + v[8]; if (w != 0f) { nx /= w; ny /= w } }
            pts[i] = nx; pts[i + 1] = ny
            i += 2
        }
    }

    /**
     * Vectors use only the 2x2 linear part, so translation and perspective have no effect on them.
     */
    fun mapVectors(vecs: FloatArray) {
        var i = 0
        while (i + 1 < vecs.size) {
            val x = vecs[i]; val y = vecs[i + 1]
            vecs[i] = v[0]*x + v[1]*y
            vecs[i + 1] = v[3]*x + v[4]*y
            i += 2
        }
    }

    /**
     * Maps all four corners and replaces r with their bounding box. A rotated rectangle therefore
     * grows to enclose its corners.
     */
    fun mapRect(r: RectF): Boolean {
        val p = floatArrayOf(r.left,r.top, r.right,r.top, r.right,r.bottom, r.left,r.bottom)
        mapPoints(p)
        r.set(min(min(p[0],p[2]),min(p[4],p[6])), min(min(p[1],p[3]),min(p[5],p[7])),
              max(max(p[0],p[2]),max(p[4],p[6])), max(max(p[1],p[3]),max(p[5],p[7])))
        // True only when both skew terms are zero, which means the mapped box is exactly the image
        // of r.
        return v[1] == 0f && v[3] == 0f   // axis-aligned ⇒ true
    }

    /**
     * Passes a copy, so later changes to this matrix do not reach the Skia object.
     */
    internal fun sk(): Matrix33 = Matrix33(*v.copyOf())

    companion object {
        const val MSCALE_X = 0; const val MSKEW_X = 1; const val MTRANS_X = 2
        const val MSKEW_Y  = 3; const val MSCALE_Y = 4; const val MTRANS_Y = 5
    }
}
