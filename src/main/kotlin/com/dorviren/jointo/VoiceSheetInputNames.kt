/*
 * Lists the names of the inputs returned by Audio.inputs(), keeping their order.
 */
package com.dorviren.jointo

suspend fun voiceSheetInputNames(): List<String> {
    return Audio.inputs().map { it.name }
}
