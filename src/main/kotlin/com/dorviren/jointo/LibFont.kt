package com.dorviren.jointo

/** An entry in the font library. */
class LibFont(
    val id: String,
    val name: String,
    val cat: FontCat,
    /** Available weights of this family. */
    val weights: List<Int>,
) {
    /** Reference key of the form `lib:<id>`. */
    val key: String get() = "lib:$id"
}
