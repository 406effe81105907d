package com.dorviren.jointo

/** Formateaza metri pentru sectiunea actorului. */
private object ActorSectionMeters1 : Function1<Float, String> { override fun invoke(value: Float): String { return meters(value) } } // end object ActorSectionMeters1
