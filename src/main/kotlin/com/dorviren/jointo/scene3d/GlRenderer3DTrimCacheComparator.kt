/*
 * Orders entries by their GpuAsset's lastUsed value, smallest first, so sorting puts those with
 * the lowest lastUsed at the front.
 */
package com.dorviren.jointo.scene3d

import java.util.Comparator

internal class GlRenderer3DTrimCacheComparator<T : Any> : Comparator<Map.Entry<T, GlRenderer3D.GpuAsset>> {
    override fun compare(a: Map.Entry<T, GlRenderer3D.GpuAsset>, b: Map.Entry<T, GlRenderer3D.GpuAsset>): Int =
        compareValues(a.value.lastUsed, b.value.lastUsed)
}
