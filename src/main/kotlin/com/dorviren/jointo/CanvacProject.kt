package com.dorviren.jointo

/** Builds the Canvac demo project. */
suspend fun canvacProject(): Project? = CanvacDemo.create()
