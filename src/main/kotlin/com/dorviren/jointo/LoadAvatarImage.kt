package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Buluttan gelen bir kullanıcının avatarını [ImageBitmap] olarak döndürür
 * (ortak [loadAvatar] mekanizmasını kullanır).
 */
fun loadAvatarImage(user: CloudUser, ver: String): ImageBitmap? = loadAvatar(user.id, ver)
