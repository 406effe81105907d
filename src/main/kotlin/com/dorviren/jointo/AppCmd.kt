/*
 * Lists the four top-level commands the app can run.
 */
package com.dorviren.jointo

enum class AppCmd { NEW, IMPORT, BACKUP, GUIDE }
