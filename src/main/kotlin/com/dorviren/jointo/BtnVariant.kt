package com.dorviren.jointo

/** The look of a [Btn]. Ghost: no fill, primary label; for page-header actions such as refresh. */
enum class BtnVariant { Ghost }
