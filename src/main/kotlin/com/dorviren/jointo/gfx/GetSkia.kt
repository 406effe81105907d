package com.dorviren.jointo.gfx

/** The Skia typeface behind [tf], for handing it to Compose text; null when it has none. */
fun getSkia(tf: Typeface): org.jetbrains.skia.Typeface? = tf.sk
