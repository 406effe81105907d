package com.dorviren.jointo

/** Satır parçalarından (run) kurulan paragraf. */
class DocPara(val runs: List<DocRun>, val style: ParaStyle = ParaStyle()) {
    /**
     * Runs are joined with no separator.
     */
    val text: String get() = runs.joinToString("") { it.text }
}
