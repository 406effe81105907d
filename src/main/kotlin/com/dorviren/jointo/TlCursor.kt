/*
 * Six cursor kinds as named constants.
 */
package com.dorviren.jointo

enum class TlCursor { DEFAULT, GRAB, GRABBING, RESIZE_H, CROSS, HAND }
