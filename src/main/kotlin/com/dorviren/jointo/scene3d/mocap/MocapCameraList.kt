package com.dorviren.jointo.scene3d.mocap

import com.dorviren.jointo.CamList
import com.dorviren.jointo.Cameras

/** Etkin kamera arka ucunun kamera listesi; arka uç yoksa null. */
fun listCameras(): CamList? = Cameras.backend?.list()
