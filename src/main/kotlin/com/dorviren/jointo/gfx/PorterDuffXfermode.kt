/*
 * Holds a PorterDuff mode as a plain value and creates no Skia object.
 */
package com.dorviren.jointo.gfx

class PorterDuffXfermode(val mode: PorterDuff.Mode)
