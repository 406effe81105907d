/*
 * An immutable text fragment paired with a style, which defaults to RunStyle.PLAIN.
 */
package com.dorviren.jointo

class DocRun(val text: String, val style: RunStyle = RunStyle.PLAIN)
