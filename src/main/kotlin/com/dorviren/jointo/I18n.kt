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

	/**
	 * Per-feature vocab base tables (hub merged in by [tables]). The canvac tables come first, so
	 * a key they share with another table keeps that table's text. No desk or home table exists,
	 * so their strings take the Turkish fallback of [t] until those tables are written.
	 */
	private val baseTables: Map<Lang, Map<String, String>> by lazy {
		mapOf(
			Lang.EN to (CanvacEn + CanvaBEn + UpdateEn + CollabEn + AnimEn + StringsEn + StudioEn + MocapEn + SmartEn + FilmEn + BubbleEn + ArrangeEn + SoundEn + McpEn + S3dEn + ElementsEn + ProEn + McpEditEn + TtsEn + CompanyEn + MotionEn),
			Lang.DE to (CanvacDe + CanvaBDe + UpdateDe + CollabDe + AnimDe + StringsDe + StudioDe + MocapDe + SmartDe + FilmDe + BubbleDe + ArrangeDe + SoundDe + McpDe + S3dDe + ElementsDe + ProDe + McpEditDe + TtsDe + CompanyDe + MotionDe),
			Lang.FR to (CanvacFr + CanvaBFr + UpdateFr + CollabFr + AnimFr + StringsFr + StudioFr + MocapFr + SmartFr + FilmFr + BubbleFr + ArrangeFr + SoundFr + McpFr + S3dFr + ElementsFr + ProFr + McpEditFr + TtsFr + CompanyFr + MotionFr),
			Lang.ES to (CanvacEs + CanvaBEs + UpdateEs + CollabEs + AnimEs + StringsEs + StudioEs + MocapEs + SmartEs + FilmEs + BubbleEs + ArrangeEs + SoundEs + McpEs + S3dEs + ElementsEs + ProEs + McpEditEs + TtsEs + CompanyEs + MotionEs),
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
