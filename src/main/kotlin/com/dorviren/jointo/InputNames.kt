package com.dorviren.jointo

// Names of the available audio inputs.
private fun inputNames() = Audio.inputs().map { it.name }
