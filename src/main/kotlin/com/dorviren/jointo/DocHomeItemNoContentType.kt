/*
 * Gives every template a null content type and ignores the argument.
 */
package com.dorviren.jointo

private fun DocHomeItemNoContentType(it: DocTemplate) = null as Any?
