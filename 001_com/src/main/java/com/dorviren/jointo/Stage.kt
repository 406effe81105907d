package com.dorviren.jointo

/**
 * Private to this file, so no other file can refer to it.
 */
private enum class Stage { SPLASH, ONBOARDING, APP }
