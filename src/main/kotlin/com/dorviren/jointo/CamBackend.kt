package com.dorviren.jointo

/** Platform arka ucu: kamera listesi ve açılışı. */
interface CamBackend {
    /**
     * The result carries a denied flag alongside the device list.
     */
    fun list(): CamList
    /** Kamerayı açar; kareler onFrame'e, hatalar onError'a gider. */
    fun open(dev: CamDevice, onFrame: (CamFrame) -> Unit, onError: (CamError) -> Unit): AutoCloseable
}
