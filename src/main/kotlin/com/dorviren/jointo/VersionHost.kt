/*
 * Bundles a kind and id with callbacks acting on History entries; openCopy may be null.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap

class VersionHost(
	val kind: String,
	val id: String,
	val restore: (History.Entry) -> Boolean,
	val requestName: () -> Unit,
	val openCopy: ((History.Entry) -> Boolean)?,
	val thumb: (History.Entry, Int) -> Bitmap?,
)
