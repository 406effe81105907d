/*
 * Enumerates exactly three path kinds: T, R and S.
 */
package com.dorviren.jointo.scene3d

enum class GPath { T, R, S }
