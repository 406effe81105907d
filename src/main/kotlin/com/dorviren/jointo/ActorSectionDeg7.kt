package com.dorviren.jointo

/** Formateaza grade pentru sectiunea actorului. */
private object ActorSectionDeg7 : Function1<Float, String> { override fun invoke(value: Float): String { return deg(value) } } // end object ActorSectionDeg7
