package com.dorviren.jointo

/** Classified form-field key actions (see [FormKeys.classify]). */
enum class FormKey { SUBMIT, CANCEL, NEXT, PREVIOUS, NONE }
