package com.dorviren.jointo

/** Adlandırılmış düzülüş. */
class NamedLayout(val name: String, val layout: DeskLayout)
