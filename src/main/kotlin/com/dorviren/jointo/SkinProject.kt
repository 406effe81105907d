package com.dorviren.jointo

/** Builds the skin demo project. */
suspend fun skinProject(): Project? = DemoProjects.skin()
