/*
 * Lists four named curve options, each with a Turkish display label.
 */
package com.dorviren.jointo

enum class DjCurve(val label: String) { SMOOTH("Yumuşak"), POWER("Sabit güç"), CUT("Kesme"), LINEAR("Doğrusal") }
