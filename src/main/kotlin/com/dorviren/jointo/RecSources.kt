package com.dorviren.jointo

/** Kaynak envanteri: ekranlar, pencereler ve izin durumu. */
class RecSources(val displays: List<RecDisplay>, val windows: List<RecWindow>, val granted: Boolean, val native: Boolean)
