/*
 * Builds the action list for one intent card, choosing a fixed set per HomeIntent. Each action
 * pairs an id, a translated label and an icon with either a handler taken from HubActions or a
 * list of IntentChoice entries, and each choice carries its own closure. Because the when is an
 * expression without an else, it must cover every HomeIntent, so a new intent does not compile
 * until it gets a branch here.
 */
package com.dorviren.jointo

import com.dorviren.jointo.icons.filled.AccessibilityNew
import com.dorviren.jointo.icons.filled.CoPresent
import com.dorviren.jointo.icons.filled.Description
import com.dorviren.jointo.icons.filled.Groups
import com.dorviren.jointo.icons.filled.Image
import com.dorviren.jointo.icons.filled.Mic
import com.dorviren.jointo.icons.filled.Movie
import com.dorviren.jointo.icons.filled.MusicNote
import com.dorviren.jointo.icons.filled.PhotoLibrary
import com.dorviren.jointo.icons.filled.Schedule
import com.dorviren.jointo.icons.filled.SpaceDashboard
import com.dorviren.jointo.icons.filled.TextFields
import com.dorviren.jointo.icons.filled.Videocam
import com.dorviren.jointo.icons.filled.ViewInAr
import com.dorviren.jointo.icons.filled.WorkspacePremium
import androidx.compose.material.icons.Icons

/**
 * The three top actions of an intent card (the home hub and the mega menu show the same ones),
 * each run through [h]. An action has either a direct run or a list of choices, one per size or
 * kind.
 */
internal fun intentActions(i: HomeIntent, h: HubActions): List<IntentAction> = when (i) {
    // Every handler here is passed as-is, not called, so nothing runs until the card invokes it.
    HomeIntent.ANIM -> listOf(
        IntentAction("character", tr("Karakter oluştur"), Icons.Filled.AccessibilityNew, h.createCharacter),
        IntentAction("cartoon", tr("Çizgi film"), Icons.Filled.Movie, h.newAnimation),
        IntentAction("scene3d", tr("3B sahne"), Icons.Filled.ViewInAr, h.new3D),
    )
    // This branch returns four actions, one more than the other branches.
    HomeIntent.VIDEO -> listOf(
        IntentAction("film", tr("Film"), Icons.Filled.Movie, h.newFilm),
        IntentAction("record", tr("Kayıt"), Icons.Filled.Videocam, h.record),
        IntentAction("music", td("Müzik"), Icons.Filled.MusicNote, h.music),
        IntentAction("speech", tr("Ses ve Yazı"), Icons.Filled.Mic, h.speech),
    )
    // The slides action runs directly, while social and poster only open choice lists.
    HomeIntent.DESIGN -> listOf(
        IntentAction("slides", tr("Sunum"), Icons.Filled.CoPresent, h.newSlides),
        IntentAction("social", DesignCategory.SOCIAL.label, Icons.Filled.PhotoLibrary,
            choices = DesignCategory.SOCIAL.aspects.map { a -> IntentChoice(a.label, "${a.w}×${a.h}") { h.design(DesignCategory.SOCIAL, a) } }),
        IntentAction("poster", DesignCategory.POSTER.label, Icons.Filled.Image,
            choices = listOf(DesignCategory.POSTER, DesignCategory.LOGO).map { c ->
                val a = c.aspects.first()
                // Only the first aspect of POSTER and of LOGO is offered, so each category appears
                // once. first() throws if a category has no aspects.
                IntentChoice(c.label, "${a.w}×${a.h}") { h.design(c, a) }
            }),
    )
    // The proforma choices have an empty subtitle and differ only in the key passed to h.business,
    // "proforma" or "quote".
    HomeIntent.DOCS -> listOf(
        IntentAction("pdf", tr("PDF aç"), Icons.Filled.Description, h.openPdf),
        IntentAction("proforma", td("Proforma / teklif"), Icons.Filled.TextFields, choices = listOf(
            IntentChoice(td("Proforma fatura"), "", { h.business("proforma") }),
            IntentChoice(td("Fiyat teklifi"), "", { h.business("quote") }),
        )),
        IntentAction("sign", td("PDF imzala"), Icons.Filled.WorkspacePremium, h.signPdf),
    )
    // Each EDU action runs its handler directly, with no choices.
    HomeIntent.EDU -> listOf(
        IntentAction("class_new", tr("Sınıf oluştur"), Icons.Filled.Groups, h.createClass),
        IntentAction("class_join", tr("Sınıfa katıl"), Icons.Filled.SpaceDashboard, h.joinClass),
        IntentAction("assignments", tr("Ödevler"), Icons.Filled.Schedule, h.assignments),
    )
}
