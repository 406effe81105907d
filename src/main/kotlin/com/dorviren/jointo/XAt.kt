package com.dorviren.jointo

/** [geo]의 `x` 메서드 참조를 돌려준다. */
internal fun xAt(geo: TlGeo): (Float) -> Float = geo::x
