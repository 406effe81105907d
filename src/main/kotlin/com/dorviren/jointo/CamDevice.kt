package com.dorviren.jointo

/** Bir kamera aygıtı: arka ucun açarken kullandığı kimlik ve gösterilen ad. */
data class CamDevice(val id: String, val name: String)
