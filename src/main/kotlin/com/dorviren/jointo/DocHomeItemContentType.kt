/*
 * Maps a grid index to the content type of its template.
 */
package com.dorviren.jointo

private fun DocHomeItemContentType(contentType: (DocTemplate) -> Any?, templates: List<DocTemplate>) =
    { index: Int -> contentType(templates[index]) }
