package com.dorviren.jointo

/** Onboarding page: title, body text and image. */
class OnbPage(val title: String, val body: String, val img: String)
