/*
 * An events sink that overrides nothing, so every CollabEvents callback keeps its default.
 */
package com.dorviren.jointo

internal class HostCoreEvents() : CollabEvents
