package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/**
 * Runtime language manager. Turkish is the source language and is returned
 * verbatim. Switching language re-composes the observed tree through the reactive [lang].
 */
object I18n {
	/**
	 * Backed by Compose state, so composables that read it recompose when the language changes.
	 */
	var lang: Lang by mutableStateOf(Lang.TR)
		private set

	val locale: Locale
		get() = Locale.forLanguageTag(lang.code)

	/** Merged per-language vocab tables, built once from per-feature blocks. */
	private val tables: Map<Lang, Map<String, String>> by lazy {
		// Turkish has no table because t() returns the source unchanged for it.
		val hub = mapOf(Lang.EN to HubStrings.en, Lang.DE to HubStrings.de, Lang.FR to HubStrings.fr, Lang.ES to HubStrings.es)
		// On a duplicate key the base table entry wins over the hub entry. getValue throws if a
		// language here has no base table.
		hub.mapValues { (l, h) -> h + baseTables.getValue(l) }
	}

	/** Per-feature vocab base tables (hub merged in by [tables]). */
	private val baseTables: Map<Lang, Map<String, String>> by lazy {
		mapOf(
			Lang.EN to (canvacEn + canvaBEn + updateEn + collabEn + animEn + stringsEn + studioEn + deskEn + mocapEn + smartEn + filmEn + homeEn + bubbleEn + arrangeEn + soundEn + mcpEn + s3dEn + elementsEn + proEn + mcpEditEn + ttsEn + companyEn + motionEn),
			Lang.DE to (canvacDe + canvaBDe + updateDe + collabDe + animDe + stringsDe + studioDe + deskDe + mocapDe + smartDe + filmDe + homeDe + bubbleDe + arrangeDe + soundDe + mcpDe + s3dDe + elementsDe + proDe + mcpEditDe + ttsDe + companyDe + motionDe),
			Lang.FR to (canvacFr + canvaBFr + updateFr + collabFr + animFr + stringsFr + studioFr + deskFr + mocapFr + smartFr + filmFr + homeFr + bubbleFr + arrangeFr + soundFr + mcpFr + s3dFr + elementsFr + proFr + mcpEditFr + ttsFr + companyFr + motionFr),
			Lang.ES to (canvacEs + canvaBEs + updateEs + collabEs + animEs + stringsEs + studioEs + deskEs + mocapEs + smartEs + filmEs + homeEs + bubbleEs + arrangeEs + soundEs + mcpEs + s3dEs + elementsEs + proEs + mcpEditEs + ttsEs + companyEs + motionEs),
		)
	}

	/** Call once at startup: restores the persisted choice or detects the system language. */
	fun init() {
		val saved = Prefs.of("jointo").getString("lang", null)
		// Order is saved choice, then system language, then English, never Turkish by default.
		lang = Lang.entries.firstOrNull { it.code == saved }
			?: Lang.entries.firstOrNull { it.code == Locale.getDefault().language }
			?: Lang.EN
	}

	fun set(l: Lang) {
		lang = l
		// Persisted under the same key init() reads.
		Prefs.of("jointo").put("lang", l.code)
	}

	fun t(s: String): String {
		if (lang == Lang.TR) return s
		// A key missing from the table falls back to the Turkish source.
		return tables[lang]?.get(s) ?: s
	}
}
