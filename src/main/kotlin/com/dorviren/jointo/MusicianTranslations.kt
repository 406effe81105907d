/*
 * Translates the musician screen's fixed Turkish sentences into four other languages by looking
 * them up in a read-only in-memory table. Each Turkish sentence is a key whose value is an array
 * of translations. The private column map turns a language into an index into that array. The get
 * function combines the two lookups: first the language's column, then the sentence's row. It
 * returns null instead of a fallback string when either lookup fails. Keys with format
 * placeholders such as %d, %s, %.0f or %.1f have translations with the same placeholders in the
 * same order, so the translated text can be formatted with the arguments meant for the Turkish
 * text.
 */
package com.dorviren.jointo

/**
 * Translations of the musician screen's Turkish UI strings into English, German,
 * French and Spanish.
 */
object MusicianStrings {
    /**
     * Maps each supported language to its index in every row of the table, so this order must
     * match the column order of all the arrays below. For example, Lang.FR gives index 2, and the
     * row for "Akort" then yields "Accordeur". Any Lang value not listed here has no column, so
     * get returns null for it. To add a language, give it a new index here and add a matching
     * element to every row. A row left one element short does not throw; get returns null for that
     * language instead.
     */
    private val col = mapOf(Lang.EN to 0, Lang.DE to 1, Lang.FR to 2, Lang.ES to 3)

    // One row per Turkish sentence; columns are EN, DE, FR, ES.
    val table: Map<String, Array<String>> = mapOf(
        "%d giriş, %d MIDI aygıtı bulundu" to arrayOf(
            "Found %d inputs, %d MIDI devices",
            "%d Eingänge, %d MIDI-Geräte gefunden",
            "%d entrées, %d appareils MIDI trouvés",
            "%d entradas, %d dispositivos MIDI encontrados",
        ),
        "%d kanal kaydedilecek" to arrayOf("%d channels will be recorded", "%d Kanäle werden aufgenommen", "%d canaux seront enregistrés", "Se grabarán %d canales"),
        "%s kaydedildi" to arrayOf("%s saved", "%s gespeichert", "%s enregistrée", "%s guardada"),
        "%s silindi" to arrayOf("%s deleted", "%s gelöscht", "%s supprimée", "%s eliminada"),
        "%s: %d yıldız" to arrayOf("%s: %d stars", "%s: %d Sterne", "%s : %d étoiles", "%s: %d estrellas"),
        "1 ölçü" to arrayOf("1 bar", "1 Takt", "1 mesure", "1 compás"),
        "2 ölçü" to arrayOf("2 bars", "2 Takte", "2 mesures", "2 compases"),
        "A4 = %.0f Hz" to arrayOf("A4 = %.0f Hz", "A4 = %.0f Hz", "La4 = %.0f Hz", "La4 = %.0f Hz"),
        "Akort" to arrayOf("Tuner", "Stimmgerät", "Accordeur", "Afinador"),
        "Ayarlanıyor…" to arrayOf("Applying…", "Wird übernommen…", "Application…", "Aplicando…"),
        "Aygıtlar aranıyor…" to arrayOf("Looking for devices…", "Geräte werden gesucht…", "Recherche des appareils…", "Buscando dispositivos…"),
        "Aygıtları yenile" to arrayOf("Refresh devices", "Geräte aktualisieren", "Actualiser les appareils", "Actualizar dispositivos"),
        "Açık" to arrayOf("On", "An", "Activé", "Activado"),
        "Bağlı değil" to arrayOf("Not connected", "Nicht verbunden", "Non connecté", "No conectado"),
        "Bir nota çal" to arrayOf("Play a note", "Spiel einen Ton", "Joue une note", "Toca una nota"),
        "Dinleme durdu" to arrayOf("Monitoring stopped", "Abhören beendet", "Écoute arrêtée", "Escucha detenida"),
        "Dinlemeyi durdur" to arrayOf("Stop monitoring", "Abhören beenden", "Arrêter l’écoute", "Detener escucha"),
        "Dinleniyor" to arrayOf("Monitoring", "Abhören", "Écoute", "Escuchando"),
        "Durdurmak için tıkla" to arrayOf("Click to stop", "Zum Stoppen klicken", "Clique pour arrêter", "Haz clic para detener"),
        "Durduruluyor…" to arrayOf("Stopping…", "Wird gestoppt…", "Arrêt…", "Deteniendo…"),
        "Döngü bulunamadı; elle ayarla" to arrayOf(
            "No loopback found; set it manually",
            "Keine Schleife gefunden; manuell einstellen",
            "Aucune boucle trouvée ; règle-la à la main",
            "No se encontró bucle; ajústalo a mano",
        ),
        "Elle ayar (ms)" to arrayOf("Manual offset (ms)", "Manueller Versatz (ms)", "Décalage manuel (ms)", "Ajuste manual (ms)"),
        "En iyi take: %s" to arrayOf("Best take: %s", "Bester Take: %s", "Meilleure prise : %s", "Mejor toma: %s"),
        "En iyi" to arrayOf("Best", "Beste", "Meilleure", "Mejor"),
        "En iyisini öner" to arrayOf("Suggest the best", "Besten vorschlagen", "Proposer la meilleure", "Sugerir la mejor"),
        "Gecikme %.1f ms" to arrayOf("Latency %.1f ms", "Latenz %.1f ms", "Latence %.1f ms", "Latencia %.1f ms"),
        "Gecikme telafisi" to arrayOf("Latency compensation", "Latenzausgleich", "Compensation de latence", "Compensación de latencia"),
        "Gecikme ölçülüyor…" to arrayOf("Measuring latency…", "Latenz wird gemessen…", "Mesure de la latence…", "Midiendo la latencia…"),
        "Giriş açılıyor…" to arrayOf("Opening input…", "Eingang wird geöffnet…", "Ouverture de l’entrée…", "Abriendo entrada…"),
        "Giriş değiştiriliyor…" to arrayOf("Switching input…", "Eingang wird gewechselt…", "Changement d’entrée…", "Cambiando entrada…"),
        "Giriş dinleniyor" to arrayOf("Monitoring input", "Eingang wird abgehört", "Entrée en écoute", "Escuchando la entrada"),
        "Giriş seviyesi" to arrayOf("Input level", "Eingangspegel", "Niveau d’entrée", "Nivel de entrada"),
        "Giriş seçildi" to arrayOf("Input selected", "Eingang gewählt", "Entrée choisie", "Entrada seleccionada"),
        "Giriş ölçüsü" to arrayOf("In bar", "Start-Takt", "Mesure d’entrée", "Compás de entrada"),
        "Giriş" to arrayOf("Input", "Eingang", "Entrée", "Entrada"),
        "Girişi dinle" to arrayOf("Monitor input", "Eingang abhören", "Écouter l’entrée", "Escuchar entrada"),
        "Hazır" to arrayOf("Ready", "Bereit", "Prêt", "Listo"),
        "Henüz take yok. Kaydet ile başla; aynı yere kaydettikçe take'ler burada birikir." to arrayOf(
            "No takes yet. Start recording; every pass over the same spot adds a take here.",
            "Noch keine Takes. Starte die Aufnahme; jeder Durchgang an derselben Stelle landet hier.",
            "Pas encore de prise. Lance l’enregistrement ; chaque passage au même endroit ajoute une prise ici.",
            "Aún no hay tomas. Empieza a grabar; cada pasada en el mismo lugar añade una toma aquí.",
        ),
        "Kanallar ayarlanıyor…" to arrayOf("Setting channels…", "Kanäle werden eingestellt…", "Réglage des canaux…", "Ajustando canales…"),
        "Kaydedilecek kanallar" to arrayOf("Channels to record", "Aufzunehmende Kanäle", "Canaux à enregistrer", "Canales a grabar"),
        "Kaydetmek için tıkla" to arrayOf("Click to record", "Zum Aufnehmen klicken", "Clique pour enregistrer", "Haz clic para grabar"),
        "Kayıt başlıyor…" to arrayOf("Starting recording…", "Aufnahme startet…", "Démarrage de l’enregistrement…", "Iniciando grabación…"),
        "Kayıt bitiriliyor…" to arrayOf("Finishing recording…", "Aufnahme wird beendet…", "Fin de l’enregistrement…", "Terminando grabación…"),
        "Kayıt boş" to arrayOf("Nothing was recorded", "Nichts aufgenommen", "Rien n’a été enregistré", "No se grabó nada"),
        "Kayıt" to arrayOf("Record", "Aufnahme", "Enregistrement", "Grabación"),
        "Kayıtta %d MIDI olayı" to arrayOf("%d MIDI events in this take", "%d MIDI-Ereignisse in diesem Take", "%d événements MIDI dans cette prise", "%d eventos MIDI en esta toma"),
        "Kayıtta metronom açık" to arrayOf("Click on while recording", "Klick bei Aufnahme an", "Clic actif pendant l’enregistrement", "Clic activo al grabar"),
        "Kayıtta metronom kapalı" to arrayOf("Click off while recording", "Klick bei Aufnahme aus", "Clic coupé pendant l’enregistrement", "Clic desactivado al grabar"),
        "Kayıtta tık" to arrayOf("Click while recording", "Klick bei Aufnahme", "Clic à l’enregistrement", "Clic al grabar"),
        "Kayıtta" to arrayOf("Recording", "Aufnahme läuft", "Enregistrement", "Grabando"),
        "Kırpılma!" to arrayOf("Clipping!", "Übersteuert!", "Saturation !", "¡Saturación!"),
        "La (A4) referansı" to arrayOf("A4 reference", "Kammerton A4", "Référence La4", "Referencia La4"),
        "MIDI aygıtı bağlanıyor…" to arrayOf("Connecting MIDI device…", "MIDI-Gerät wird verbunden…", "Connexion de l’appareil MIDI…", "Conectando dispositivo MIDI…"),
        "MIDI bağlantısı kesildi" to arrayOf("MIDI disconnected", "MIDI getrennt", "MIDI déconnecté", "MIDI desconectado"),
        "MIDI klavye bağlandı" to arrayOf("MIDI keyboard connected", "MIDI-Keyboard verbunden", "Clavier MIDI connecté", "Teclado MIDI conectado"),
        "MIDI klavye" to arrayOf("MIDI keyboard", "MIDI-Keyboard", "Clavier MIDI", "Teclado MIDI"),
        "Metronom" to arrayOf("Metronome", "Metronom", "Métronome", "Metrónomo"),
        "Müzisyen" to arrayOf("Musician", "Musiker", "Musicien", "Músico"),
        "Olmadı: %s" to arrayOf("Didn’t work: %s", "Hat nicht geklappt: %s", "Échec : %s", "No funcionó: %s"),
        "Otomatik ölç" to arrayOf("Measure automatically", "Automatisch messen", "Mesurer automatiquement", "Medir automáticamente"),
        "Puanlanıyor…" to arrayOf("Rating…", "Wird bewertet…", "Notation…", "Puntuando…"),
        "Punch kapalı" to arrayOf("Punch off", "Punch aus", "Punch désactivé", "Punch desactivado"),
        "Punch: %d–%d. ölçü" to arrayOf("Punch: bars %d–%d", "Punch: Takt %d–%d", "Punch : mesures %d–%d", "Punch: compases %d–%d"),
        "Ses kartı / mikrofon" to arrayOf("Audio interface / microphone", "Audio-Interface / Mikrofon", "Interface audio / micro", "Interfaz de audio / micrófono"),
        "Seç" to arrayOf("Pick", "Wählen", "Choisir", "Elegir"),
        "Seçiliyor…" to arrayOf("Selecting…", "Wird gewählt…", "Sélection…", "Seleccionando…"),
        "Sil" to arrayOf("Delete", "Löschen", "Supprimer", "Eliminar"),
        "Siliniyor…" to arrayOf("Deleting…", "Wird gelöscht…", "Suppression…", "Eliminando…"),
        "Sistem varsayılanı" to arrayOf("System default", "Systemstandard", "Par défaut du système", "Predeterminado del sistema"),
        "Take yok" to arrayOf("No takes", "Keine Takes", "Aucune prise", "No hay tomas"),
        "Take'ler karşılaştırılıyor…" to arrayOf("Comparing takes…", "Takes werden verglichen…", "Comparaison des prises…", "Comparando tomas…"),
        "Take'ler" to arrayOf("Takes", "Takes", "Prises", "Tomas"),
        "Tempo %.0f BPM" to arrayOf("Tempo %.0f BPM", "Tempo %.0f BPM", "Tempo %.0f BPM", "Tempo %.0f BPM"),
        "Tempo ayarlanıyor…" to arrayOf("Setting tempo…", "Tempo wird eingestellt…", "Réglage du tempo…", "Ajustando tempo…"),
        "Toplam gecikme telafisi %.1f ms" to arrayOf(
            "Total latency compensation %.1f ms",
            "Gesamter Latenzausgleich %.1f ms",
            "Compensation totale %.1f ms",
            "Compensación total %.1f ms",
        ),
        "Vurgu kapalı" to arrayOf("Accent off", "Betonung aus", "Accent désactivé", "Acento desactivado"),
        "Vurgu" to arrayOf("Accent", "Betonung", "Accent", "Acento"),
        "Yok" to arrayOf("None", "Keine", "Aucun", "Ninguno"),
        "Çıkış ölçüsü" to arrayOf("Out bar", "End-Takt", "Mesure de sortie", "Compás de salida"),
        "Çıkışı girişe bağla (kablo ya da hoparlörü mikrofona yaklaştır), sonra ölç." to arrayOf(
            "Connect output to input (a cable, or hold the speaker near the mic), then measure.",
            "Ausgang mit Eingang verbinden (Kabel oder Lautsprecher ans Mikro), dann messen.",
            "Relie la sortie à l’entrée (câble ou haut-parleur près du micro), puis mesure.",
            "Conecta la salida a la entrada (cable o altavoz cerca del micro) y mide.",
        ),
        "Ölçü %d/%d" to arrayOf("Time signature %d/%d", "Taktart %d/%d", "Mesure %d/%d", "Compás %d/%d"),
        "Ölçü ayarlanıyor…" to arrayOf("Setting time signature…", "Taktart wird eingestellt…", "Réglage de la mesure…", "Ajustando compás…"),
        "Ölçü" to arrayOf("Time signature", "Taktart", "Mesure", "Compás"),
        "Ön sayım kapalı" to arrayOf("Count-in off", "Einzähler aus", "Décompte désactivé", "Cuenta previa desactivada"),
        "Ön sayım" to arrayOf("Count-in", "Einzähler", "Décompte", "Cuenta previa"),
        "Ön sayım: %d ölçü" to arrayOf("Count-in: %d bars", "Einzähler: %d Takte", "Décompte : %d mesures", "Cuenta previa: %d compases"),
        "Örnekleme hızı %d Hz" to arrayOf("Sample rate %d Hz", "Abtastrate %d Hz", "Fréquence d’échantillonnage %d Hz", "Frecuencia de muestreo %d Hz"),
        "Örnekleme hızı ayarlanıyor…" to arrayOf("Setting sample rate…", "Abtastrate wird eingestellt…", "Réglage de la fréquence…", "Ajustando frecuencia…"),
        "Örnekleme hızı" to arrayOf("Sample rate", "Abtastrate", "Fréquence d’échantillonnage", "Frecuencia de muestreo"),
        "Mikrofon izni yok: Sistem Ayarları › Gizlilik ve Güvenlik › Mikrofon › Jointo" to arrayOf(
            "No microphone permission: System Settings › Privacy & Security › Microphone › Jointo",
            "Keine Mikrofonberechtigung: Systemeinstellungen › Datenschutz & Sicherheit › Mikrofon › Jointo",
            "Pas d’autorisation du micro : Réglages Système › Confidentialité et sécurité › Microphone › Jointo",
            "Sin permiso de micrófono: Ajustes del Sistema › Privacidad y seguridad › Micrófono › Jointo",
        ),
        "Mikrofon izni yok: Ayarlar › Gizlilik › Mikrofon" to arrayOf(
            "No microphone permission: Settings › Privacy › Microphone",
            "Keine Mikrofonberechtigung: Einstellungen › Datenschutz › Mikrofon",
            "Pas d’autorisation du micro : Paramètres › Confidentialité › Microphone",
            "Sin permiso de micrófono: Configuración › Privacidad › Micrófono",
        ),
        "Girişten hiç ses gelmiyor (tam sessizlik). İzni verip girişi yeniden aç." to arrayOf(
            "No signal at all from the input (pure silence). Grant access, then reopen the input.",
            "Vom Eingang kommt gar nichts (völlige Stille). Zugriff erlauben und Eingang neu öffnen.",
            "Aucun signal en entrée (silence total). Autorise l’accès puis rouvre l’entrée.",
            "No llega nada de la entrada (silencio total). Concede el permiso y vuelve a abrir la entrada.",
        ),
        "Yeni aygıt görünmüyorsa Jointo'yu yeniden başlat." to arrayOf(
            "If a new device doesn’t show up, restart Jointo.",
            "Wenn ein neues Gerät nicht erscheint, Jointo neu starten.",
            "Si un nouvel appareil n’apparaît pas, redémarre Jointo.",
            "Si un dispositivo nuevo no aparece, reinicia Jointo.",
        ),
        "İlk vuruş vurgulu" to arrayOf("First beat accented", "Erster Schlag betont", "Premier temps accentué", "Primer tiempo acentuado"),
    )

    // Null when the language has no column or the sentence has no row.
    fun get(lang: Lang, s: String): String? {
        // Resolves the column first, so an unsupported language returns null before the table is
        // read. A language missing from the column map is therefore indistinguishable from a
        // sentence with no row.
        val i = col[lang] ?: return null
        // The key must match exactly, character for character. That includes the dotless ı, the
        // single "…" ellipsis character and the ASCII apostrophe used in the keys. For example,
        // get(Lang.DE, "Hazır") resolves index 1 and returns "Bereit", while "Hazir" spelled with
        // a plain i finds no row and returns null. getOrNull returns null rather than throwing
        // when a row's array is shorter than the index. There is no fallback to the Turkish text
        // or to another language, so handling the null is left to the caller.
        return table[s]?.getOrNull(i)
    }
}
