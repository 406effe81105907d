package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.skia.Image

// "kullanıcı|sürüm" → çözülmüş avatar; yeni bir sürüm yeniden indirilir.
private val avatars = ConcurrentHashMap<String, ImageBitmap>()

/**
 * The profile photo of the cloud user with this id, at version ver (the user's avatar field), or
 * null. Only the signed-in account's photo can be fetched; any other id, a missing photo or
 * undecodable data gives null. Decoded photos are cached per id and version.
 */
fun loadAvatar(userId: Long, ver: String): ImageBitmap? {
    val key = "$userId|$ver"
    avatars[key]?.let { return it }
    if (Cloud.user?.id != userId) return null
    val bytes = Cloud.avatarBytes() ?: return null
    return runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
        ?.also { avatars[key] = it }
}
