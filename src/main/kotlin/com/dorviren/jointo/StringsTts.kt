/*
 * Holds the Turkish-keyed translations for the voice and text window as four private lists of
 * five-column rows, one group per area: text-to-speech prompts, pronunciation teaching and voice
 * choice, automatic subtitles, and the speech window itself. Each row puts the Turkish wording
 * first, followed by English, German, French and Spanish. The four public maps at the end join the
 * lists in the same order. Each map pairs column 0 with one language column, so the Turkish text
 * is the lookup key in every map. The rows hold only literals, so changing any wording means
 * editing a row rather than code.
 */
package com.dorviren.jointo

// UI text for the "Voice & Text" window (text-to-speech + speech-to-text).

private val ttsStrings = listOf(
    arrayOf("Metinden seslendir", "Voice from text", "Aus Text vertonen", "Voix à partir du texte", "Voz a partir de texto"),
    arrayOf("Okunuş sözlüğü", "Pronunciation dictionary", "Aussprachewörterbuch", "Dictionnaire de prononciation", "Diccionario de pronunciación"),
    arrayOf(
        "Ne söylesin? Türkçe yaz; sayılar, saat, para ve kısaltmalar doğru okunur.",
        "What should it say? Write in Turkish; numbers, times, money and abbreviations are read correctly.",
        "Was soll gesagt werden? Auf Türkisch schreiben; Zahlen, Uhrzeiten, Beträge und Abkürzungen werden richtig gelesen.",
        "Que doit-il dire ? Écris en turc ; nombres, heures, montants et abréviations sont bien lus.",
        "¿Qué debe decir? Escribe en turco; números, horas, importes y abreviaturas se leen correctamente."),
    arrayOf("Metni konuşma balonunda da göster", "Also show the text in a speech bubble",
        "Text auch in einer Sprechblase zeigen", "Afficher aussi le texte dans une bulle",
        "Mostrar también el texto en un bocadillo"),
    arrayOf(
        "Ses bu bilgisayarda üretilir, internet gerekmez. Ses oynatma çubuğundan başlar.",
        "The voice is made on this computer, no internet needed. It starts at the playhead.",
        "Die Stimme entsteht auf diesem Computer, ohne Internet. Sie beginnt am Abspielkopf.",
        "La voix est créée sur cet ordinateur, sans internet. Elle commence à la tête de lecture.",
        "La voz se genera en este ordenador, sin internet. Empieza en el cabezal de reproducción."),
    arrayOf("Seslendirme yapılamadı", "Couldn't create the voice", "Vertonung nicht möglich",
        "Impossible de créer la voix", "No se pudo crear la voz"),
    arrayOf(
        "Her satır: yazılış = okunuş. Örnek: Loggerise = Log\u0131rays",
        "One per line: spelling = pronunciation. Example: Loggerise = Log\u0131rays",
        "Eine pro Zeile: Schreibung = Aussprache. Beispiel: Loggerise = Log\u0131rays",
        "Une par ligne : écriture = prononciation. Exemple : Loggerise = Log\u0131rays",
        "Una por línea: escritura = pronunciación. Ejemplo: Loggerise = Log\u0131rays"),
    arrayOf(
        "Marka, kişi ve yer adlarını nasıl okunacaklarsa öyle yaz. Ek alan biçimleri (Loggerise'a) kendiliğinden düzelir.",
        "Write brand, people and place names the way they are said. Forms with Turkish suffixes (Loggerise'a) follow automatically.",
        "Marken-, Personen- und Ortsnamen so schreiben, wie sie gesprochen werden. Formen mit türkischen Endungen (Loggerise'a) folgen automatisch.",
        "Écris les noms de marques, de personnes et de lieux comme ils se prononcent. Les formes avec suffixe turc (Loggerise'a) suivent automatiquement.",
        "Escribe los nombres de marcas, personas y lugares como se pronuncian. Las formas con sufijo turco (Loggerise'a) se ajustan solas."),
    arrayOf("Metni seslendiremedim.", "Couldn't voice the text.", "Der Text konnte nicht vertont werden.", "Impossible de lire le texte à voix haute.", "No se pudo poner voz al texto."))

/**
 * Same column order as the other lists. The "%s" row wraps the word in language-specific quotes (“
 * ” in Turkish and English, „ “ in German, « » in French and Spanish), while the placeholder
 * itself stays a single %s. The example words in the fourth row are left untranslated in every
 * column because they show dictionary input, not UI wording.
 */
private val pronunciationStrings = listOf(
    arrayOf("Yanlış mı okudu? Okunuşunu öğret", "Read it wrong? Teach the pronunciation",
        "Falsch gelesen? Aussprache beibringen", "Mal lu ? Apprends la prononciation",
        "¿Lo leyó mal? Enseña la pronunciación"),
    arrayOf("Hangi kelimeyi yanlış okudu?", "Which word was read wrong?",
        "Welches Wort wurde falsch gelesen?", "Quel mot a été mal lu ?",
        "¿Qué palabra leyó mal?"),
    arrayOf("\u201C%s\u201D nasıl okunsun? Duyduğun gibi yaz.",
        "How should \u201C%s\u201D be read? Write it as it sounds.",
        "Wie soll \u201E%s\u201C gelesen werden? Schreib es, wie es klingt.",
        "Comment lire « %s » ? Écris-le comme il se prononce.",
        "¿Cómo se lee «%s»? Escríbelo como suena."),
    arrayOf("Örnek: Loggerise → Log\u0131rays, WhatsApp → Vatsap",
        "Example: Loggerise → Log\u0131rays, WhatsApp → Vatsap",
        "Beispiel: Loggerise → Log\u0131rays, WhatsApp → Vatsap",
        "Exemple : Loggerise → Log\u0131rays, WhatsApp → Vatsap",
        "Ejemplo: Loggerise → Log\u0131rays, WhatsApp → Vatsap"),
    arrayOf("Herkes için öner (yalnız kelime ve okunuşu gönderilir)",
        "Suggest for everyone (only the word and its pronunciation are sent)",
        "Für alle vorschlagen (nur Wort und Aussprache werden gesendet)",
        "Proposer pour tous (seuls le mot et sa prononciation sont envoyés)",
        "Sugerir para todos (solo se envían la palabra y su pronunciación)"),
    arrayOf("Ses", "Voice", "Stimme", "Voix", "Voz"),
    arrayOf("Kadın", "Female", "Weiblich", "Féminine", "Femenina"),
    arrayOf("Erkek", "Male", "Männlich", "Masculine", "Masculina"),
    arrayOf("Kadın 2", "Female 2", "Weiblich 2", "Féminine 2", "Femenina 2"),
    arrayOf("Erkek 2", "Male 2", "Männlich 2", "Masculine 2", "Masculina 2"),
    arrayOf("Ses indiriliyor (%d MB, bir kez)…", "Downloading the voice (%d MB, once)…",
        "Stimme wird geladen (%d MB, einmalig)…", "Téléchargement de la voix (%d Mo, une fois)…",
        "Descargando la voz (%d MB, una vez)…"),
    arrayOf("Yapay zekâ ile üretilmiş sestir; gerçek bir kişinin konuşması değildir.",
        "AI-generated voice; not a real person speaking.",
        "KI-generierte Stimme; keine echte Person spricht.",
        "Voix générée par IA ; ce n'est pas une vraie personne qui parle.",
        "Voz generada por IA; no habla una persona real."))

// Each row is {Turkish, English, German, French, Spanish}.
private val STT = listOf(
    arrayOf("Otomatik altyazı", "Auto subtitles", "Automatische Untertitel", "Sous-titres automatiques", "Subtítulos automáticos"),
    arrayOf("1 seslendirme yazıya çevrilir", "1 voice-over is transcribed", "1 Sprachaufnahme wird transkribiert", "1 voix off est transcrite", "Se transcribe 1 locución"),
    arrayOf("%d seslendirme yazıya çevrilir", "%d voice-overs are transcribed", "%d Sprachaufnahmen werden transkribiert", "%d voix off sont transcrites", "Se transcriben %d locuciones"),
    arrayOf("Bu sürümde ses → yazı aracı yok.", "This build has no speech-to-text tool.", "Diese Version hat kein Sprache-zu-Text-Werkzeug.", "Cette version n'a pas d'outil de transcription.", "Esta versión no tiene herramienta de voz a texto."),
    arrayOf("Model", "Model", "Modell", "Modèle", "Modelo"),
    arrayOf("Doğru", "Accurate", "Genau", "Précis", "Preciso"),
    arrayOf("Doğru: marka adları ve uzun cümlelerde daha iyi, biraz daha yavaş.", "Accurate: better with brand names and long sentences, a bit slower.", "Genau: besser bei Markennamen und langen Sätzen, etwas langsamer.", "Précis : meilleur pour les noms de marque et les phrases longues, un peu plus lent.", "Preciso: mejor con nombres de marca y frases largas, algo más lento."),
    arrayOf("Hızlı: kısa ve temiz kayıtlar için.", "Fast: for short, clean recordings.", "Schnell: für kurze, saubere Aufnahmen.", "Rapide : pour des enregistrements courts et propres.", "Rápido: para grabaciones cortas y limpias."),
    arrayOf(
        "Konuşma bu bilgisayarda yazıya çevrilir; ses hiçbir yere gönderilmez. Okunuş sözlüğündeki adlar doğru yazılır.",
        "Speech is transcribed on this computer; the audio is never sent anywhere. Names in the pronunciation dictionary are spelled correctly.",
        "Die Sprache wird auf diesem Computer transkribiert; der Ton wird nirgendwohin gesendet. Namen aus dem Aussprachewörterbuch werden richtig geschrieben.",
        "La parole est transcrite sur cet ordinateur ; le son n'est envoyé nulle part. Les noms du dictionnaire de prononciation sont bien écrits.",
        "La voz se transcribe en este ordenador; el audio no se envía a ningún sitio. Los nombres del diccionario de pronunciación se escriben bien."),
    arrayOf("Model indiriliyor (%d MB, bir kez)…", "Downloading the model (%d MB, once)…", "Modell wird geladen (%d MB, einmalig)…", "Téléchargement du modèle (%d Mo, une fois)…", "Descargando el modelo (%d MB, una vez)…"),
    arrayOf("Model hazırlanıyor…", "Preparing the model…", "Modell wird vorbereitet…", "Préparation du modèle…", "Preparando el modelo…"),
    arrayOf("Yazıya çevriliyor: %s (%d / %d)", "Transcribing: %s (%d / %d)", "Wird transkribiert: %s (%d / %d)", "Transcription : %s (%d / %d)", "Transcribiendo: %s (%d / %d)"),
    arrayOf("Altyazı oluşturulamadı", "Couldn't create subtitles", "Untertitel konnten nicht erstellt werden", "Impossible de créer les sous-titres", "No se pudieron crear los subtítulos"),
    arrayOf("%d altyazı satırı eklendi", "%d subtitle lines added", "%d Untertitelzeilen hinzugefügt", "%d lignes de sous-titres ajoutées", "%d líneas de subtítulos añadidas"),
    arrayOf("%d altyazı satırı Yazı izine eklendi. Satırları tıklayıp düzeltebilirsin.", "%d subtitle lines were added to the Text track. Click a line to fix it.", "%d Untertitelzeilen wurden zur Textspur hinzugefügt. Klicke auf eine Zeile, um sie zu korrigieren.", "%d lignes de sous-titres ajoutées à la piste Texte. Clique sur une ligne pour la corriger.", "Se añadieron %d líneas de subtítulos a la pista de Texto. Haz clic en una línea para corregirla."),
    arrayOf("SRT olarak kaydet…", "Save as SRT…", "Als SRT speichern…", "Enregistrer en SRT…", "Guardar como SRT…"),
    arrayOf("SRT kaydedilemedi", "Couldn't save the SRT", "SRT konnte nicht gespeichert werden", "Impossible d'enregistrer le SRT", "No se pudo guardar el SRT"),
    arrayOf("Yeniden oluştur", "Regenerate", "Neu erstellen", "Régénérer", "Regenerar"),
    arrayOf("Altyazı oluştur", "Create subtitles", "Untertitel erstellen", "Créer les sous-titres", "Crear subtítulos"),
    arrayOf("Konuşmadan altyazı oluştur", "Subtitles from speech", "Untertitel aus Sprache", "Sous-titres depuis la parole", "Subtítulos desde la voz"),
    arrayOf("Altyazıyı yeniden oluştur", "Regenerate subtitles", "Untertitel neu erstellen", "Régénérer les sous-titres", "Regenerar subtítulos"),
    arrayOf("1 altyazı satırı var", "1 subtitle line", "1 Untertitelzeile", "1 ligne de sous-titres", "1 línea de subtítulos"),
    arrayOf("%d altyazı satırı var", "%d subtitle lines", "%d Untertitelzeilen", "%d lignes de sous-titres", "%d líneas de subtítulos"))

// Keys of the speech window and their translations.
private val SPEECH = listOf(
    arrayOf("Ses ve Yazı", "Voice & Text", "Stimme & Text", "Voix & texte", "Voz y texto"),
    arrayOf("Ses ve Yazı…", "Voice & Text…", "Stimme & Text…", "Voix & texte…", "Voz y texto…"),
    arrayOf("Metinden sese", "Text to speech", "Text zu Sprache", "Texte en voix", "Texto a voz"),
    arrayOf("Sesten metne", "Speech to text", "Sprache zu Text", "Voix en texte", "Voz a texto"),
    arrayOf(
        "Türkçe yaz, sesi seç, dinle ve WAV olarak kaydet. Projene eklemek için animasyonda Seslendir'i, filmde Ses sekmesini kullan.",
        "Write in Turkish, pick a voice, listen and save as WAV. To add it to a project, use Voice in an animation or the Audio tab in a film.",
        "Auf Türkisch schreiben, Stimme wählen, anhören und als WAV speichern. Für ein Projekt: in der Animation „Vertonen“, im Film den Tab „Audio“ nutzen.",
        "Écris en turc, choisis une voix, écoute et enregistre en WAV. Pour l\u2019ajouter à un projet : Voix dans une animation, onglet Son dans un film.",
        "Escribe en turco, elige una voz, escucha y guarda como WAV. Para añadirlo a un proyecto: Voz en una animación o la pestaña Audio en una película."),
    arrayOf("Bu sürümde seslendirme modeli yok.", "This build has no text-to-speech model.", "Diese Version hat kein Sprachmodell.", "Cette version n\u2019a pas de modèle de synthèse vocale.", "Esta versión no tiene modelo de texto a voz."),
    arrayOf("WAV olarak kaydet…", "Save as WAV…", "Als WAV speichern…", "Enregistrer en WAV…", "Guardar como WAV…"),
    arrayOf("Kaydedildi: %s", "Saved: %s", "Gespeichert: %s", "Enregistré : %s", "Guardado: %s"),
    arrayOf(
        "Bir ses ya da video dosyasındaki Türkçe konuşmayı yazıya çevir; metni kopyala ya da TXT / SRT altyazı olarak kaydet. Ses bu bilgisayarda işlenir, hiçbir yere gönderilmez.",
        "Turn Turkish speech in an audio or video file into text; copy it or save it as TXT / SRT subtitles. The audio is processed on this computer and never sent anywhere.",
        "Türkische Sprache in einer Audio- oder Videodatei in Text umwandeln; kopieren oder als TXT / SRT-Untertitel speichern. Der Ton wird auf diesem Computer verarbeitet und nirgendwohin gesendet.",
        "Transforme la parole turque d\u2019un fichier audio ou vidéo en texte ; copie-le ou enregistre-le en TXT / sous-titres SRT. Le son est traité sur cet ordinateur et n\u2019est envoyé nulle part.",
        "Convierte la voz en turco de un archivo de audio o vídeo en texto; cópialo o guárdalo como TXT / subtítulos SRT. El audio se procesa en este ordenador y no se envía a ningún sitio."),
    arrayOf("Ses ya da video dosyası seç…", "Choose an audio or video file…", "Audio- oder Videodatei wählen…", "Choisir un fichier audio ou vidéo…", "Elegir un archivo de audio o vídeo…"),
    arrayOf("Başka dosya seç…", "Choose another file…", "Andere Datei wählen…", "Choisir un autre fichier…", "Elegir otro archivo…"),
    arrayOf("Yazıya çevir", "Transcribe", "Transkribieren", "Transcrire", "Transcribir"),
    arrayOf("Yazıya çevrilemedi", "Couldn't transcribe", "Transkription fehlgeschlagen", "Transcription impossible", "No se pudo transcribir"),
    arrayOf("Metin · %d kelime", "Text · %d words", "Text · %d Wörter", "Texte · %d mots", "Texto · %d palabras"),
    arrayOf("Konuşma bulunamadı.", "No speech found.", "Keine Sprache gefunden.", "Aucune parole trouvée.", "No se encontró voz."),
    arrayOf("Metin kopyalandı", "Text copied", "Text kopiert", "Texte copié", "Texto copiado"),
    arrayOf("Metin olarak kaydet…", "Save as text…", "Als Text speichern…", "Enregistrer en texte…", "Guardar como texto…"),
    arrayOf("indirildi", "downloaded", "geladen", "téléchargé", "descargado"),
    arrayOf(
        "Bu dosyanın sesi okunamadı (MP4/MOV ve M4A (AAC), MP3, WAV desteklenir).",
        "Couldn't read the audio in this file (MP4/MOV and M4A (AAC), MP3, WAV are supported).",
        "Der Ton dieser Datei konnte nicht gelesen werden (unterstützt: MP4/MOV und M4A (AAC), MP3, WAV).",
        "Impossible de lire le son de ce fichier (formats pris en charge : MP4/MOV et M4A (AAC), MP3, WAV).",
        "No se pudo leer el audio de este archivo (se admiten MP4/MOV y M4A (AAC), MP3, WAV)."),
    arrayOf(
        "Kayıt çok uzun: yalnız ilk %d dakika yazıya çevrildi.",
        "The recording is very long: only the first %d minutes were transcribed.",
        "Die Aufnahme ist sehr lang: nur die ersten %d Minuten wurden transkribiert.",
        "L\u2019enregistrement est très long : seules les %d premières minutes ont été transcrites.",
        "La grabación es muy larga: solo se transcribieron los primeros %d minutos."))

/**
 * Column 1 is English. associate turns each row into a Turkish-to-English pair in list order. If
 * the same Turkish key appeared twice, the later row would silently overwrite the earlier one, so
 * keys must stay unique across all four lists. Near-identical keys are distinct: "Ses ve Yazı"
 * maps to "Voice & Text" and "Ses ve Yazı…" maps to "Voice & Text…", so the trailing ellipsis must
 * match exactly at lookup. A row with fewer than two entries would throw an index error when this
 * file's top-level properties are initialized.
 */
val TtsEn: Map<String, String> = (ttsStrings + pronunciationStrings + STT + SPEECH).associate { it[0] to it[1] }
/**
 * Column 2 is German. The translation is used in place of the Turkish key as a format string, so
 * it must keep the same placeholders in the same order. For example, "Yazıya çevriliyor: %s (%d /
 * %d)" maps to "Wird transkribiert: %s (%d / %d)": a file name and then two counts. Reordering or
 * dropping a placeholder would misplace or mismatch the arguments the caller passes for the
 * Turkish text.
 */
val TtsDe: Map<String, String> = (ttsStrings + pronunciationStrings + STT + SPEECH).associate { it[0] to it[2] }
/**
 * Column 3 is French. It follows French spacing before ":", "?" and ";" and uses « » around the %s
 * word, but the placeholder set still matches the Turkish key. "%d MB" becomes "%d Mo" here; only
 * the unit text changes, and the single %d argument stays the same.
 */
val TtsFr: Map<String, String> = (ttsStrings + pronunciationStrings + STT + SPEECH).associate { it[0] to it[3] }
/**
 * Column 4 is Spanish. Each list is concatenated again for every map, so adding a row to any of
 * the four lists adds it to all four languages at once. A row is only complete when all five
 * columns are filled in. Singular and plural wordings are separate Turkish keys, such as "1
 * altyazı satırı var" and "%d altyazı satırı var". The choice between them is therefore made
 * before lookup, and the singular rows take no argument.
 */
val TtsEs: Map<String, String> = (ttsStrings + pronunciationStrings + STT + SPEECH).associate { it[0] to it[4] }
