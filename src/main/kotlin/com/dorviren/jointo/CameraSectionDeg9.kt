package com.dorviren.jointo

/** Formateaza grade pentru sectiunea camerei. */
private object CameraSectionDeg9 : Function1<Float, String> { override fun invoke(value: Float): String { return deg(value) } } // end object CameraSectionDeg9
