package com.dorviren.jointo

/** Formateaza metri pentru sectiunea camerei. */
private object CameraSectionMeters15 : Function1<Float, String> { override fun invoke(value: Float): String { return meters(value) } } // end object CameraSectionMeters15
