package com.dorviren.jointo

import com.dorviren.jointo.scene3d.ClipModel

/** Ordoneaza clipurile dupa momentul de inceput. */
internal class ClipStartComparator : Comparator<ClipModel> { override fun compare(a: ClipModel, b: ClipModel): Int { return compareValues(a.start, b.start) } } // end class ClipStartComparator
