/*
 * Names the two apply modes, REPLACE and UNDER; no behaviour is attached here.
 */
package com.dorviren.jointo

enum class ApplyMode { REPLACE, UNDER }
