package com.dorviren.jointo

/** Cihaz siyahısını yeniləyir. */
suspend fun refreshMusicianDevices(st: MusicianState) {
    // Anything refreshDevices throws reaches the caller unchanged.
    st.refreshDevices()
}
