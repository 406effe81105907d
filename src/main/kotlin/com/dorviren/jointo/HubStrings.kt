/*
 * Translates the main hub's Turkish interface strings into English, German, French and Spanish,
 * using the Turkish text itself as the lookup key. The table map is built when the object is first
 * initialized. Each row's array is read by position, so the fixed column order is the only link
 * between a row and the per-language maps. Each language property calls col with its own index the
 * first time it is read and keeps that map afterwards. Values come back raw, with %s and *…*
 * markers untouched, because nothing here formats or fills in text.
 */
package com.dorviren.jointo

/**
 * Ana hub metinleri için merkezi çeviri sözlüğü.
 *
 * Her Türkçe metin string anahtardır; [table] sözlüğünde karşılığı [en, de, fr, es]
 * sırasıyla tutulur. Placeholder (%s) anahtarla aynı düzende tutulur.
 */
object HubStrings {

    // anahtar (TR) → [en, de, fr, es]
    val table: Map<String, Array<String>> = mapOf(
        // --- Selamlama / altyazı ---
        "Merhaba, bugün ne *yaratmak* istersin?" to arrayOf("Hi! What would you like to *create* today?", "Hallo! Was möchtest du heute *erschaffen*?", "Bonjour ! Que veux-tu *créer* aujourd'hui ?", "¡Hola! ¿Qué quieres *crear* hoy?"),
        "Merhaba %s, bugün ne *yaratmak* istersin?" to arrayOf("Hi %s, what would you like to *create* today?", "Hallo %s, was möchtest du heute *erschaffen*?", "Bonjour %s, que veux-tu *créer* aujourd'hui ?", "Hola %s, ¿qué quieres *crear* hoy?"),
        "Çizgi film, video, sunum ve kurumsal belgeler — tek uygulamada." to arrayOf("Cartoons, videos, presentations and business documents — in one app.", "Zeichentrick, Video, Präsentationen und Geschäftsdokumente – in einer App.", "Dessins animés, vidéos, présentations et documents professionnels — dans une seule appli.", "Dibujos animados, vídeos, presentaciones y documentos de empresa, en una sola app."),
        // --- Kategoriler + alt başlıklar ---
        "Animasyon" to arrayOf("Animation", "Animation", "Animation", "Animación"),
        "Video & Film" to arrayOf("Video & Film", "Video & Film", "Vidéo & film", "Vídeo y cine"),
        "Video & Müzik" to arrayOf("Video & Music", "Video & Musik", "Vidéo & musique", "Vídeo y música"),
        "Müzik stüdyosu" to arrayOf("Music studio", "Musikstudio", "Studio musique", "Estudio de música"),
        "Sunum & Tasarım" to arrayOf("Slides & Design", "Präsentation & Design", "Présentation & design", "Presentación y diseño"),
        "Belge & PDF" to arrayOf("Docs & PDF", "Dokumente & PDF", "Documents & PDF", "Documentos y PDF"),
        "Eğitim" to arrayOf("Education", "Bildung", "Éducation", "Educación"),
        "Karakter yarat" to arrayOf("Create a character", "Figur erstellen", "Créer un personnage", "Crear personaje"),
        "Çizgi film" to arrayOf("Cartoon", "Zeichentrick", "Dessin animé", "Dibujo animado"),
        "3B sahne" to arrayOf("3D scene", "3D-Szene", "Scène 3D", "Escena 3D"),
        "Film kurgula" to arrayOf("Edit a film", "Film schneiden", "Monter un film", "Editar una película"),
        "Ekran kaydı" to arrayOf("Screen recording", "Bildschirmaufnahme", "Enregistrer l'écran", "Grabar pantalla"),
        "YouTube'a yükle" to arrayOf("Upload to YouTube", "Auf YouTube hochladen", "Publier sur YouTube", "Subir a YouTube"),
        "Yeni sunum" to arrayOf("New presentation", "Neue Präsentation", "Nouvelle présentation", "Nueva presentación"),
        "Sosyal medya" to arrayOf("Social media", "Social Media", "Réseaux sociaux", "Redes sociales"),
        "Poster & logo" to arrayOf("Poster & logo", "Poster & Logo", "Affiche & logo", "Póster y logo"),
        "PDF düzenle" to arrayOf("Edit a PDF", "PDF bearbeiten", "Modifier un PDF", "Editar PDF"),
        "Proforma & teklif" to arrayOf("Proforma & quote", "Proforma & Angebot", "Proforma & devis", "Proforma y presupuesto"),
        "İmzala" to arrayOf("Sign", "Unterschreiben", "Signer", "Firmar"),
        "Sınıf oluştur" to arrayOf("Create a class", "Klasse anlegen", "Créer une classe", "Crear una clase"),
        "Sınıfa katıl" to arrayOf("Join a class", "Klasse beitreten", "Rejoindre une classe", "Unirse a una clase"),
        "Ödevler" to arrayOf("Assignments", "Aufgaben", "Devoirs", "Tareas"),
        "YouTube'a yüklenecek video" to arrayOf("Video to upload to YouTube", "Video für YouTube", "Vidéo à publier sur YouTube", "Vídeo para subir a YouTube"),
        "İmzalanacak PDF" to arrayOf("PDF to sign", "Zu unterschreibende PDF", "PDF à signer", "PDF para firmar"),
        "Hayal et, canlandır, paylaş!" to arrayOf("Imagine, animate, share!", "Träumen, animieren, teilen!", "Imagine, anime, partage !", "¡Imagina, anima, comparte!"),
        "Kendi keçe karakterini yarat, hareket ver, saniyeler içinde video olarak paylaş." to arrayOf("Create your own felt character, bring it to life and share it as a video in seconds.", "Erstelle deine eigene Filzfigur, erwecke sie zum Leben und teile sie in Sekunden als Video.", "Crée ton personnage en feutrine, anime-le et partage-le en vidéo en quelques secondes.", "Crea tu propio personaje de fieltro, dale movimiento y compártelo como vídeo en segundos."),
        "PDF düzenle ve imzala" to arrayOf("Edit and sign PDFs", "PDFs bearbeiten und unterschreiben", "Modifie et signe tes PDF", "Edita y firma PDF"),
        "Metni değiştir, imza ekle, birleştir ve böl; proforma ve teklifleri şablondan hazırla." to arrayOf("Change text, add signatures, merge and split; create proformas and quotes from templates.", "Text ändern, Unterschrift einfügen, zusammenführen und teilen; Proformas und Angebote aus Vorlagen.", "Modifie le texte, ajoute une signature, fusionne et divise ; proformas et devis à partir de modèles.", "Cambia el texto, añade firmas, une y divide; crea proformas y presupuestos con plantillas."),
        "PDF aç" to arrayOf("Open a PDF", "PDF öffnen", "Ouvrir un PDF", "Abrir PDF"),
        "Sunum hazırla" to arrayOf("Build a presentation", "Präsentation erstellen", "Prépare une présentation", "Prepara una presentación"),
        "Hazır şablonlar, marka renklerin ve sunucu görünümüyle dakikalar içinde sunum; PowerPoint olarak da kaydet." to arrayOf("Ready-made templates, your brand colours and presenter view — slides in minutes, also saved as PowerPoint.", "Fertige Vorlagen, deine Markenfarben und Referentenansicht – in Minuten fertig, auch als PowerPoint.", "Modèles prêts, couleurs de ta marque et mode présentateur : une présentation en quelques minutes, aussi en PowerPoint.", "Plantillas listas, los colores de tu marca y vista del presentador: una presentación en minutos, también en PowerPoint."),
        "Sınıfını kur" to arrayOf("Set up your class", "Richte deine Klasse ein", "Crée ta classe", "Crea tu clase"),
        "Sınıf aç, öğrencilerine kodu ver; ödevleri dağıt, teslimleri tek yerden incele." to arrayOf("Open a class, give your students the code, hand out assignments and review submissions in one place.", "Klasse anlegen, Code an die Schüler geben, Aufgaben verteilen und Abgaben an einem Ort prüfen.", "Ouvre une classe, donne le code aux élèves, distribue les devoirs et consulte les rendus au même endroit.", "Abre una clase, da el código a tus alumnos, reparte tareas y revisa las entregas en un solo lugar."),
        "Yapay zekâ ile çalış" to arrayOf("Work with AI", "Mit KI arbeiten", "Travailler avec l'IA", "Trabaja con IA"),
        "Claude gibi asistanları MCP ile bağla: animasyon, sunum ve belgeleri senin için hazırlasın, sen editörde canlı izle." to arrayOf("Connect assistants like Claude via MCP: they build animations, slides and documents for you while you watch live in the editor.", "Verbinde Assistenten wie Claude per MCP: Sie erstellen Animationen, Präsentationen und Dokumente, du siehst live im Editor zu.", "Connecte des assistants comme Claude via MCP : ils préparent animations, présentations et documents, tu regardes en direct dans l'éditeur.", "Conecta asistentes como Claude con MCP: preparan animaciones, presentaciones y documentos mientras lo ves en directo en el editor."),
        "Nasıl bağlanır?" to arrayOf("How to connect", "So verbindest du", "Comment se connecter", "Cómo conectar"),
        "Önceki" to arrayOf("Previous", "Zurück", "Précédent", "Anterior"),
        "Sonraki" to arrayOf("Next", "Weiter", "Suivant", "Siguiente"),
        "Claude gibi asistanlar Jointo'yu senin için kullanır: animasyon, film, sunum ve belge." to arrayOf("Assistants like Claude use Jointo for you: animation, film, slides and documents.", "Assistenten wie Claude bedienen Jointo für dich: Animation, Film, Präsentation und Dokument.", "Des assistants comme Claude utilisent Jointo pour toi : animation, film, présentation et document.", "Asistentes como Claude usan Jointo por ti: animación, película, presentación y documento."),
        "Bağlantı açık" to arrayOf("Connected", "Verbunden", "Active", "Activa"),
        "Bağlantı kapalı" to arrayOf("Off", "Aus", "Inactive", "Inactiva"),
        "Yapay zekâ ile çalış (MCP)" to arrayOf("Work with AI (MCP)", "Mit KI arbeiten (MCP)", "Travailler avec l'IA (MCP)", "Trabaja con IA (MCP)"),
        "Jointo'yu yapay zekâ asistanına bağla; yaptıklarını editörde canlı gör ve geri al." to arrayOf("Connect Jointo to your AI assistant; see its changes live in the editor and undo them.", "Verbinde Jointo mit deinem KI-Assistenten; sieh seine Änderungen live im Editor und mach sie rückgängig.", "Connecte Jointo à ton assistant IA ; vois ses modifications en direct dans l'éditeur et annule-les.", "Conecta Jointo a tu asistente de IA; mira sus cambios en directo en el editor y deshazlos."),
        // --- MCP yetenek alt başlıkları ---
        "Animasyon: karakter, sahne, hareket ve 3B" to arrayOf("Animation: characters, scenes, motion and 3D", "Animation: Figuren, Szenen, Bewegung und 3D", "Animation : personnages, scènes, mouvements et 3D", "Animación: personajes, escenas, movimiento y 3D"),
        "Film: kurgu, yazı, müzik ve dışa aktarma" to arrayOf("Film: editing, titles, music and export", "Film: Schnitt, Text, Musik und Export", "Film : montage, textes, musique et export", "Película: montaje, textos, música y exportación"),
        "Sunum ve belge: şablondan sunum, proforma, PDF düzenleme" to arrayOf("Slides and documents: decks from templates, proformas, PDF editing", "Präsentation und Dokument: Vorlagen, Proformas, PDF-Bearbeitung", "Présentations et documents : modèles, proformas, modification de PDF", "Presentaciones y documentos: plantillas, proformas, edición de PDF"),
        "Video" to arrayOf("Video", "Video", "Vidéo", "Vídeo"),
        "Sunum" to arrayOf("Slides", "Präsentation", "Présentation", "Presentación"),
        "Belge" to arrayOf("Document", "Dokument", "Document", "Documento"),
        "3B" to arrayOf("3D", "3D", "3D", "3D"),
        "PDF" to arrayOf("PDF", "PDF", "PDF", "PDF"),
        "Pro'ya yükselt" to arrayOf("Upgrade to Pro", "Auf Pro upgraden", "Passer à Pro", "Pasar a Pro"),
        "Menü" to arrayOf("Menu", "Menü", "Menu", "Menú"),
        "Son çalışmalar" to arrayOf("Recent work", "Zuletzt bearbeitet", "Travaux récents", "Trabajos recientes"),
        "Açtığın projeler, filmler, sunumlar ve belgeler burada görünür." to arrayOf("Projects, films, presentations and documents you open appear here.", "Geöffnete Projekte, Filme, Präsentationen und Dokumente erscheinen hier.", "Les projets, films, présentations et documents que tu ouvres apparaissent ici.", "Aquí aparecen los proyectos, películas, presentaciones y documentos que abras."),
        "Son açtığın projeler, filmler, sunumlar ve belgeler" to arrayOf("Projects, films, presentations and documents you opened recently", "Zuletzt geöffnete Projekte, Filme, Präsentationen und Dokumente", "Projets, films, présentations et documents ouverts récemment", "Proyectos, películas, presentaciones y documentos abiertos recientemente"),
        "Jointo'yu ne için kullanacaksın?" to arrayOf("What will you use Jointo for?", "Wofür wirst du Jointo nutzen?", "Pour quoi utiliseras-tu Jointo ?", "¿Para qué usarás Jointo?"),
        "Birden çok seçebilirsin. Ana sayfa buna göre sıralanır; Ayarlar'dan değiştirebilirsin." to arrayOf("Pick as many as you like. The home page is ordered accordingly; change it any time in Settings.", "Mehrfachauswahl möglich. Die Startseite wird danach sortiert; in den Einstellungen änderbar.", "Plusieurs choix possibles. L'accueil s'organise en conséquence ; modifiable dans les Réglages.", "Puedes elegir varias. La página de inicio se ordena según tu elección; cámbialo en Ajustes."),
        "Sanatçı / Animatör" to arrayOf("Artist / Animator", "Künstler / Animator", "Artiste / Animateur", "Artista / Animador"),
        "Karakter, çizgi film, 3B sahne" to arrayOf("Characters, cartoons, 3D scenes", "Figuren, Zeichentrick, 3D-Szenen", "Personnages, dessins animés, scènes 3D", "Personajes, dibujos animados, escenas 3D"),
        "İçerik üreticisi" to arrayOf("Content creator", "Content Creator", "Créateur de contenu", "Creador de contenido"),
        "Video, sosyal medya, YouTube" to arrayOf("Video, social media, YouTube", "Video, Social Media, YouTube", "Vidéo, réseaux sociaux, YouTube", "Vídeo, redes sociales, YouTube"),
        "Şirket / Ofis" to arrayOf("Business / Office", "Unternehmen / Büro", "Entreprise / Bureau", "Empresa / Oficina"),
        "Sunum, PDF, proforma ve teklif" to arrayOf("Slides, PDFs, proformas and quotes", "Präsentationen, PDFs, Proformas und Angebote", "Présentations, PDF, proformas et devis", "Presentaciones, PDF, proformas y presupuestos"),
        "Öğretmen / Öğrenci" to arrayOf("Teacher / Student", "Lehrkraft / Schüler", "Enseignant / Élève", "Profesor / Alumno"),
        "Sınıf, ödev, ders sunumu" to arrayOf("Classes, assignments, lesson slides", "Klassen, Aufgaben, Unterrichtsfolien", "Classes, devoirs, supports de cours", "Clases, tareas, presentaciones de clase"),
        "Şimdilik atla" to arrayOf("Skip for now", "Jetzt überspringen", "Passer pour l'instant", "Omitir por ahora"),
        "Devam" to arrayOf("Continue", "Weiter", "Continuer", "Continuar"),
        "Seçilmedi" to arrayOf("Not chosen", "Nicht gewählt", "Non choisi", "Sin elegir"),
        "Jointo'yu ne için kullanıyorsun?" to arrayOf("What do you use Jointo for?", "Wofür nutzt du Jointo?", "Pour quoi utilises-tu Jointo ?", "¿Para qué usas Jointo?"),
        "Belgeler & PDF" to arrayOf("Docs & PDF", "Dokumente & PDF", "Documents & PDF", "Documentos y PDF"),
        "Sunumlar" to arrayOf("Presentations", "Präsentationen", "Présentations", "Presentaciones"),
        "Sınıflarım" to arrayOf("My classes", "Meine Klassen", "Mes classes", "Mis clases"),
        "Dersler" to arrayOf("Lessons", "Lektionen", "Leçons", "Lecciones"),
        "Animasyon projelerin, 3B sahnelerin ve keçe karakterlerin." to arrayOf("Your animation projects, 3D scenes and felt characters.", "Deine Animationsprojekte, 3D-Szenen und Filzfiguren.", "Tes projets d'animation, scènes 3D et personnages en feutrine.", "Tus proyectos de animación, escenas 3D y personajes de fieltro."),
        "Filmlerin, ekran kayıtların ve videoların." to arrayOf("Your films, screen recordings and videos.", "Deine Filme, Bildschirmaufnahmen und Videos.", "Tes films, enregistrements d'écran et vidéos.", "Tus películas, grabaciones de pantalla y vídeos."),
        // --- Kenar çubuğu ---
        "Marka kiti" to arrayOf("Brand kit", "Markenkit", "Kit de marque", "Kit de marca"),
        "Paylaşılanlar" to arrayOf("Shared", "Geteilt", "Partagés", "Compartidos"),
        "Favoriler" to arrayOf("Favorites", "Favoriten", "Favoris", "Favoritos"),
        "Son dosyalar" to arrayOf("Recent files", "Zuletzt verwendet", "Fichiers récents", "Archivos recientes"),
        "Çöp kutusu" to arrayOf("Trash", "Papierkorb", "Corbeille", "Papelera"),
    )

    /** [table]'dan dile göre düzleştirilmiş sözlükler. en/de/fr/es */
    private fun col(i: Int): Map<String, String> = table.mapValues { it.value[i] }
    /**
     * Column 0 is English. The lazy delegate runs col(0) once, on first read, in Kotlin's default
     * synchronized mode, so concurrent first reads still build a single map. col goes through
     * every row of table and keeps only array element 0, which gives a new map with exactly the
     * same key set as table. For example, en["Önceki"] is "Previous", and en["Merhaba %s, bugün ne
     * *yaratmak* istersin?"] is "Hi %s, what would you like to *create* today?" with %s still
     * unfilled. A key has to match character for character, including the em dash and "â", and any
     * other text gives null.
     */
    val en: Map<String, String> by lazy { col(0) }
    /**
     * Column 1 is German. It shares the same key set as en, so a key that is present in one
     * language is present in all of them. For example, de["Sonraki"] is "Weiter". "Devam" also
     * maps to "Weiter", so two Turkish keys can give the same translation. A reverse lookup from
     * German back to Turkish would therefore be ambiguous.
     */
    val de: Map<String, String> by lazy { col(1) }
    /**
     * Column 2 is French. Its values keep the space that French typing puts before "?", "!", ":"
     * and ";", as in "Bonjour ! Que veux-tu *créer* aujourd'hui ?". Code that compares or trims
     * these strings has to allow for that space. The *…* markers are copied exactly as they appear
     * in the key.
     */
    val fr: Map<String, String> by lazy { col(2) }
    /**
     * Column 3 is Spanish and the last index a row has to supply. Adding a fifth language means
     * adding an entry to every row of table and a new property that reads col(4). Any row left at
     * four entries would throw on the first read of that new property. mapOf keeps only the last
     * pair when the same key appears twice, so a repeated Turkish key would silently replace the
     * earlier translations in all four maps.
     */
    val es: Map<String, String> by lazy { col(3) }
}
