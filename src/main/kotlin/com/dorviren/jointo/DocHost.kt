package com.dorviren.jointo

import androidx.compose.runtime.Composable

/**
 * The document editor as a global overlay: shown while [DocNav] holds an open document. Links out
 * of the document close it first, then open the film or the animation project through the app's
 * hooks. A running presentation ([PresentUi.session]) is drawn over it.
 */
@Composable
fun DocHost() {
    DocNav.Host {
        DocPanel(
            openFilm = { f: Film -> DocNav.close(); CanvacUi.openFilm?.invoke(f) },
            openAndPlay = { p: Project -> DocNav.close(); AppMenu.openProject(p.id) },
        )
    }
    // With no document open (a PDF opened or merged from home) the PDF dialogs and the password
    // prompt still need a host; inside the editor PdfToolsHost holds them.
    if (DocNav.editor == null) PdfDialogHost()
    PresentHost()
}
