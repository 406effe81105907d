package com.dorviren.jointo

/** Top-level app stages: splash, first-run onboarding, then the app itself. */
internal enum class Stage { SPLASH, ONBOARDING, APP }
