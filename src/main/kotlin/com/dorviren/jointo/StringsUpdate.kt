/*
 * Holds four read-only lookup tables, for English, German, French and Spanish, that turn the
 * update feature's Turkish texts into translated ones, plus a property that lists the English
 * table's keys as the reference set. Lookups are exact string matches, so a caller must pass the
 * Turkish text character for character, including the single ellipsis character "…" and the ASCII
 * apostrophe in "Jointo'yu". The tables share no state and need no setup call; each is built once,
 * when the file's top-level properties are first initialized. A new text has to be added as a key
 * to every table, because updateKeys reads only the English one.
 */
package com.dorviren.jointo

/// String catalog for the update subsystem (notifications, menus, settings,
/// release notes, error notices). Each locale's map is keyed by the Turkish
/// source string and holds that locale's translation; `%s` marks a
/// positional argument.

val UpdateEn = mapOf<String, String>(
    "Güncellemeleri denetle…" to "Check for updates…",
    "Güncellemeler" to "Updates",
    "Denetleniyor…" to "Checking…",
    "Doğrulanıyor…" to "Verifying…",
    "Jointo güncel (%s)." to "Jointo is up to date (%s).",
    "Jointo %s hazır" to "Jointo %s is ready",
    "Jointo %s indiriliyor… %s" to "Downloading Jointo %s… %s",
    "Jointo %s kurulamadı. Ayrıntılar: %s" to "Jointo %s could not be installed. Details: %s",
    "Jointo %s çıktı. Otomatik güncelleme için Jointo'yu Uygulamalar klasörüne taşı." to
        "Jointo %s is out. Move Jointo to the Applications folder to enable automatic updates.",
    "Jointo kapanırken kurulur; istersen şimdi yeniden başlatabilirsin." to
        "It installs when Jointo quits; you can also restart now.",
    "Geliştirme derlemesi: güncelleme indirildi, kurulum kapalı." to
        "Development build: update downloaded, installation disabled.",
    "Güncelleme sunucusuna ulaşılamadı. İnternet bağlantını denetle." to
        "Couldn't reach the update server. Check your internet connection.",
    "Güncelleme doğrulanamadı; güvenliğin için indirilmedi." to
        "The update couldn't be verified, so it wasn't downloaded for your safety.",
    "Güncelleme indirilemedi. Daha sonra yeniden dene." to
        "The update couldn't be downloaded. Try again later.",
    "Yenilikler" to "What's new",
    "Yenilikler…" to "What's new…",
    "Bu sürüm için yenilik listesi yok." to "No release notes for this version.",
    "Yeniden başlat ve güncelle" to "Restart and update",
    "Sonra" to "Later",
    "Bu sürümü atla" to "Skip this version",
    "Günlüğü göster" to "Show log",
    "İndirme sayfası" to "Download page",
    "Ortak çalışma oturumu açık. Yeniden başlatınca oturumdan ayrılacaksın." to
        "A collaboration session is open. Restarting will make you leave it.",
    "Yine de yeniden başlat" to "Restart anyway",
    "Otomatik güncelle" to "Update automatically",
    "Yeni sürümler arka planda indirilir, imzası ve bütünlüğü doğrulanır; Jointo kapanırken ya da yeniden başlatınca kurulur." to
        "New versions download in the background and their signature and integrity are verified; they install when Jointo quits or restarts.",
    "Yüklü sürüm: %s" to "Installed version: %s",
    "Son denetim: %s" to "Last checked: %s",
    "Hiç denetlenmedi" to "Never checked",
    "Şimdi denetle" to "Check now",
    "Jointo güncellemesi hazır" to "Jointo update ready",
    "%s sürümü indirildi. Yeniden başlatınca kurulur." to "Version %s has been downloaded. It installs when you restart.",
)

/**
 * Uses the same keys, in the same order, as UpdateEn; its type is inferred as Map<String, String>
 * from the pairs rather than written out as in the English table. Every %s in a key must reappear
 * in the value in the same order, because the arguments fill the placeholders left to right: with
 * the key "Jointo %s indiriliyor… %s" and the arguments "2.4" and "37%", the German value gives
 * "Jointo 2.4 wird geladen… 37%". A key that is in UpdateEn but not here returns null from this
 * map, and a key written twice would keep only its last value, as mapOf does.
 */
val UpdateDe = mapOf(
    "Güncellemeleri denetle…" to "Nach Updates suchen…",
    "Güncellemeler" to "Updates",
    "Denetleniyor…" to "Wird geprüft…",
    "Doğrulanıyor…" to "Wird verifiziert…",
    "Jointo güncel (%s)." to "Jointo ist auf dem neuesten Stand (%s).",
    "Jointo %s hazır" to "Jointo %s ist bereit",
    "Jointo %s indiriliyor… %s" to "Jointo %s wird geladen… %s",
    "Jointo %s kurulamadı. Ayrıntılar: %s" to "Jointo %s konnte nicht installiert werden. Details: %s",
    "Jointo %s çıktı. Otomatik güncelleme için Jointo'yu Uygulamalar klasörüne taşı." to "Jointo %s ist da. Bewege Jointo in den Ordner „Programme“, um automatische Updates zu aktivieren.",
    "Jointo kapanırken kurulur; istersen şimdi yeniden başlatabilirsin." to "Die Installation erfolgt beim Beenden von Jointo; du kannst auch jetzt neu starten.",
    "Geliştirme derlemesi: güncelleme indirildi, kurulum kapalı." to "Entwicklungsversion: Update geladen, Installation deaktiviert.",
    "Güncelleme sunucusuna ulaşılamadı. İnternet bağlantını denetle." to "Der Update-Server ist nicht erreichbar. Prüfe deine Internetverbindung.",
    "Güncelleme doğrulanamadı; güvenliğin için indirilmedi." to "Das Update konnte nicht verifiziert werden und wurde zu deiner Sicherheit nicht geladen.",
    "Güncelleme indirilemedi. Daha sonra yeniden dene." to "Das Update konnte nicht geladen werden. Versuche es später erneut.",
    "Yenilikler" to "Neuigkeiten",
    "Yenilikler…" to "Neuigkeiten…",
    "Bu sürüm için yenilik listesi yok." to "Für diese Version gibt es keine Versionshinweise.",
    "Yeniden başlat ve güncelle" to "Neu starten und aktualisieren",
    "Sonra" to "Später",
    "Bu sürümü atla" to "Diese Version überspringen",
    "Günlüğü göster" to "Protokoll anzeigen",
    "İndirme sayfası" to "Download-Seite",
    "Ortak çalışma oturumu açık. Yeniden başlatınca oturumdan ayrılacaksın." to "Eine Zusammenarbeitssitzung ist offen. Beim Neustart verlässt du sie.",
    "Yine de yeniden başlat" to "Trotzdem neu starten",
    "Otomatik güncelle" to "Automatisch aktualisieren",
    "Yeni sürümler arka planda indirilir, imzası ve bütünlüğü doğrulanır; Jointo kapanırken ya da yeniden başlatınca kurulur." to "Neue Versionen werden im Hintergrund geladen, Signatur und Integrität werden geprüft; die Installation erfolgt beim Beenden oder Neustart von Jointo.",
    "Yüklü sürüm: %s" to "Installierte Version: %s",
    "Son denetim: %s" to "Zuletzt geprüft: %s",
    "Hiç denetlenmedi" to "Noch nie geprüft",
    "Şimdi denetle" to "Jetzt prüfen",
    "Jointo güncellemesi hazır" to "Jointo-Update bereit",
    "%s sürümü indirildi. Yeniden başlatınca kurulur." to "Version %s wurde geladen. Sie wird beim Neustart installiert.",
)

/**
 * Keys are compared exactly, so "Yenilikler" and "Yenilikler…" are two separate entries that
 * differ only by the trailing ellipsis character, and typing that ellipsis as three dots would
 * miss both. The French values use the typographic apostrophe ’ and put a space before colons and
 * semicolons, as in "Détails : %s". These characters appear only in values, so they never affect a
 * lookup. The two-placeholder entries keep the version first and the details second, matching the
 * key.
 */
val UpdateFr = mapOf(
    "Güncellemeleri denetle…" to "Rechercher des mises à jour…",
    "Güncellemeler" to "Mises à jour",
    "Denetleniyor…" to "Vérification…",
    "Doğrulanıyor…" to "Validation…",
    "Jointo güncel (%s)." to "Jointo est à jour (%s).",
    "Jointo %s hazır" to "Jointo %s est prêt",
    "Jointo %s indiriliyor… %s" to "Téléchargement de Jointo %s… %s",
    "Jointo %s kurulamadı. Ayrıntılar: %s" to "Jointo %s n’a pas pu être installé. Détails : %s",
    "Jointo %s çıktı. Otomatik güncelleme için Jointo'yu Uygulamalar klasörüne taşı." to "Jointo %s est disponible. Déplace Jointo dans le dossier Applications pour activer les mises à jour automatiques.",
    "Jointo kapanırken kurulur; istersen şimdi yeniden başlatabilirsin." to "L’installation se fait à la fermeture de Jointo ; tu peux aussi redémarrer maintenant.",
    "Geliştirme derlemesi: güncelleme indirildi, kurulum kapalı." to "Version de développement : mise à jour téléchargée, installation désactivée.",
    "Güncelleme sunucusuna ulaşılamadı. İnternet bağlantını denetle." to "Impossible de joindre le serveur de mises à jour. Vérifie ta connexion Internet.",
    "Güncelleme doğrulanamadı; güvenliğin için indirilmedi." to "La mise à jour n’a pas pu être vérifiée ; par sécurité, elle n’a pas été téléchargée.",
    "Güncelleme indirilemedi. Daha sonra yeniden dene." to "La mise à jour n’a pas pu être téléchargée. Réessaie plus tard.",
    "Yenilikler" to "Nouveautés",
    "Yenilikler…" to "Nouveautés…",
    "Bu sürüm için yenilik listesi yok." to "Aucune note de version pour cette version.",
    "Yeniden başlat ve güncelle" to "Redémarrer et mettre à jour",
    "Sonra" to "Plus tard",
    "Bu sürümü atla" to "Ignorer cette version",
    "Günlüğü göster" to "Afficher le journal",
    "İndirme sayfası" to "Page de téléchargement",
    "Ortak çalışma oturumu açık. Yeniden başlatınca oturumdan ayrılacaksın." to "Une session de collaboration est ouverte. En redémarrant, tu la quitteras.",
    "Yine de yeniden başlat" to "Redémarrer quand même",
    "Otomatik güncelle" to "Mettre à jour automatiquement",
    "Yeni sürümler arka planda indirilir, imzası ve bütünlüğü doğrulanır; Jointo kapanırken ya da yeniden başlatınca kurulur." to "Les nouvelles versions sont téléchargées en arrière-plan, leur signature et leur intégrité sont vérifiées ; elles s’installent à la fermeture ou au redémarrage de Jointo.",
    "Yüklü sürüm: %s" to "Version installée : %s",
    "Son denetim: %s" to "Dernière vérification : %s",
    "Hiç denetlenmedi" to "Jamais vérifié",
    "Şimdi denetle" to "Vérifier maintenant",
    "Jointo güncellemesi hazır" to "Mise à jour de Jointo prête",
    "%s sürümü indirildi. Yeniden başlatınca kurulur." to "La version %s a été téléchargée. Elle s’installe au redémarrage.",
)

/**
 * Several values move words around the placeholder but keep the placeholders in the same order.
 * For example, "Jointo %s kurulamadı. Ayrıntılar: %s" becomes "No se pudo instalar Jointo %s.
 * Detalles: %s". With the arguments "2.4" and "disk full", the first %s still gets the version and
 * the second the details. "Jointo %s çıktı…" becomes "Ya está disponible Jointo %s…", which keeps
 * its single placeholder even though the sentence starts differently. Bare %s markers can't name
 * an argument, so a value can only place the arguments in the order the key gives them.
 */
val UpdateEs = mapOf(
    "Güncellemeleri denetle…" to "Buscar actualizaciones…",
    "Güncellemeler" to "Actualizaciones",
    "Denetleniyor…" to "Comprobando…",
    "Doğrulanıyor…" to "Verificando…",
    "Jointo güncel (%s)." to "Jointo está actualizado (%s).",
    "Jointo %s hazır" to "Jointo %s está listo",
    "Jointo %s indiriliyor… %s" to "Descargando Jointo %s… %s",
    "Jointo %s kurulamadı. Ayrıntılar: %s" to "No se pudo instalar Jointo %s. Detalles: %s",
    "Jointo %s çıktı. Otomatik güncelleme için Jointo'yu Uygulamalar klasörüne taşı." to "Ya está disponible Jointo %s. Mueve Jointo a la carpeta Aplicaciones para activar las actualizaciones automáticas.",
    "Jointo kapanırken kurulur; istersen şimdi yeniden başlatabilirsin." to "Se instala al cerrar Jointo; también puedes reiniciar ahora.",
    "Geliştirme derlemesi: güncelleme indirildi, kurulum kapalı." to "Versión de desarrollo: actualización descargada, instalación desactivada.",
    "Güncelleme sunucusuna ulaşılamadı. İnternet bağlantını denetle." to "No se pudo contactar con el servidor de actualizaciones. Comprueba tu conexión a Internet.",
    "Güncelleme doğrulanamadı; güvenliğin için indirilmedi." to "No se pudo verificar la actualización; por tu seguridad, no se descargó.",
    "Güncelleme indirilemedi. Daha sonra yeniden dene." to "No se pudo descargar la actualización. Inténtalo más tarde.",
    "Yenilikler" to "Novedades",
    "Yenilikler…" to "Novedades…",
    "Bu sürüm için yenilik listesi yok." to "No hay notas para esta versión.",
    "Yeniden başlat ve güncelle" to "Reiniciar y actualizar",
    "Sonra" to "Más tarde",
    "Bu sürümü atla" to "Omitir esta versión",
    "Günlüğü göster" to "Mostrar registro",
    "İndirme sayfası" to "Página de descarga",
    "Ortak çalışma oturumu açık. Yeniden başlatınca oturumdan ayrılacaksın." to "Hay una sesión de colaboración abierta. Al reiniciar, saldrás de ella.",
    "Yine de yeniden başlat" to "Reiniciar de todos modos",
    "Otomatik güncelle" to "Actualizar automáticamente",
    "Yeni sürümler arka planda indirilir, imzası ve bütünlüğü doğrulanır; Jointo kapanırken ya da yeniden başlatınca kurulur." to "Las nuevas versiones se descargan en segundo plano y se verifican su firma e integridad; se instalan al cerrar o reiniciar Jointo.",
    "Yüklü sürüm: %s" to "Versión instalada: %s",
    "Son denetim: %s" to "Última comprobación: %s",
    "Hiç denetlenmedi" to "Nunca comprobado",
    "Şimdi denetle" to "Comprobar ahora",
    "Jointo güncellemesi hazır" to "Actualización de Jointo lista",
    "%s sürümü indirildi. Yeniden başlatınca kurulur." to "La versión %s se ha descargado. Se instalará al reiniciar.",
)

/**
 * Recomputed on every read: the custom getter copies the English table's key set into a new list
 * each time, so repeated reads in a loop repeat the copy, and the returned List is a snapshot that
 * doesn't change the table. The order follows the order of the pairs in UpdateEn, because mapOf
 * keeps insertion order for iteration, so the first element is "Güncellemeleri denetle…". Only
 * English keys are listed: a key added to UpdateDe, UpdateFr or UpdateEs but not to UpdateEn never
 * appears here.
 */
val updateKeys: List<String> get() = UpdateEn.keys.toList()
