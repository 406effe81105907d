package com.dorviren.jointo

import androidx.compose.runtime.State

/** Opens a new document from the template [t], in the language [lang] holds when it runs. */
internal class TemplateDocOpenAction(private val t: DocTemplate, private val lang: State<String>) : () -> Unit {
    override fun invoke() = DocQuick.newFromTemplate(t.id, lang.value)
}
