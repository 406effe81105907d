package com.dorviren.jointo

/** Auth screen modes. */
enum class AuthMode { LOGIN, REGISTER, FORGOT }
