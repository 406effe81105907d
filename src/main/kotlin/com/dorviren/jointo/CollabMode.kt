/*
 * Three session modes; sendInvites calls the API only in REMOTE.
 */
package com.dorviren.jointo

enum class CollabMode { AUTO, LAN, REMOTE }
