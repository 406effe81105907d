package com.dorviren.jointo

/** Formateaza metri pentru inspector. */
internal object SceneInspectorMeters7 : Function1<Float, String> { override fun invoke(value: Float): String { return meters(value) } } // end object SceneInspectorMeters7
