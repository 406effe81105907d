package com.dorviren.jointo

/**
 * Picks a Google Fonts family from a font list: it goes to the front of the recently used list,
 * its regular and bold weights start downloading in the background if they are not local yet, and
 * then [onPick] gets it.
 */
internal fun pick(f: GFamily, onPick: (GFamily) -> Unit) {
    FontCatalog.noteUsed(f.name)
    FontCatalogNet.request(f)
    onPick(f)
}
