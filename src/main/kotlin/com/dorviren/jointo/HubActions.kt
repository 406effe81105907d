package com.dorviren.jointo

/**
 * Hub tile callbacks.
 *
 * `go` navigates to a [HomeNav] destination; `templates` opens the templates
 * for a [TemplateFilter].
 */
class HubActions(
	val createCharacter: () -> Unit,
	val newAnimation: () -> Unit,
	val new3D: () -> Unit,
	val newFilm: () -> Unit,
	val record: () -> Unit,
	val youtube: () -> Unit,
	val music: () -> Unit,
	val speech: () -> Unit,
	val newSlides: () -> Unit,
	val design: (DesignCategory, Aspect) -> Unit,
	val openPdf: () -> Unit,
	val business: (String) -> Unit,
	val signPdf: () -> Unit,
	val createClass: () -> Unit,
	val joinClass: () -> Unit,
	val assignments: () -> Unit,
	val go: (HomeNav) -> Unit,
	val templates: (TemplateFilter) -> Unit,
	val mcp: () -> Unit,
)
