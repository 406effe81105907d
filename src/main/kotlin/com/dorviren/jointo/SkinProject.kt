package com.dorviren.jointo

/** Builds the P2 skin demo project. */
suspend fun skinProject(): Project? = P2Demo.skin()
