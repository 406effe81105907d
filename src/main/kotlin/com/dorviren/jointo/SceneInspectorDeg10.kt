package com.dorviren.jointo

/** Formateaza grade pentru inspector. */
internal object SceneInspectorDeg10 : Function1<Float, String> { override fun invoke(value: Float): String { return deg(value) } } // end object SceneInspectorDeg10
