/*
 * Lists the three targets an ApplyRequest can name: SELECTED, ALL and NEXT.
 */
package com.dorviren.jointo

enum class ApplyTarget { SELECTED, ALL, NEXT }
