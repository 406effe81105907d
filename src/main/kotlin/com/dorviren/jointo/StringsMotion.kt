/*
 * Holds the user-interface strings for the motion, export, clip, figure import, PDF and template
 * screens. Each string is stored as a row in five languages, and four lookup maps turn a Turkish
 * string into English, German, French or Spanish. The private row list is built first, when the
 * file's top-level properties initialize. Each public map then reads one column of every row, so
 * all four maps hold the same keys in the same order. The keys are the Turkish source texts.
 */
package com.dorviren.jointo

/**
 * Each row is an array with index 0 for Turkish, then 1 English, 2 German, 3 French and 4 Spanish.
 * Every row needs at least five entries, because a shorter row makes it[4] throw while the file's
 * properties initialize. The keys must be exact text: "Dosyaları ekle" and "Dosyaları ekle…" are
 * two separate keys because only one has the ellipsis. Rows with format placeholders carry them in
 * every column; for example, "%d / %d sayfa" has two %d in all five languages. The section
 * comments only group the rows and do not affect the maps.
 */
private val M = listOf(

    // ---- Animation editor -------------------------------------------------
    arrayOf("Geçiş eğrisi", "Easing curve", "Übergangskurve", "Courbe de transition", "Curva de transición"),
    arrayOf("Hızlı başla", "Fast start", "Schneller Start", "Départ rapide", "Inicio rápido"),
    arrayOf("Hızlı bitir", "Fast finish", "Schnelles Ende", "Fin rapide", "Final rápido"),
    arrayOf("Sert", "Sharp", "Hart", "Sec", "Brusco"),
    arrayOf("Geri sekme", "Bounce back", "Zurückfedern", "Rebond", "Rebote"),
    arrayOf("Geri çekil", "Pull back", "Ausholen", "Recul", "Retroceso"),
    arrayOf("Birlikte takip et", "Follow together", "Gemeinsam folgen", "Suivre ensemble", "Seguir juntos"),
    arrayOf("Otomatik yakınlaştır", "Auto zoom", "Automatisch zoomen", "Zoom automatique", "Zoom automático"),
    arrayOf(
        "İzlenen kuklaların hepsi kadraja sığacak kadar uzaklaşır",
        "Zooms out just enough to keep every followed puppet in frame",
        "Zoomt so weit heraus, dass alle verfolgten Puppen im Bild bleiben",
        "Dézoome juste assez pour garder toutes les marionnettes suivies dans le cadre",
        "Se aleja lo justo para que todas las marionetas seguidas queden en cuadro"
    ),
    arrayOf("Kenar payı", "Margin", "Randabstand", "Marge", "Margen"),
    arrayOf("Eskitme", "Sepia", "Sepia", "Sépia", "Sepia"),

    // ---- Export -----------------------------------------------------------
    arrayOf(
        "Hareketli PNG: GIF gibi döngülü ama tam renkli ve saydam zeminli. Tarayıcılar ve çıkartmalar için.",
        "Animated PNG: loops like a GIF but in full color with a transparent background. For browsers and stickers.",
        "Animiertes PNG: läuft wie ein GIF in Schleife, aber in voller Farbe und mit transparentem Hintergrund. Für Browser und Sticker.",
        "PNG animé : boucle comme un GIF, mais en couleurs réelles et sur fond transparent. Pour les navigateurs et les stickers.",
        "PNG animado: se repite como un GIF, pero a todo color y con fondo transparente. Para navegadores y stickers."
    ),
    arrayOf(
        "Saydam zeminli video (VP8). Tarayıcılar ve video kurgu programları için; ses eklenmez.",
        "Video with a transparent background (VP8). For browsers and video editors; no audio.",
        "Video mit transparentem Hintergrund (VP8). Für Browser und Videoschnittprogramme; ohne Ton.",
        "Vidéo sur fond transparent (VP8). Pour les navigateurs et les logiciels de montage ; sans son.",
        "Vídeo con fondo transparente (VP8). Para navegadores y editores de vídeo; sin audio."
    ),

    // ---- My motions -------------------------------------------------------
    arrayOf("Hareketlerim", "My motions", "Meine Bewegungen", "Mes mouvements", "Mis movimientos"),
    arrayOf("Bu kuklanın hareketini kaydet", "Save this puppet's motion", "Bewegung dieser Puppe speichern", "Enregistrer le mouvement de cette marionnette", "Guardar el movimiento de esta marioneta"),
    arrayOf(
        "Kukla ile yaptığın hareketi kaydet; başka projelerde aynı yapıdaki kuklalara tek tıkla uygula.",
        "Save the motion you made with a puppet and apply it with one click to puppets of the same build in other projects.",
        "Speichere die Bewegung deiner Puppe und wende sie in anderen Projekten mit einem Klick auf gleich gebaute Puppen an.",
        "Enregistre le mouvement créé avec une marionnette et applique-le en un clic aux marionnettes de même structure dans d'autres projets.",
        "Guarda el movimiento que hiciste con una marioneta y aplícalo con un clic a marionetas con la misma estructura en otros proyectos."
    ),
    arrayOf("Hareketim %d", "My motion %d", "Meine Bewegung %d", "Mon mouvement %d", "Mi movimiento %d"),
    arrayOf(
        "“%s” Hareketlerim'e kaydedildi",
        "“%s” saved to My motions",
        "„%s“ unter Meine Bewegungen gespeichert",
        "« %s » enregistré dans Mes mouvements",
        "«%s» guardado en Mis movimientos"
    ),
    arrayOf(
        "Bu hareket başka yapıdaki bir kukla için kaydedilmiş",
        "This motion was saved for a puppet with a different build",
        "Diese Bewegung wurde für eine anders gebaute Puppe gespeichert",
        "Ce mouvement a été enregistré pour une marionnette de structure différente",
        "Este movimiento se guardó para una marioneta con otra estructura"
    ),
    arrayOf("Bu kuklaya uymaz", "Doesn't fit this puppet", "Passt nicht zu dieser Puppe", "Ne convient pas à cette marionnette", "No encaja con esta marioneta"),

    // ---- Walk panel -------------------------------------------------------
    arrayOf("Yürürken ilerle", "Move forward while walking", "Beim Gehen vorwärtsgehen", "Avancer en marchant", "Avanzar al caminar"),

    // ---- Stick Nodes ------------------------------------------------------
    arrayOf("Stick Nodes figürü", "Stick Nodes figure", "Stick-Nodes-Figur", "Figurine Stick Nodes", "Figura de Stick Nodes"),
    arrayOf(
        "Stick Nodes dosyası açılamadı: %s",
        "Couldn't open the Stick Nodes file: %s",
        "Stick-Nodes-Datei konnte nicht geöffnet werden: %s",
        "Impossible d'ouvrir le fichier Stick Nodes : %s",
        "No se pudo abrir el archivo de Stick Nodes: %s"
    ),
    arrayOf(
        "Stick Nodes figürü eklendi: %d kemik",
        "Stick Nodes figure added: %d bones",
        "Stick-Nodes-Figur hinzugefügt: %d Knochen",
        "Figurine Stick Nodes ajoutée : %d os",
        "Figura de Stick Nodes añadida: %d huesos"
    ),

    // ---- Movie clips ------------------------------------------------------
    arrayOf("Hareketli klip ekle", "Add movie clip", "Movieclip hinzufügen", "Ajouter un clip animé", "Añadir clip animado"),
    arrayOf("Arkada", "Behind", "Dahinter", "Derrière", "Detrás"),
    arrayOf("Hareketli klipler", "Movie clips", "Movieclips", "Clips animés", "Clips animados"),
    arrayOf(
        "Hareketli klip eklendi: %s",
        "Movie clip added: %s",
        "Movieclip hinzugefügt: %s",
        "Clip animé ajouté : %s",
        "Clip animado añadido: %s"
    ),
    arrayOf(
        "Önce başka bir animasyon projesi oluştur",
        "Create another animation project first",
        "Erstelle zuerst ein weiteres Animationsprojekt",
        "Crée d'abord un autre projet d'animation",
        "Crea primero otro proyecto de animación"
    ),
    arrayOf(
        "Hareketli klip: Animasyon › Hareketli klip ekle ile başka bir projeni sahneye göm; kendi zamanıyla oynar.",
        "Movie clip: embed another of your projects with Animation › Add movie clip; it plays on its own timeline.",
        "Movieclip: Bette mit Animation › Movieclip hinzufügen ein anderes Projekt ein; es läuft in seiner eigenen Zeit.",
        "Clip animé : intègre un autre de tes projets avec Animation › Ajouter un clip animé ; il joue à son propre rythme.",
        "Clip animado: inserta otro de tus proyectos con Animación › Añadir clip animado; se reproduce con su propio tiempo."
    ),
    arrayOf(
        "Kapalıyken klip bir kez oynar ve son karesinde kalır",
        "When off, the clip plays once and holds its last frame",
        "Wenn aus, läuft der Clip einmal und bleibt auf dem letzten Bild",
        "Désactivé, le clip joue une fois et reste sur sa dernière image",
        "Desactivado, el clip se reproduce una vez y se queda en su último fotograma"
    ),
    arrayOf(
        "Kuklaların ve çizimlerin arkasında çizilir",
        "Drawn behind puppets and drawings",
        "Wird hinter Puppen und Zeichnungen gezeichnet",
        "Dessiné derrière les marionnettes et les dessins",
        "Se dibuja detrás de marionetas y dibujos"
    ),

    // ---- Stretch ----------------------------------------------------------
    arrayOf("Esnet", "Stretch", "Dehnen", "Étirer", "Estirar"),
    arrayOf(
        "Kemiğin ucunu sürükle: kemik o yöne döner ve boyu uzar ya da kısalır; alt kemikler uçla birlikte kayar.",
        "Drag the end of a bone: it turns that way and gets longer or shorter; child bones move along with its tip.",
        "Ziehe das Ende eines Knochens: Er dreht sich dorthin und wird länger oder kürzer; untergeordnete Knochen wandern mit der Spitze.",
        "Fais glisser l'extrémité d'un os : il s'oriente dans cette direction et s'allonge ou raccourcit ; les os enfants suivent sa pointe.",
        "Arrastra el extremo de un hueso: gira hacia ahí y se alarga o acorta; los huesos hijos se mueven con su punta."
    ),

    // ---- Pivot ------------------------------------------------------------
    arrayOf("Pivot figürü", "Pivot figure", "Pivot-Figur", "Figurine Pivot", "Figura de Pivot"),
    arrayOf(
        "Pivot figürü açılamadı: %s",
        "Couldn't open the Pivot figure: %s",
        "Pivot-Figur konnte nicht geöffnet werden: %s",
        "Impossible d'ouvrir la figurine Pivot : %s",
        "No se pudo abrir la figura de Pivot: %s"
    ),
    arrayOf(
        "Pivot figürü eklendi: %d parça",
        "Pivot figure added: %d segments",
        "Pivot-Figur hinzugefügt: %d Segmente",
        "Figurine Pivot ajoutée : %d segments",
        "Figura de Pivot añadida: %d segmentos"
    ),

    // ---- PDF merge --------------------------------------------------------
    arrayOf("Dosyaları birleştir", "Combine files", "Dateien zusammenführen", "Combiner des fichiers", "Combinar archivos"),
    arrayOf("Dosyaları ekle", "Add files", "Dateien hinzufügen", "Ajouter des fichiers", "Añadir archivos"),
    arrayOf("Dosyaları ekle…", "Add files…", "Dateien hinzufügen…", "Ajouter des fichiers…", "Añadir archivos…"),
    arrayOf("Dosyalar…", "Files…", "Dateien…", "Fichiers…", "Archivos…"),
    arrayOf("Klasör…", "Folder…", "Ordner…", "Dossier…", "Carpeta…"),
    arrayOf("Küçük resimler", "Thumbnails", "Miniaturen", "Vignettes", "Miniaturas"),
    arrayOf("Seçenekler", "Options", "Optionen", "Options", "Opciones"),
    arrayOf("Birleştir", "Combine", "Zusammenführen", "Combiner", "Combinar"),
    arrayOf("Birleştiriliyor…", "Combining…", "Wird zusammengeführt…", "Combinaison…", "Combinando…"),
    arrayOf("Birleştirilemedi", "Couldn't combine", "Zusammenführen fehlgeschlagen", "Combinaison impossible", "No se pudo combinar"),
    arrayOf("Birleştirilecek dosyalar", "Files to combine", "Zusammenzuführende Dateien", "Fichiers à combiner", "Archivos para combinar"),
    arrayOf(
        "Birleştirmek istediğin PDF'leri ve görselleri aşağıdaki düğmeyle ekle ya da buraya sürükleyip bırak.",
        "Add the PDFs and images you want to combine with the button below, or drag and drop them here.",
        "Füge die PDFs und Bilder, die du zusammenführen möchtest, mit der Schaltfläche unten hinzu oder ziehe sie hierher.",
        "Ajoute les PDF et images à combiner avec le bouton ci-dessous, ou glisse-les ici.",
        "Añade los PDF e imágenes que quieras combinar con el botón de abajo, o arrástralos aquí."
    ),
    arrayOf(
        "Sırayı sürükleyerek değiştirebilir, her dosyadan istediğin sayfaları seçebilirsin.",
        "Drag to change the order, and pick the pages you want from each file.",
        "Ziehe, um die Reihenfolge zu ändern, und wähle aus jeder Datei die gewünschten Seiten.",
        "Fais glisser pour changer l'ordre et choisis les pages voulues dans chaque fichier.",
        "Arrastra para cambiar el orden y elige las páginas que quieras de cada archivo."
    ),
    arrayOf(
        "Dosya adlarıyla yer imleri ekle",
        "Add bookmarks from file names",
        "Lesezeichen aus Dateinamen hinzufügen",
        "Ajouter des signets à partir des noms de fichiers",
        "Añadir marcadores con los nombres de archivo"
    ),
    arrayOf(
        "Görselleri A4 sayfaya yerleştir",
        "Place images on A4 pages",
        "Bilder auf A4-Seiten setzen",
        "Placer les images sur des pages A4",
        "Colocar las imágenes en páginas A4"
    ),
    arrayOf("%d dosya · %d sayfa", "%d files · %d pages", "%d Dateien · %d Seiten", "%d fichiers · %d pages", "%d archivos · %d páginas"),
    arrayOf(
        "%d dosya atlandı (yalnız PDF ve görseller)",
        "%d files skipped (PDFs and images only)",
        "%d Dateien übersprungen (nur PDFs und Bilder)",
        "%d fichiers ignorés (PDF et images uniquement)",
        "%d archivos omitidos (solo PDF e imágenes)"
    ),
    arrayOf("%d / %d sayfa", "%d / %d pages", "%d / %d Seiten", "%d / %d pages", "%d / %d páginas"),
    arrayOf("Tümü (1-%d)", "All (1-%d)", "Alle (1-%d)", "Toutes (1-%d)", "Todas (1-%d)"),

    // ---- PDF tools --------------------------------------------------------
    arrayOf(
        "Sırala, sayfa seç, tek PDF yap",
        "Order, pick pages, make one PDF",
        "Ordnen, Seiten wählen, ein PDF erstellen",
        "Ordonne, choisis les pages, crée un PDF",
        "Ordena, elige páginas, crea un PDF"
    ),
    arrayOf(
        "Sırala, döndür, sil, ekle, çıkar",
        "Reorder, rotate, delete, insert, extract",
        "Sortieren, drehen, löschen, einfügen, extrahieren",
        "Réordonner, faire pivoter, supprimer, insérer, extraire",
        "Reordenar, girar, eliminar, insertar, extraer"
    ),
    arrayOf("PDF oluştur", "Create PDF", "PDF erstellen", "Créer un PDF", "Crear PDF"),
    arrayOf("Görsellerden ve PDF'lerden", "From images and PDFs", "Aus Bildern und PDFs", "À partir d'images et de PDF", "A partir de imágenes y PDF"),

    // ---- Templates --------------------------------------------------------
    arrayOf("Ne yaratmak istersin?", "What do you want to create?", "Was möchtest du erstellen?", "Que veux-tu créer ?", "¿Qué quieres crear?"),
    arrayOf("Boş proje", "Blank project", "Leeres Projekt", "Projet vierge", "Proyecto en blanco"),
    arrayOf("Tüm şablonlar", "All templates", "Alle Vorlagen", "Tous les modèles", "Todas las plantillas"),
    arrayOf("Saydam zemin", "Transparent background", "Transparenter Hintergrund", "Fond transparent", "Fondo transparente"),
    arrayOf("Kenar karartma", "Vignette", "Vignette", "Vignettage", "Viñeta"),
    arrayOf("Flaş", "Flash", "Blitz", "Flash", "Destello")
)

/**
 * Column 1 is English. For example, "Hızlı başla" maps to "Fast start" and "Hareketim %d" maps to
 * "My motion %d". associate builds the map in row order, and a later duplicate key overwrites an
 * earlier one.
 */
internal val MotionEn: Map<String, String> = M.associate { it[0] to it[1] }
/**
 * Column 2 is German. For example, "Geri çekil" maps to "Ausholen". Some German entries equal the
 * English ones ("Sepia", "Vignette"); that is allowed because only the keys must differ.
 */
internal val MotionDe: Map<String, String> = M.associate { it[0] to it[2] }
/**
 * Column 3 is French. Its entries keep the space before ":" and ";" and inside « », so they differ
 * from the other columns around the same placeholders. For example, "Pivot figürü açılamadı: %s"
 * maps to "Impossible d'ouvrir la figurine Pivot : %s".
 */
internal val MotionFr: Map<String, String> = M.associate { it[0] to it[3] }
/**
 * Column 4 is Spanish, the last index each row must have. For example, "Flaş" maps to "Destello".
 * Adding a sixth language means appending a column to every row and a map here reading it[5].
 */
internal val MotionEs: Map<String, String> = M.associate { it[0] to it[4] }
