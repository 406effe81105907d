package com.dorviren.jointo

import java.net.http.WebSocket

/**
 * Hiçbir geri çağırmayı geçersiz kılmayan boş WebSocket dinleyicisi.
 */
class MusicSelfTestBridgeNoAuthListener : WebSocket.Listener
