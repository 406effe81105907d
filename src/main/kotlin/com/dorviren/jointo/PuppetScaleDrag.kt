package com.dorviren.jointo

/** Kukla ölçek sürüklemesinin başlangıç durumu. */
class PuppetScaleDrag(
  val g: Int,            // tutamaç
  val ax: Float, val ay: Float,   // çapa noktası
  val wx: Float, val wy: Float,   // başlangıç işaret noktası
  val d0: Float,         // başlangıç mesafesi
  var applied: Float,    // son uygulanan değer
  val s0: Float,         // başlangıç ölçeği
  val perFrame: Boolean = false,
  val frame: Int = 0,
)
