/*
 * Maps a grid index to the key of its template.
 */
package com.dorviren.jointo

private fun DocHomeItemKey(key: (DocTemplate) -> Any, templates: List<DocTemplate>) =
    { index: Int -> key(templates[index]) }
