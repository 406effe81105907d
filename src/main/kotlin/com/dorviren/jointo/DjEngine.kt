/*
 * Sample rate in Hz used to size the DSP buffers.
 */
package com.dorviren.jointo

const val DJ_SR = 44100
