/*
 * Fetches waveform peaks for a sample by delegating to MusicSamples.
 */
package com.dorviren.jointo

private suspend fun loadPeaks(f: String) = MusicSamples.peaks(f)
