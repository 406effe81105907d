package com.dorviren.jointo

/** Formateaza metri pentru inspector. */
internal object SceneInspectorMeters4 : Function1<Float, String> { override fun invoke(value: Float): String { return meters(value) } } // end object SceneInspectorMeters4
