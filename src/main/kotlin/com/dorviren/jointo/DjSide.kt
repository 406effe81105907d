/*
 * Defines three side values: A, B and THRU.
 */
package com.dorviren.jointo

enum class DjSide { A, B, THRU }
