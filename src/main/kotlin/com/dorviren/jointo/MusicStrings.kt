package com.dorviren.jointo

/** Ses Stüdyosu metinleri: Türkçe anahtar → İngilizce, Almanca, Fransızca, İspanyolca.
 *  MusicStringsPro tablosuna eklenir; aynı anahtarda bu tablodaki çeviri geçerlidir. */
object MusicStrings {
    /**
     * The Map plus operator copies the left map and then writes the right map's entries into the
     * copy, so any key found in both tables keeps this table's array. Both maps keep their
     * insertion order. Each format placeholder in a key (%s, %d, %.0f) appears with the same count
     * and order in all four translations, for example "Ölçü %s · %s ölçü · tekrar %s ölçü" has
     * three %s and so does each translation; a new entry must keep this match so that the same
     * arguments fill any language.
     */
    val table: Map<String, Array<String>> = MusicStringsPro.table + mapOf(
        // Uzak kaynak / pad akışı
        "47830\u201347839 aras\u0131nda bo\u015f port bulunamad\u0131" to arrayOf(
            "No free port between 47830 and 47839",
            "Kein freier Port zwischen 47830 und 47839",
            "Aucun port libre entre 47830 et 47839",
            "No hay ningún puerto libre entre 47830 y 47839"),
        "Telefondan yeni kay\u0131t" to arrayOf(
            "New recording from your phone",
            "Neue Aufnahme vom Handy",
            "Nouvel enregistrement du téléphone",
            "Nueva grabación del teléfono"),
        "Telefon" to arrayOf("Phone", "Handy", "Téléphone", "Teléfono"),
        "Canl\u0131 kay\u0131t" to arrayOf(
            "Live recording", "Live-Aufnahme", "Enregistrement live", "Grabación en directo"),
        "Pad" to arrayOf("Pad", "Pad", "Pad", "Pad"),
        // Gezgin indirme
        "Bulut listesi al\u0131namad\u0131" to arrayOf(
            "Could not load the cloud list",
            "Cloud-Liste konnte nicht geladen werden",
            "Impossible de charger la liste du cloud",
            "No se pudo cargar la lista de la nube"),
        "\u0130ndirme ba\u011flant\u0131s\u0131n\u0131n s\u00fcresi dolmu\u015f. Listeyi yenile." to arrayOf(
            "The download link has expired. Refresh the list.",
            "Der Download-Link ist abgelaufen. Liste aktualisieren.",
            "Le lien de téléchargement a expiré. Actualise la liste.",
            "El enlace de descarga ha caducado. Actualiza la lista."),
        "\u0130ndirilen dosya bozuk" to arrayOf(
            "The downloaded file is damaged",
            "Die heruntergeladene Datei ist beschädigt",
            "Le fichier téléchargé est endommagé",
            "El archivo descargado está dañado"),
        // Proje
        "Gece ritmi" to arrayOf("Night groove", "Nacht-Groove", "Groove de nuit", "Ritmo nocturno"),
        "Müzik" to arrayOf("Music", "Musik", "Musique", "Música"),
        "Müzik…" to arrayOf("Music…", "Musik…", "Musique…", "Música…"),
        "Tempo" to arrayOf("Tempo", "Tempo", "Tempo", "Tempo"),
        "Kaydedildi" to arrayOf("Saved", "Gespeichert", "Enregistré", "Guardado"),
        "Döngü bölgesi" to arrayOf("Cycle region", "Cycle-Bereich", "Zone de boucle", "Región de ciclo"),
        "Metronom" to arrayOf("Metronome", "Metronom", "Métronome", "Metrónomo"),
        "Kayıt: padleri çal (klavye ya da telefon)" to arrayOf(
            "Recording: play the pads (keyboard or phone)",
            "Aufnahme: Pads spielen (Tastatur oder Handy)",
            "Enregistrement : joue les pads (clavier ou téléphone)",
            "Grabando: toca los pads (teclado o teléfono)"),
        "Yeniden adlandır" to arrayOf("Rename", "Umbenennen", "Renommer", "Cambiar nombre"),
        "Adsız müzik" to arrayOf(
            "Untitled music", "Unbenannte Musik", "Musique sans titre", "Música sin título"),
        "Kaydediliyor\u2026" to arrayOf(
            "Saving\u2026", "Wird gespeichert\u2026", "Enregistrement\u2026", "Guardando\u2026"),
        // Genel
        "%s cihaz\u0131ndan" to arrayOf(
            "from %s", "von %s", "depuis %s", "desde %s"),
        "Geri al" to arrayOf("Undo", "Rückgängig", "Annuler", "Deshacer"),
        "Yinele" to arrayOf("Redo", "Wiederholen", "Rétablir", "Rehacer"),
        "Telefondan" to arrayOf("From phone", "Vom Handy", "Du téléphone", "Del teléfono"),
        // Üst çubuk
        "Filme / animasyona ekle" to arrayOf(
            "Add to film / animation",
            "Zu Film / Animation hinzufügen",
            "Ajouter au film / à l\u2019animation",
            "Añadir a película / animación"),
        "Dışa aktar" to arrayOf("Export", "Exportieren", "Exporter", "Exportar"),
        "Telefon bekleniyor\u2026" to arrayOf(
            "Waiting for phone\u2026", "Warte auf Handy\u2026", "En attente du téléphone\u2026", "Esperando al teléfono\u2026"),
        "Telefonu bağla" to arrayOf(
            "Connect phone", "Handy verbinden", "Connecter le téléphone", "Conectar teléfono"),
        // Transport
        "Başa dön" to arrayOf("Back to start", "Zum Anfang", "Retour au début", "Volver al inicio"),
        "Oynat" to arrayOf("Play", "Abspielen", "Lire", "Reproducir"),
        "ÖLÇÜ · VURUŞ" to arrayOf(
            "BAR · BEAT", "TAKT · SCHLAG", "MESURE · TEMPS", "COMPÁS · TIEMPO"),
        "SÜRE" to arrayOf("TIME", "ZEIT", "TEMPS", "TIEMPO"),
        "Ölçü" to arrayOf("Bar", "Takt", "Mesure", "Compás"),
        "Vuruş" to arrayOf("Beat", "Schlag", "Temps", "Tiempo"),
        // Izgara
        "1/8" to arrayOf("1/8", "1/8", "1/8", "1/8"),
        "1/16" to arrayOf("1/16", "1/16", "1/16", "1/16"),
        "Serbest" to arrayOf("Off", "Frei", "Libre", "Libre"),
        "Izgara" to arrayOf("Grid", "Raster", "Grille", "Cuadrícula"),
        // Pad denetimleri
        "Pad gecikmesi %.0f ms" to arrayOf(
            "Pad latency %.0f ms", "Pad-Latenz %.0f ms", "Latence des pads %.0f ms", "Latencia de pads %.0f ms"),
        "Ses çıkışı yok" to arrayOf(
            "No audio output", "Kein Audioausgang", "Aucune sortie audio", "Sin salida de audio"),
        // Zaman cetveli
        "Uzaklaştır" to arrayOf("Zoom out", "Verkleinern", "Zoom arrière", "Alejar"),
        "Yakınlaştır" to arrayOf("Zoom in", "Vergrößern", "Zoom avant", "Acercar"),
        // Kanallar
        "%d kanal" to arrayOf("%d tracks", "%d Spuren", "%d pistes", "%d pistas"),
        "Kanal ekle" to arrayOf("Add track", "Spur hinzufügen", "Ajouter une piste", "Añadir pista"),
        "Kanal" to arrayOf("Track", "Spur", "Piste", "Pista"),
        "Döngü ekle\u2026" to arrayOf(
            "Add loop\u2026", "Loop hinzufügen\u2026", "Ajouter une boucle\u2026", "Añadir bucle\u2026"),
        "Ses dosyas\u0131 se\u00e7" to arrayOf(
            "Choose an audio file", "Audiodatei wählen", "Choisir un fichier audio", "Elegir un archivo de audio"),
        "Kay\u0131t ekle\u2026" to arrayOf(
            "Add take\u2026", "Take hinzufügen\u2026", "Ajouter une prise\u2026", "Añadir toma\u2026"),
        "Efektler" to arrayOf("Effects", "Effekte", "Effets", "Efectos"),
        "Kanal\u0131 sil" to arrayOf(
            "Delete track", "Spur löschen", "Supprimer la piste", "Eliminar pista"),
        "Sessiz" to arrayOf("Mute", "Stumm", "Muet", "Silencio"),
        "Tek" to arrayOf("Solo", "Solo", "Solo", "Solo"),
        "Ses düzeyi" to arrayOf("Volume", "Lautstärke", "Volume", "Volumen"),
        // Klip araçları
        "Taşı" to arrayOf("Move", "Verschieben", "Déplacer", "Mover"),
        "Uzat" to arrayOf("Extend", "Verlängern", "Prolonger", "Alargar"),
        "Kırp" to arrayOf("Trim", "Trimmen", "Rogner", "Recortar"),
        // Boş durum
        "Boş bir sahne" to arrayOf(
            "An empty stage", "Eine leere Bühne", "Une scène vide", "Un escenario vacío"),
        "Telefonundaki ritimleri al, bir döngü dosyası ekle ya da padleri çalıp kaydet." to arrayOf(
            "Bring in the beats from your phone, add a loop file or play and record the pads.",
            "Hol die Beats vom Handy, füge eine Loop-Datei hinzu oder spiel und nimm die Pads auf.",
            "Récupère les rythmes de ton téléphone, ajoute un fichier de boucle ou joue et enregistre les pads.",
            "Trae los ritmos del teléfono, añade un archivo de bucle o toca y graba los pads."),
        // Klip rozetleri / menüleri
        "Döngü" to arrayOf("Loop", "Loop", "Boucle", "Bucle"),
        "Kayıt" to arrayOf("Take", "Take", "Prise", "Toma"),
        // Paneller
        "Padler" to arrayOf("Pads", "Pads", "Pads", "Pads"),
        "Karıştırıcı" to arrayOf("Mixer", "Mixer", "Mixeur", "Mezclador"),
        "Klip" to arrayOf("Clip", "Clip", "Clip", "Clip"),
        "Boşluk: oynat · A–K / Q–I: padler · ⌘T: böl · ⌘D: çoğalt · L: döngü · M: metronom" to arrayOf(
            "Space: play · A–K / Q–I: pads · ⌘T: split · ⌘D: duplicate · L: cycle · M: metronome",
            "Leertaste: Abspielen · A–K / Q–I: Pads · ⌘T: Teilen · ⌘D: Duplizieren · L: Cycle · M: Metronom",
            "Espace : lecture · A–K / Q–I : pads · ⌘T : scinder · ⌘D : dupliquer · L : boucle · M : métronome",
            "Espacio: reproducir · A–K / Q–I: pads · ⌘T: dividir · ⌘D: duplicar · L: ciclo · M: metrónomo"),
        // Pad sayfası
        "Pad %d" to arrayOf("Pad %d", "Pad %d", "Pad %d", "Pad %d"),
        "Pad adı" to arrayOf("Pad name", "Pad-Name", "Nom du pad", "Nombre del pad"),
        "Ses seç…" to arrayOf(
            "Choose sound…", "Sound wählen…", "Choisir un son…", "Elegir sonido…"),
        "Değiştir…" to arrayOf("Replace…", "Ersetzen…", "Remplacer…", "Reemplazar…"),
        "Pad sesi" to arrayOf("Pad sound", "Pad-Sound", "Son du pad", "Sonido del pad"),
        "Ses dosyası okunamadı" to arrayOf(
            "The audio file could not be read",
            "Die Audiodatei konnte nicht gelesen werden",
            "Impossible de lire le fichier audio",
            "No se pudo leer el archivo de audio"),
        "Padi boşalt" to arrayOf(
            "Clear pad", "Pad leeren", "Vider le pad", "Vaciar pad"),
        "Kanala ekle" to arrayOf(
            "Add to track", "Zur Spur hinzufügen", "Ajouter à la piste", "Añadir a la pista"),
        // Pad ayarları
        "Ses ekle" to arrayOf(
            "Add audio", "Audio hinzufügen", "Ajouter de l\u2019audio", "Añadir audio"),
        "Kip" to arrayOf("Mode", "Modus", "Mode", "Modo"),
        "Tek vuruş" to arrayOf("One-shot", "One-Shot", "One-shot", "One-shot"),
        "Basılıyken" to arrayOf("Gate", "Gate", "Gate", "Gate"),
        "Pad kipi" to arrayOf(
            "Pad mode", "Pad-Modus", "Mode du pad", "Modo del pad"),
        "Ses" to arrayOf("Volume", "Lautstärke", "Volume", "Volumen"),
        "yt" to arrayOf("st", "HT", "dt", "st"),
        "Perde" to arrayOf("Pitch", "Tonhöhe", "Hauteur", "Tono"),
        "Başlangıç" to arrayOf("Start", "Anfang", "Début", "Inicio"),
        "Bitiş" to arrayOf("End", "Ende", "Fin", "Fin"),
        "Susturma grubu" to arrayOf(
            "Choke group", "Choke-Gruppe", "Groupe d\u2019étouffement", "Grupo de corte"),
        "Yok" to arrayOf("None", "Keine", "Aucun", "Ninguno"),
        "Ana çıkış" to arrayOf("Master", "Master", "Master", "Máster"),
        "Pan" to arrayOf("Pan", "Pan", "Pan", "Panorama"),
        "Süzgeç" to arrayOf("Filter", "Filter", "Filtre", "Filtro"),
        "Alçak geçiren" to arrayOf(
            "Low-pass", "Tiefpass", "Passe-bas", "Paso bajo"),
        "Açık" to arrayOf("On", "Ein", "Activé", "Activado"),
        "Yüksek geçiren" to arrayOf(
            "High-pass", "Hochpass", "Passe-haut", "Paso alto"),
        "Kapalı" to arrayOf("Off", "Aus", "Désactivé", "Desactivado"),
        "Sıkıştırıcı" to arrayOf(
            "Compressor", "Kompressor", "Compresseur", "Compresor"),
        "Miktar" to arrayOf("Amount", "Stärke", "Quantité", "Cantidad"),
        // Kanal efektleri
        "Gecikme" to arrayOf("Delay", "Delay", "Délai", "Retardo"),
        "Karışım" to arrayOf("Mix", "Mix", "Mix", "Mezcla"),
        "Geri besleme" to arrayOf("Feedback", "Feedback", "Réinjection", "Realimentación"),
        "Süre" to arrayOf("Time", "Zeit", "Durée", "Tiempo"),
        "Yankı" to arrayOf("Reverb", "Hall", "Réverb", "Reverberación"),
        "Sınırlayıcı" to arrayOf("Limiter", "Limiter", "Limiteur", "Limitador"),
        "Tepe \u22120,3 dB" to arrayOf(
            "Ceiling \u22120.3 dB", "Ceiling \u22120,3 dB", "Plafond \u22120,3 dB", "Techo \u22120,3 dB"),
        // Klip
        "Bir klip seç" to arrayOf(
            "Select a clip", "Wähle einen Clip", "Sélectionne un clip", "Selecciona un clip"),
        "Klibi sürükle: taşı · sağ kenar: uzat · sol kenar: kırp" to arrayOf(
            "Drag a clip: move · right edge: extend · left edge: trim",
            "Clip ziehen: verschieben · rechter Rand: verlängern · linker Rand: trimmen",
            "Fais glisser un clip : déplacer · bord droit : prolonger · bord gauche : rogner",
            "Arrastra un clip: mover · borde derecho: alargar · borde izquierdo: recortar"),
        "Döngü klibi" to arrayOf(
            "Loop clip", "Loop-Clip", "Clip en boucle", "Clip de bucle"),
        "Serbest kayıt" to arrayOf(
            "Free take", "Freier Take", "Prise libre", "Toma libre"),
        "Ad" to arrayOf("Name", "Name", "Nom", "Nombre"),
        "Ölçü %s · %s ölçü · tekrar %s ölçü" to arrayOf(
            "Bar %s · %s bars · repeats every %s bars",
            "Takt %s · %s Takte · Wiederholung alle %s Takte",
            "Mesure %s · %s mesures · répétition toutes les %s mesures",
            "Compás %s · %s compases · repite cada %s compases"),
        "Başlangıç %s · süre %s" to arrayOf(
            "Start %s · length %s", "Anfang %s · Länge %s", "Début %s · durée %s", "Inicio %s · duración %s"),
        "Böl" to arrayOf("Split", "Teilen", "Scinder", "Dividir"),
        "Çoğalt" to arrayOf("Duplicate", "Duplizieren", "Dupliquer", "Duplicar"),
        "Sil" to arrayOf("Delete", "Löschen", "Supprimer", "Eliminar"),
        "Klibi sustur" to arrayOf(
            "Mute clip", "Clip stummschalten", "Couper le clip", "Silenciar clip"),
        "Tempoya uydur" to arrayOf(
            "Follow tempo", "Tempo folgen", "Suivre le tempo", "Seguir el tempo"),
        "Tekrar uzunluğu" to arrayOf(
            "Loop length", "Loop-Länge", "Longueur de boucle", "Longitud del bucle"),
        "Tekrar uzunluğu (ölçü)" to arrayOf(
            "Loop length (bars)", "Loop-Länge (Takte)", "Longueur de boucle (mesures)", "Longitud del bucle (compases)"),
        "Tekrarla" to arrayOf("Repeat", "Wiederholen", "Répéter", "Repetir"),
        "Klibi düzenle" to arrayOf(
            "Edit clip", "Clip bearbeiten", "Modifier le clip", "Editar clip"),
        "Klibi sil" to arrayOf(
            "Delete clip", "Clip löschen", "Supprimer le clip", "Eliminar clip"),
        "Telefondan oturum" to arrayOf(
            "Phone session", "Handy-Session", "Session du téléphone", "Sesión del teléfono"),
        "Kayıtlar" to arrayOf("Takes", "Takes", "Prises", "Tomas"),
        "Geri alındı: %s" to arrayOf(
            "Undone: %s", "Rückgängig: %s", "Annulé : %s", "Deshecho: %s"),
        "Yinelendi: %s" to arrayOf(
            "Redone: %s", "Wiederholt: %s", "Rétabli : %s", "Rehecho: %s"),
        "Oynatma çubuğunun altında klip yok" to arrayOf(
            "No clip under the playhead", "Kein Clip unter dem Abspielkopf", "Aucun clip sous la tête de lecture", "No hay ningún clip bajo el cabezal"),
        "%d vuruş kaydedildi" to arrayOf(
            "%d hits recorded", "%d Schläge aufgenommen", "%d frappes enregistrées", "%d golpes grabados"),
        // ── Masaüstü ─────────────────────────
        "Yeni müzik" to arrayOf(
            "New music", "Neue Musik", "Nouvelle musique", "Música nueva"),
        "Aç" to arrayOf("Open", "Öffnen", "Ouvrir", "Abrir"),
        "İçe al" to arrayOf("Import", "Importieren", "Importer", "Importar"),
        "İçe alınamadı" to arrayOf(
            "Could not import", "Import fehlgeschlagen", "Importation impossible", "No se pudo importar"),
        "Kapat" to arrayOf("Close", "Schließen", "Fermer", "Cerrar"),
        "Ana sayfa" to arrayOf("Home", "Startseite", "Accueil", "Inicio"),
        "Yeni müzik projesi" to arrayOf(
            "New music project", "Neues Musikprojekt", "Nouveau projet musical", "Nuevo proyecto musical"),
        "Ses stüdyosu" to arrayOf(
            "Sound studio", "Sound-Studio", "Studio son", "Estudio de sonido"),
        "Telefonda başla, burada bitir" to arrayOf(
            "Start on your phone, finish here",
            "Auf dem Handy beginnen, hier fertigstellen",
            "Commence sur ton téléphone, termine ici",
            "Empieza en el teléfono, termina aquí"),
        "Jointo telefondaki 16 padli sampler ve döngülerle yaptığın ritimleri Wi-Fi ya da bulutla getir; kanallarda düzenle, karıştır ve filmine müzik yap." to arrayOf(
            "Bring the beats you made with the 16-pad sampler and loops in Jointo on your phone over Wi-Fi or the cloud; arrange them on tracks, mix and turn them into music for your film.",
            "Hol die Beats aus dem 16-Pad-Sampler und den Loops von Jointo auf dem Handy per WLAN oder Cloud; arrangiere sie auf Spuren, mische sie und mach Filmmusik daraus.",
            "Récupère par Wi-Fi ou par le cloud les rythmes créés avec le sampler 16 pads et les boucles de Jointo sur ton téléphone ; arrange-les en pistes, mixe et fais-en la musique de ton film.",
            "Trae por Wi-Fi o la nube los ritmos que hiciste con el sampler de 16 pads y los bucles de Jointo en el teléfono; organízalos en pistas, mézclalos y conviértelos en la música de tu película."),
        "Ses dosyas\u0131ndan ba\u015fla" to arrayOf(
            "Start from an audio file",
            "Mit einer Audiodatei beginnen",
            "Commencer avec un fichier audio",
            "Empezar desde un archivo de audio"),
        "Projelerin" to arrayOf(
            "Your projects", "Deine Projekte", "Tes projets", "Tus proyectos"),
        "Boş kanallar, 120 BPM" to arrayOf(
            "Empty tracks, 120 BPM", "Leere Spuren, 120 BPM", "Pistes vides, 120 BPM", "Pistas vacías, 120 BPM"),
        "Telefondan gelenler" to arrayOf(
            "From your phone", "Vom Handy", "Depuis ton téléphone", "Desde tu teléfono"),
        "Yenile" to arrayOf(
            "Refresh", "Aktualisieren", "Actualiser", "Actualizar"),
        "Bulut" to arrayOf("Cloud", "Cloud", "Cloud", "Nube"),
        "Farklı ağdayken bulutla göndermek için Jointo hesabına giriş yap (Ayarlar › Hesap)." to arrayOf(
            "To send over the cloud from another network, sign in to your Jointo account (Settings › Account).",
            "Um aus einem anderen Netz über die Cloud zu senden, melde dich bei deinem Jointo-Konto an (Einstellungen › Konto).",
            "Pour envoyer via le cloud depuis un autre réseau, connecte-toi à ton compte Jointo (Réglages › Compte).",
            "Para enviar por la nube desde otra red, inicia sesión en tu cuenta de Jointo (Ajustes › Cuenta)."),
        "Bulutta oturum yok. Telefondaki Ses Stüdyosu'nda \"Buluta gönder\"e dokun." to arrayOf(
            "No sessions in the cloud. Tap \"Send to cloud\" in the Sound Studio on your phone.",
            "Keine Sessions in der Cloud. Tippe im Sound-Studio auf dem Handy auf \"In die Cloud senden\".",
            "Aucune session dans le cloud. Touche \"Envoyer vers le cloud\" dans le Studio son de ton téléphone.",
            "No hay sesiones en la nube. Toca \"Enviar a la nube\" en el Estudio de sonido del teléfono."),
        "Yerel ağ" to arrayOf(
            "Local network", "Lokales Netzwerk", "Réseau local", "Red local"),
        "Aynı Wi-Fi ağındayken telefondaki Ses Stüdyosu'nda \"Bilgisayara gönder\"e dokun; oturum burada belirir." to arrayOf(
            "On the same Wi-Fi, tap \"Send to computer\" in the Sound Studio on your phone; the session appears here.",
            "Im selben WLAN tippe im Sound-Studio auf dem Handy auf \"An Computer senden\"; die Session erscheint hier.",
            "Sur le même Wi-Fi, touche \"Envoyer à l\u2019ordinateur\" dans le Studio son de ton téléphone ; la session apparaît ici.",
            "En la misma Wi-Fi, toca \"Enviar al ordenador\" en el Estudio de sonido del teléfono; la sesión aparece aquí."),
        "Telefondaki Ses Stüdyosu'ndan gelen oturumlar" to arrayOf(
            "Sessions from the Sound Studio on your phone",
            "Sessions aus dem Sound-Studio auf dem Handy",
            "Sessions du Studio son de ton téléphone",
            "Sesiones del Estudio de sonido del teléfono"),
        "Telefondaki Ses Stüdyosu ile padleri burada çal, oturumları aktar." to arrayOf(
            "Play the pads of the Sound Studio on your phone here and transfer sessions.",
            "Spiel die Pads des Sound-Studios auf dem Handy hier und übertrage Sessions.",
            "Joue ici les pads du Studio son de ton téléphone et transfère les sessions.",
            "Toca aquí los pads del Estudio de sonido del teléfono y transfiere sesiones."),
        "Eşleşme kodu" to arrayOf(
            "Pairing code", "Kopplungscode", "Code d\u2019appairage", "Código de emparejamiento"),
        "Bu bilgisayar bir Wi-Fi ağına bağlı değil" to arrayOf(
            "This computer is not connected to a Wi-Fi network",
            "Dieser Computer ist mit keinem WLAN verbunden",
            "Cet ordinateur n\u2019est connecté à aucun réseau Wi-Fi",
            "Este ordenador no está conectado a ninguna red Wi-Fi"),
        "%s bağlandı" to arrayOf(
            "%s connected", "%s verbunden", "%s connecté", "%s conectado"),
        "gecikme %d ms" to arrayOf(
            "latency %d ms", "Latenz %d ms", "latence %d ms", "latencia %d ms"),
        "Telefonunda Jointo › Ses Stüdyosu'nu aç" to arrayOf(
            "Open Jointo › Sound Studio on your phone",
            "Öffne auf dem Handy Jointo › Sound-Studio",
            "Ouvre Jointo › Studio son sur ton téléphone",
            "Abre Jointo › Estudio de sonido en el teléfono"),
        "\"Bilgisayara bağlan\"a dokun ve bu kodu okut" to arrayOf(
            "Tap \"Connect to computer\" and scan this code",
            "Tippe auf \"Mit Computer verbinden\" und scanne diesen Code",
            "Touche \"Connecter à l\u2019ordinateur\" et scanne ce code",
            "Toca \"Conectar al ordenador\" y escanea este código"),
        "Padlere dokun: ses bu bilgisayardan çalar" to arrayOf(
            "Tap the pads: the sound plays on this computer",
            "Tippe auf die Pads: Der Sound kommt aus diesem Computer",
            "Touche les pads : le son sort de cet ordinateur",
            "Toca los pads: el sonido suena en este ordenador"),
        "Telefon ve bilgisayar aynı Wi-Fi ağında olmalı" to arrayOf(
            "Phone and computer must be on the same Wi-Fi",
            "Handy und Computer müssen im selben WLAN sein",
            "Le téléphone et l\u2019ordinateur doivent être sur le même Wi-Fi",
            "El teléfono y el ordenador deben estar en la misma Wi-Fi"),
        "Eşleşmeler" to arrayOf(
            "Paired phones", "Gekoppelte Handys", "Téléphones appairés", "Teléfonos emparejados"),
        "Henüz eşleşen telefon yok." to arrayOf(
            "No paired phones yet.", "Noch keine gekoppelten Handys.", "Aucun téléphone appairé pour l\u2019instant.", "Aún no hay teléfonos emparejados."),
        "Kaldır" to arrayOf("Remove", "Entfernen", "Retirer", "Quitar"),
        "Eşleşmeleri kaldır" to arrayOf(
            "Remove pairings", "Kopplungen entfernen", "Supprimer les appairages", "Quitar emparejamientos"),
        "Her zaman açık" to arrayOf(
            "Always on", "Immer an", "Toujours actif", "Siempre activo"),
        "Tüm kanalların efektli karışımı" to arrayOf(
            "Mixdown of all tracks with effects", "Mixdown aller Spuren mit Effekten", "Mixage de toutes les pistes avec effets", "Mezcla de todas las pistas con efectos"),
        "Kayıpsız, 48 kHz 16 bit stereo. Başka programlarda düzenlemek için." to arrayOf(
            "Lossless, 48 kHz 16-bit stereo. For editing in other apps.",
            "Verlustfrei, 48 kHz 16 Bit Stereo. Zum Bearbeiten in anderen Programmen.",
            "Sans perte, 48 kHz 16 bits stéréo. Pour l\u2019édition dans d\u2019autres logiciels.",
            "Sin pérdida, 48 kHz 16 bits estéreo. Para editar en otros programas."),
        "Küçük ve yaygın (AAC). Paylaşmak ve telefonda dinlemek için." to arrayOf(
            "Small and widely supported (AAC). For sharing and listening on phones.",
            "Klein und verbreitet (AAC). Zum Teilen und Anhören auf dem Handy.",
            "Léger et répandu (AAC). Pour partager et écouter sur téléphone.",
            "Pequeño y compatible (AAC). Para compartir y escuchar en el móvil."),
        "Her yerde çalan MP3." to arrayOf(
            "MP3 that plays everywhere.", "MP3, das überall läuft.", "MP3 lisible partout.", "MP3 que suena en todas partes."),
        "Bu bilgisayarda MP3 kodlayıcı yok (Windows'ta yerleşik; macOS'ta ffmpeg ya da lame gerekir). M4A seçebilirsin." to arrayOf(
            "No MP3 encoder on this computer (built into Windows; on macOS ffmpeg or lame is needed). You can choose M4A.",
            "Kein MP3-Encoder auf diesem Computer (in Windows integriert; unter macOS wird ffmpeg oder lame benötigt). Du kannst M4A wählen.",
            "Aucun encodeur MP3 sur cet ordinateur (intégré à Windows ; sur macOS, ffmpeg ou lame est requis). Tu peux choisir M4A.",
            "No hay codificador MP3 en este ordenador (integrado en Windows; en macOS se necesita ffmpeg o lame). Puedes elegir M4A."),
        "Süre: %s" to arrayOf(
            "Length: %s", "Länge: %s", "Durée : %s", "Duración: %s"),
        "Kaydedildi: %s" to arrayOf(
            "Saved: %s", "Gespeichert: %s", "Enregistré : %s", "Guardado: %s"),
        "Klasörde göster" to arrayOf(
            "Show in folder", "Im Ordner zeigen", "Afficher dans le dossier", "Mostrar en la carpeta"),
        "Dışa aktar…" to arrayOf(
            "Export…", "Exportieren…", "Exporter…", "Exportar…"),
        "Müziği kaydet" to arrayOf(
            "Save music", "Musik speichern", "Enregistrer la musique", "Guardar música"),
        "Dışa aktarılamadı" to arrayOf(
            "Export failed", "Export fehlgeschlagen", "Échec de l\u2019exportation", "No se pudo exportar"),
        "Karışım, seçtiğin filmin ya da animasyonun müziği olur." to arrayOf(
            "The mixdown becomes the music of the film or animation you choose.",
            "Der Mixdown wird zur Musik des gewählten Films oder der Animation.",
            "Le mixage devient la musique du film ou de l\u2019animation choisi.",
            "La mezcla se convierte en la música de la película o animación elegida."),
        "Filmler" to arrayOf("Films", "Filme", "Films", "Películas"),
        "Animasyonlar" to arrayOf("Animations", "Animationen", "Animations", "Animaciones"),
        "Henüz film yok." to arrayOf(
            "No films yet.", "Noch keine Filme.", "Aucun film pour l\u2019instant.", "Aún no hay películas."),
        "Henüz animasyon yok." to arrayOf(
            "No animations yet.", "Noch keine Animationen.", "Aucune animation pour l\u2019instant.", "Aún no hay animaciones."),
        "Film müziği olarak, baştan" to arrayOf(
            "As film music, from the start", "Als Filmmusik, ab Anfang", "Comme musique du film, depuis le début", "Como música de la película, desde el inicio"),
        "Arka plan müziği olarak" to arrayOf(
            "As background music", "Als Hintergrundmusik", "Comme musique de fond", "Como música de fondo"),
        "Ekle" to arrayOf("Add", "Hinzufügen", "Ajouter", "Añadir"),
        "Müzik eklendi: %s" to arrayOf(
            "Music added: %s", "Musik hinzugefügt: %s", "Musique ajoutée : %s", "Música añadida: %s"),
        "Eklenemedi" to arrayOf(
            "Could not add", "Hinzufügen fehlgeschlagen", "Ajout impossible", "No se pudo añadir"),
        "Karışım hazırlanıyor\u2026" to arrayOf(
            "Preparing mixdown\u2026", "Mixdown wird vorbereitet\u2026", "Préparation du mixage\u2026", "Preparando la mezcla\u2026"),
        "Müzik projesinden\u2026" to arrayOf(
            "From a music project\u2026", "Aus einem Musikprojekt\u2026", "Depuis un projet musical\u2026", "Desde un proyecto musical\u2026"),
        "Henüz müzik projesi yok" to arrayOf(
            "No music projects yet", "Noch keine Musikprojekte", "Aucun projet musical pour l\u2019instant", "Aún no hay proyectos musicales"),
        // Ana sayfa, düzenleyici üst çubuğu, dışa aktarma, hızlı parça, ana çıkış ve sidechain
        "Müzik stüdyosu" to arrayOf("Music studio", "Musikstudio", "Studio musique", "Estudio de música"),
        "Projeler" to arrayOf("Projects", "Projekte", "Projets", "Proyectos"),
        "Adsız" to arrayOf("Untitled", "Ohne Titel", "Sans titre", "Sin título"),
        "%s BPM" to arrayOf("%s BPM", "%s BPM", "%s BPM", "%s BPM"),
        "%d kanal · %s BPM" to arrayOf("%d tracks · %s BPM", "%d Spuren · %s BPM", "%d pistes · %s BPM", "%d pistas · %s BPM"),
        "Çal" to arrayOf("Play", "Abspielen", "Lecture", "Reproducir"),
        "Enstrüman" to arrayOf("Instrument", "Instrument", "Instrument", "Instrumento"),
        "Kanallar (stem)" to arrayOf("Tracks (stems)", "Spuren (Stems)", "Pistes (stems)", "Pistas (stems)"),
        "Parçayı yap" to arrayOf("Make song", "Song erstellen", "Créer le morceau", "Crear canción"),
        "kapalı" to arrayOf("off", "aus", "désactivé", "desactivado"),
        "Master" to arrayOf("Master", "Master", "Master", "Máster"),
        "Sidechain aus" to arrayOf("Sidechain off", "Sidechain aus", "Sidechain désactivé", "Sidechain desactivado"),
        "Fast" to arrayOf("Fast", "Schnell", "Rapide", "Rápido"),
        "Slow" to arrayOf("Slow", "Langsam", "Lent", "Lento"),
    )
}
