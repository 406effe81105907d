package com.dorviren.jointo

/**
 * Hareket yakalama (motion-capture) ekranının kendi çeviri seti. Anahtarlar ekrandaki
 * Türkçe metinler, değerler ise İngilizce, Almanca, Fransızca ve İspanyolca karşılıklarıdır.
 */

val MocapEn: Map<String, String> = mapOf(
    "Tüm vücudun görünsün" to "Make sure your whole body is visible",
    "Kayda başla" to "Start recording",
    "İptal" to "Cancel",
    "KAYIT" to "REC",
    "Canlı kukla" to "Live puppet",
    "Kamera açılıyor…" to "Opening the camera…",
    "Kameralar aranıyor…" to "Looking for cameras…",
    "Kameraları yenile" to "Refresh cameras",
    "Kamera %.0f fps \u00b7 Poz %.0f fps" to "Camera %.0f fps \u00b7 Pose %.0f fps",
    "Kayda başla'ya bas ya da iki elini başının üstüne kaldır" to "Press Start recording or raise both hands above your head",
    "Bekleniyor… iptal etmek için tekrar tıkla ya da Boşluk'a bas." to "Waiting… click again or press Space to cancel.",
    "İpucu: kameradan 2-3 metre uzakta dur; kollar, bacaklar ve başın görünsün." to "Tip: stand 2–3 metres from the camera so your arms, legs and head are visible.",
    "Kamera bulunamadı" to "No camera found",
    "Bilgisayarına bir web kamerası bağla; Jointo onu kendiliğinden bulur." to "Connect a webcam to your computer; Jointo will find it automatically.",
    "Kamera izni verilmedi" to "Camera permission denied",
    "Sistem Ayarları \u203a Gizlilik ve Güvenlik \u203a Kamera bölümünden Jointo'ya izin ver, sonra Tekrar dene'ye bas." to "Allow Jointo in System Settings \u203a Privacy & Security \u203a Camera, then press Try again.",
    "Ayarlar \u203a Gizlilik ve güvenlik \u203a Kamera bölümünden masaüstü uygulamalarının kameraya erişimine izin ver." to "In Settings \u203a Privacy & security \u203a Camera, allow desktop apps to access your camera.",
    "Kamera bağlantısı kesildi" to "Camera disconnected",
    "Kamerayı yeniden tak; Jointo kendiliğinden bağlanır." to "Plug the camera back in; Jointo will reconnect automatically.",
    "Kamera açılamadı" to "Couldn't open the camera",
    "Kamera başka bir uygulamada açık olabilir ya da Ayarlar \u203a Gizlilik ve güvenlik \u203a Kamera bölümünde masaüstü uygulamalarına izin verilmemiş olabilir." to "Another app may be using the camera, or desktop apps may not be allowed in Settings \u203a Privacy & security \u203a Camera.",
    "Kamera başka bir uygulamada açık olabilir. Onu kapatıp Tekrar dene'ye bas." to "Another app may be using the camera. Close it and press Try again.",
    "Tekrar dene" to "Try again",
    "Ayarları aç" to "Open settings",
    "Hareket algılama başlatılamadı" to "Couldn't start motion detection",
    "Jointo'yu yeniden başlatıp tekrar dene." to "Restart Jointo and try again.",
    "Uygula" to "Apply",
    "Yeniden çek" to "Retake",
    "Çekimi izle; beğendiysen uygula, değilse yeniden çek" to "Watch the take; apply it if you like it, or retake",
    "Mevcut %d kare bu çekimle değişir" to "The existing %d frames will be replaced by this take",
    "Durdurana kadar" to "Until stopped",
    "Çekim önizlemesi" to "Take preview",
    "Hareket modeli yükleniyor…" to "Loading the motion model…",
    "Sesli kayıtta müzik çalmaz (mikrofona karışmasın)." to "Music doesn't play while recording your voice (so it doesn't leak into the mic).",
)

/**
 * Some keys carry Java-style format specifiers, and each translation keeps the same ones in the
 * same order: "%.0f" twice in the camera and pose rate line, and "%d" once in the frame-count
 * line. One argument list therefore fits both the key and its value. For example, given 29.6 and
 * 14.4, "%.0f" rounds to whole numbers, so the German line reads "Kamera 30 fps · Pose 14 fps".
 * The count line given 120 reads "Die vorhandenen 120 Bilder werden durch diese Aufnahme ersetzt".
 */
val MocapDe: Map<String, String> = mapOf(
    "Tüm vücudun görünsün" to "Dein ganzer Körper muss zu sehen sein",
    "Kayda başla" to "Aufnahme starten",
    "İptal" to "Abbrechen",
    "KAYIT" to "REC",
    "Canlı kukla" to "Live-Puppe",
    "Kamera açılıyor…" to "Kamera wird geöffnet…",
    "Kameralar aranıyor…" to "Kameras werden gesucht…",
    "Kameraları yenile" to "Kameras aktualisieren",
    "Kamera %.0f fps \u00b7 Poz %.0f fps" to "Kamera %.0f fps \u00b7 Pose %.0f fps",
    "Kayda başla'ya bas ya da iki elini başının üstüne kaldır" to "Klicke auf Aufnahme starten oder heb beide Hände über den Kopf",
    "Bekleniyor… iptal etmek için tekrar tıkla ya da Boşluk'a bas." to "Warte… zum Abbrechen erneut klicken oder Leertaste drücken.",
    "İpucu: kameradan 2-3 metre uzakta dur; kollar, bacaklar ve başın görünsün." to "Tipp: Stell dich 2–3 Meter vor die Kamera, damit Arme, Beine und Kopf zu sehen sind.",
    "Kamera bulunamadı" to "Keine Kamera gefunden",
    "Bilgisayarına bir web kamerası bağla; Jointo onu kendiliğinden bulur." to "Schließ eine Webcam an deinen Computer an; Jointo findet sie automatisch.",
    "Kamera izni verilmedi" to "Kamerazugriff verweigert",
    "Sistem Ayarları \u203a Gizlilik ve Güvenlik \u203a Kamera bölümünden Jointo'ya izin ver, sonra Tekrar dene'ye bas." to "Erlaube Jointo unter Systemeinstellungen \u203a Datenschutz & Sicherheit \u203a Kamera und klicke dann auf Erneut versuchen.",
    "Ayarlar \u203a Gizlilik ve güvenlik \u203a Kamera bölümünden masaüstü uygulamalarının kameraya erişimine izin ver." to "Erlaube unter Einstellungen \u203a Datenschutz und Sicherheit \u203a Kamera den Desktop-Apps den Kamerazugriff.",
    "Kamera bağlantısı kesildi" to "Kameraverbindung getrennt",
    "Kamerayı yeniden tak; Jointo kendiliğinden bağlanır." to "Schließ die Kamera wieder an; Jointo verbindet sich automatisch.",
    "Kamera açılamadı" to "Kamera konnte nicht geöffnet werden",
    "Kamera başka bir uygulamada açık olabilir ya da Ayarlar \u203a Gizlilik ve güvenlik \u203a Kamera bölümünde masaüstü uygulamalarına izin verilmemiş olabilir." to "Die Kamera wird vielleicht von einer anderen App verwendet, oder Desktop-Apps sind unter Einstellungen \u203a Datenschutz und Sicherheit \u203a Kamera nicht zugelassen.",
    "Kamera başka bir uygulamada açık olabilir. Onu kapatıp Tekrar dene'ye bas." to "Die Kamera wird vielleicht von einer anderen App verwendet. Schließ sie und klicke auf Erneut versuchen.",
    "Tekrar dene" to "Erneut versuchen",
    "Ayarları aç" to "Einstellungen öffnen",
    "Hareket algılama başlatılamadı" to "Bewegungserkennung konnte nicht gestartet werden",
    "Jointo'yu yeniden başlatıp tekrar dene." to "Starte Jointo neu und versuche es noch einmal.",
    "Uygula" to "Anwenden",
    "Yeniden çek" to "Neu aufnehmen",
    "Çekimi izle; beğendiysen uygula, değilse yeniden çek" to "Sieh dir die Aufnahme an; wende sie an oder nimm sie neu auf",
    "Mevcut %d kare bu çekimle değişir" to "Die vorhandenen %d Bilder werden durch diese Aufnahme ersetzt",
    "Durdurana kadar" to "Bis zum Stopp",
    "Çekim önizlemesi" to "Aufnahmevorschau",
    "Hareket modeli yükleniyor…" to "Bewegungsmodell wird geladen…",
    "Sesli kayıtta müzik çalmaz (mikrofona karışmasın)." to "Bei Sprachaufnahme wird keine Musik abgespielt (damit sie nicht ins Mikrofon gelangt).",
)

/**
 * Sentences that tell the user to press a button name it by its translated label, word for word.
 * Here that means "Réessayer" for "Tekrar dene" and "Lancer l'enregistrement" for "Kayda başla",
 * and the same pairing holds in the other three tables. Changing a label value therefore means
 * updating every sentence that quotes it. The rate line here replaces "fps" with "i/s" but keeps
 * both "%.0f" specifiers. "KAYIT" maps to "REC" in all four tables.
 */
val MocapFr: Map<String, String> = mapOf(
    "Tüm vücudun görünsün" to "Ton corps entier doit être visible",
    "Kayda başla" to "Lancer l'enregistrement",
    "İptal" to "Annuler",
    "KAYIT" to "REC",
    "Canlı kukla" to "Marionnette en direct",
    "Kamera açılıyor…" to "Ouverture de la caméra…",
    "Kameralar aranıyor…" to "Recherche des caméras…",
    "Kameraları yenile" to "Actualiser les caméras",
    "Kamera %.0f fps \u00b7 Poz %.0f fps" to "Caméra %.0f i/s \u00b7 Pose %.0f i/s",
    "Kayda başla'ya bas ya da iki elini başının üstüne kaldır" to "Clique sur Lancer l'enregistrement ou lève les deux mains au-dessus de la tête",
    "Bekleniyor… iptal etmek için tekrar tıkla ya da Boşluk'a bas." to "En attente… clique à nouveau ou appuie sur Espace pour annuler.",
    "İpucu: kameradan 2-3 metre uzakta dur; kollar, bacaklar ve başın görünsün." to "Astuce : place-toi à 2–3 mètres de la caméra pour que tes bras, tes jambes et ta tête soient visibles.",
    "Kamera bulunamadı" to "Aucune caméra trouvée",
    "Bilgisayarına bir web kamerası bağla; Jointo onu kendiliğinden bulur." to "Branche une webcam sur ton ordinateur ; Jointo la trouvera automatiquement.",
    "Kamera izni verilmedi" to "Accès à la caméra refusé",
    "Sistem Ayarları \u203a Gizlilik ve Güvenlik \u203a Kamera bölümünden Jointo'ya izin ver, sonra Tekrar dene'ye bas." to "Autorise Jointo dans Réglages Système \u203a Confidentialité et sécurité \u203a Caméra, puis clique sur Réessayer.",
    "Ayarlar \u203a Gizlilik ve güvenlik \u203a Kamera bölümünden masaüstü uygulamalarının kameraya erişimine izin ver." to "Dans Paramètres \u203a Confidentialité et sécurité \u203a Caméra, autorise les applications de bureau à accéder à la caméra.",
    "Kamera bağlantısı kesildi" to "Caméra déconnectée",
    "Kamerayı yeniden tak; Jointo kendiliğinden bağlanır." to "Rebranche la caméra ; Jointo se reconnectera automatiquement.",
    "Kamera açılamadı" to "Impossible d'ouvrir la caméra",
    "Kamera başka bir uygulamada açık olabilir ya da Ayarlar \u203a Gizlilik ve güvenlik \u203a Kamera bölümünde masaüstü uygulamalarına izin verilmemiş olabilir." to "Une autre application utilise peut-être la caméra, ou les applications de bureau ne sont pas autorisées dans Paramètres \u203a Confidentialité et sécurité \u203a Caméra.",
    "Kamera başka bir uygulamada açık olabilir. Onu kapatıp Tekrar dene'ye bas." to "Une autre application utilise peut-être la caméra. Ferme-la puis clique sur Réessayer.",
    "Tekrar dene" to "Réessayer",
    "Ayarları aç" to "Ouvrir les réglages",
    "Hareket algılama başlatılamadı" to "Impossible de démarrer la détection des mouvements",
    "Jointo'yu yeniden başlatıp tekrar dene." to "Redémarre Jointo et réessaie.",
    "Uygula" to "Appliquer",
    "Yeniden çek" to "Refaire la prise",
    "Çekimi izle; beğendiysen uygula, değilse yeniden çek" to "Regarde la prise ; applique-la si elle te plaît, sinon refais-la",
    "Mevcut %d kare bu çekimle değişir" to "Les %d images existantes seront remplacées par cette prise",
    "Durdurana kadar" to "Jusqu'à l'arrêt",
    "Çekim önizlemesi" to "Aperçu de la prise",
    "Hareket modeli yükleniyor…" to "Chargement du modèle de mouvement…",
    "Sesli kayıtta müzik çalmaz (mikrofona karışmasın)." to "La musique est coupée pendant l'enregistrement de la voix (pour éviter qu'elle ne passe dans le micro).",
)

/**
 * Two permission keys must stay separate entries. The one starting "Sistem Ayarları" with a
 * capital "Güvenlik" names Jointo and ends by pointing to Try again. The "Ayarlar" keys with a
 * lowercase "güvenlik" speak of desktop apps. Each table gives them different settings paths, here
 * "Ajustes del Sistema" versus "Configuración". Likewise, two keys share the opening "Kamera başka
 * bir uygulamada açık olabilir" and differ only after it, so each needs its own translation.
 */
val MocapEs: Map<String, String> = mapOf(
    "Tüm vücudun görünsün" to "Que se vea tu cuerpo entero",
    "Kayda başla" to "Empezar a grabar",
    "İptal" to "Cancelar",
    "KAYIT" to "REC",
    "Canlı kukla" to "Marioneta en vivo",
    "Kamera açılıyor…" to "Abriendo la cámara…",
    "Kameralar aranıyor…" to "Buscando cámaras…",
    "Kameraları yenile" to "Actualizar cámaras",
    "Kamera %.0f fps \u00b7 Poz %.0f fps" to "Cámara %.0f fps \u00b7 Pose %.0f fps",
    "Kayda başla'ya bas ya da iki elini başının üstüne kaldır" to "Pulsa Empezar a grabar o levanta las dos manos por encima de la cabeza",
    "Bekleniyor… iptal etmek için tekrar tıkla ya da Boşluk'a bas." to "Esperando… haz clic de nuevo o pulsa Espacio para cancelar.",
    "İpucu: kameradan 2-3 metre uzakta dur; kollar, bacaklar ve başın görünsün." to "Consejo: colócate a 2–3 metros de la cámara para que se vean tus brazos, piernas y cabeza.",
    "Kamera bulunamadı" to "No se encontró ninguna cámara",
    "Bilgisayarına bir web kamerası bağla; Jointo onu kendiliğinden bulur." to "Conecta una webcam a tu ordenador; Jointo la encontrará automáticamente.",
    "Kamera izni verilmedi" to "Permiso de cámara denegado",
    "Sistem Ayarları \u203a Gizlilik ve Güvenlik \u203a Kamera bölümünden Jointo'ya izin ver, sonra Tekrar dene'ye bas." to "Permite Jointo en Ajustes del Sistema \u203a Privacidad y seguridad \u203a Cámara y pulsa Reintentar.",
    "Ayarlar \u203a Gizlilik ve güvenlik \u203a Kamera bölümünden masaüstü uygulamalarının kameraya erişimine izin ver." to "En Configuración \u203a Privacidad y seguridad \u203a Cámara, permite que las aplicaciones de escritorio accedan a la cámara.",
    "Kamera bağlantısı kesildi" to "Cámara desconectada",
    "Kamerayı yeniden tak; Jointo kendiliğinden bağlanır." to "Vuelve a conectar la cámara; Jointo se reconectará automáticamente.",
    "Kamera açılamadı" to "No se pudo abrir la cámara",
    "Kamera başka bir uygulamada açık olabilir ya da Ayarlar \u203a Gizlilik ve güvenlik \u203a Kamera bölümünde masaüstü uygulamalarına izin verilmemiş olabilir." to "Puede que otra aplicación esté usando la cámara o que las aplicaciones de escritorio no tengan permiso en Configuración \u203a Privacidad y seguridad \u203a Cámara.",
    "Kamera başka bir uygulamada açık olabilir. Onu kapatıp Tekrar dene'ye bas." to "Puede que otra aplicación esté usando la cámara. Ciérrala y pulsa Reintentar.",
    "Tekrar dene" to "Reintentar",
    "Ayarları aç" to "Abrir ajustes",
    "Hareket algılama başlatılamadı" to "No se pudo iniciar la detección de movimiento",
    "Jointo'yu yeniden başlatıp tekrar dene." to "Reinicia Jointo y vuelve a intentarlo.",
    "Uygula" to "Aplicar",
    "Yeniden çek" to "Repetir toma",
    "Çekimi izle; beğendiysen uygula, değilse yeniden çek" to "Mira la toma; aplícala si te gusta o repítela",
    "Mevcut %d kare bu çekimle değişir" to "Los %d fotogramas existentes se reemplazarán con esta toma",
    "Durdurana kadar" to "Hasta detener",
    "Çekim önizlemesi" to "Vista previa de la toma",
    "Hareket modeli yükleniyor…" to "Cargando el modelo de movimiento…",
    "Sesli kayıtta müzik çalmaz (mikrofona karışmasın)." to "La música no suena mientras grabas tu voz (para que no se cuele en el micrófono).",
)
