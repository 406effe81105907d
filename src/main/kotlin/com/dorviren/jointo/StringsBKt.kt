/*
 * Holds batch B of the interface text as rows of five strings and turns them into one lookup map
 * per language, keyed by the Turkish text in column 0. The rows cover font choice and upload, font
 * pairings, photo effects, palettes, versions and brand templates. Each public map reads through
 * tableB, which appends FilmTypoRows and FilmMcpRows after rowsB before pairing keys with one
 * column. Nothing is built when the file loads except rowsB itself; each map does its own join and
 * pass on first access and then keeps the result. canvaBRows gives direct access to the raw rows
 * of this batch alone.
 */
package com.dorviren.jointo

// UI text, batch B. Each row holds the Turkish text (the lookup key) followed by
// English, German, French and Spanish.
private val rowsB: List<Array<String>> = listOf(
    // Font categories
    arrayOf("Yalın", "Sans", "Serifenlos", "Sans serif", "Sans serif"),
    arrayOf("Tırnaklı", "Serif", "Serif", "Serif", "Serif"),
    arrayOf("Gösterişli", "Display", "Display", "Fantaisie", "Decorativa"),
    // User fonts
    arrayOf("Yalnızca TTF ya da OTF yazı tipi dosyası yüklenebilir.", "Only TTF or OTF font files can be uploaded.", "Nur TTF- oder OTF-Schriftdateien können hochgeladen werden.", "Seuls les fichiers de police TTF ou OTF peuvent être importés.", "Solo se pueden subir archivos de fuente TTF u OTF."),
    arrayOf("Yazı tipi dosyası çok büyük ya da okunamadı.", "The font file is too large or could not be read.", "Die Schriftdatei ist zu groß oder konnte nicht gelesen werden.", "Le fichier de police est trop volumineux ou illisible.", "El archivo de fuente es demasiado grande o no se pudo leer."),
    arrayOf("Bu dosya geçerli bir yazı tipi değil.", "This file is not a valid font.", "Diese Datei ist keine gültige Schrift.", "Ce fichier n’est pas une police valide.", "Este archivo no es una fuente válida."),
    arrayOf("Yüklenen yazı tipi", "Uploaded font", "Hochgeladene Schrift", "Police importée", "Fuente subida"),
    arrayOf("Yüklediğin", "Your upload", "Hochgeladen", "Importée", "Subida por ti"),
    arrayOf("Yazı tipi seç", "Choose a font", "Schrift wählen", "Choisir une police", "Elegir fuente"),
    arrayOf("Tüm yazı tipleri Türkçe karakterleri destekler.", "Every font supports Turkish characters.", "Alle Schriften unterstützen türkische Zeichen.", "Toutes les polices prennent en charge les caractères turcs.", "Todas las fuentes admiten caracteres turcos."),
    arrayOf("Yazı tipi ara…", "Search fonts…", "Schriften suchen…", "Rechercher une police…", "Buscar fuentes…"),
    arrayOf("Yazı tipi yükle (TTF / OTF)…", "Upload a font (TTF / OTF)…", "Schrift hochladen (TTF / OTF)…", "Importer une police (TTF / OTF)…", "Subir fuente (TTF / OTF)…"),
    arrayOf("Gömülü yazı tipleri SIL Open Font License (OFL) ile dağıtılır; lisans metinleri uygulama paketindedir.", "Bundled fonts are distributed under the SIL Open Font License (OFL); the licence texts ship with the app.", "Die mitgelieferten Schriften stehen unter der SIL Open Font License (OFL); die Lizenztexte liegen dem Programm bei.", "Les polices intégrées sont distribuées sous licence SIL Open Font License (OFL) ; les textes de licence sont fournis avec l’application.", "Las fuentes incluidas se distribuyen con la SIL Open Font License (OFL); los textos de licencia vienen con la aplicación."),
    arrayOf("Yazı tipi yükle", "Upload a font", "Schrift hochladen", "Importer une police", "Subir fuente"),
    arrayOf("TTF ya da OTF dosyası seç; projeyle birlikte paketlenir ve buluta eşitlenir.", "Choose a TTF or OTF file; it is packaged with the project and synced to the cloud.", "Wähle eine TTF- oder OTF-Datei; sie wird mit dem Projekt gepackt und in die Cloud synchronisiert.", "Choisis un fichier TTF ou OTF ; il est empaqueté avec le projet et synchronisé dans le cloud.", "Elige un archivo TTF u OTF; se empaqueta con el proyecto y se sincroniza en la nube."),
    arrayOf("Lisans uyarısı: yalnızca kullanma ve paylaşma hakkın olan yazı tiplerini yükle. Yazı tipi dosyası projeyle birlikte .jointo paketine ve bulut hesabına kopyalanır; ticari yazı tiplerinin lisansı buna izin vermeyebilir.", "Licence notice: only upload fonts you have the right to use and share. The font file is copied into the .jointo package and your cloud account with the project; commercial font licences may not allow this.", "Lizenzhinweis: Lade nur Schriften hoch, die du nutzen und weitergeben darfst. Die Schriftdatei wird mit dem Projekt in das .jointo-Paket und dein Cloud-Konto kopiert; kommerzielle Schriftlizenzen erlauben das eventuell nicht.", "Avertissement de licence : n’importe que des polices que tu as le droit d’utiliser et de partager. Le fichier est copié avec le projet dans le paquet .jointo et dans ton compte cloud ; les licences commerciales peuvent l’interdire.", "Aviso de licencia: sube solo fuentes que tengas derecho a usar y compartir. El archivo se copia con el proyecto en el paquete .jointo y en tu cuenta en la nube; las licencias comerciales pueden no permitirlo."),
    arrayOf("“%s” bazı Türkçe karakterleri (ğ, ş, ı, İ…) içermiyor; bu harfler yedek yazı tipiyle görünür.", "“%s” lacks some Turkish characters (ğ, ş, ı, İ…); those letters will use a fallback font.", "„%s“ enthält einige türkische Zeichen (ğ, ş, ı, İ…) nicht; diese Buchstaben erscheinen in einer Ersatzschrift.", "« %s » ne contient pas certains caractères turcs (ğ, ş, ı, İ…) ; ces lettres s’afficheront avec une police de secours.", "«%s» no incluye algunos caracteres turcos (ğ, ş, ı, İ…); esas letras usarán una fuente de reserva."),
    arrayOf("Yine de kullan", "Use it anyway", "Trotzdem verwenden", "L’utiliser quand même", "Usarla de todos modos"),
    arrayOf("Lisansı kabul ediyorum, dosya seç…", "I accept the licence, choose a file…", "Ich akzeptiere die Lizenz, Datei wählen…", "J’accepte la licence, choisir un fichier…", "Acepto la licencia, elegir archivo…"),
    // Pairing suggestions
    arrayOf("Eşleştirme önerileri", "Pairing suggestions", "Kombinationsvorschläge", "Associations suggérées", "Combinaciones sugeridas"),
    arrayOf("Başlık ve gövde yazı tipini birlikte uygula: büyük yazılar başlık, diğerleri gövde yazı tipini alır.", "Apply heading and body fonts together: large texts get the heading font, the rest get the body font.", "Überschrift- und Fließtextschrift gemeinsam anwenden: große Texte erhalten die Überschrift, die übrigen die Fließtextschrift.", "Applique ensemble les polices de titre et de texte : les grands textes prennent la police de titre, les autres celle du texte.", "Aplica juntas la fuente de título y de cuerpo: los textos grandes reciben la de título y el resto la de cuerpo."),
    arrayOf("Tüm eşleştirmeler (%d)", "All pairings (%d)", "Alle Kombinationen (%d)", "Toutes les associations (%d)", "Todas las combinaciones (%d)"),
    arrayOf("Projede yazı yok", "The project has no text", "Das Projekt enthält keinen Text", "Le projet ne contient aucun texte", "El proyecto no tiene texto"),
    arrayOf("“%s” eşleştirmesi uygulandı", "“%s” pairing applied", "Kombination „%s“ angewendet", "Association « %s » appliquée", "Combinación «%s» aplicada"),
    arrayOf("Marka yazı tipleri", "Brand fonts", "Markenschriften", "Polices de marque", "Fuentes de marca"),
    arrayOf("%d yüklenen", "%d uploaded", "%d hochgeladen", "%d importée(s)", "%d subidas"),
    arrayOf("Gövde yazı tipi yeni yazılarda hazır gelir; eşleştirme önerileri başlıkları da uygular.", "The body font is preset for new texts; pairing suggestions also set headings.", "Die Fließtextschrift ist für neue Texte voreingestellt; Kombinationsvorschläge setzen auch Überschriften.", "La police de texte est prête pour les nouveaux textes ; les associations appliquent aussi les titres.", "La fuente de cuerpo viene preparada en los textos nuevos; las combinaciones también aplican los títulos."),
    arrayOf("Yazı tipi yükle…", "Upload a font…", "Schrift hochladen…", "Importer une police…", "Subir fuente…"),
    arrayOf("Başlık", "Heading", "Überschrift", "Titre", "Título"),
    arrayOf("Gövde", "Body", "Fließtext", "Texte", "Cuerpo"),
    // Pairing names
    arrayOf("Zarif dergi", "Elegant magazine", "Elegantes Magazin", "Magazine élégant", "Revista elegante"),
    arrayOf("Kurumsal", "Corporate", "Geschäftlich", "Entreprise", "Corporativo"),
    arrayOf("Afiş", "Poster", "Plakat", "Affiche", "Cartel"),
    arrayOf("Moda", "Fashion", "Mode", "Mode", "Moda"),
    arrayOf("Güçlü", "Bold", "Kraftvoll", "Puissant", "Potente"),
    arrayOf("Yaz tatili", "Summer holiday", "Sommerurlaub", "Vacances d’été", "Vacaciones de verano"),
    arrayOf("Retro", "Retro", "Retro", "Rétro", "Retro"),
    arrayOf("Teknoloji", "Technology", "Technik", "Technologie", "Tecnología"),
    arrayOf("Kitap", "Book", "Buch", "Livre", "Libro"),
    arrayOf("Çocuk dostu", "Kid-friendly", "Kinderfreundlich", "Adapté aux enfants", "Para niños"),
    arrayOf("El yapımı", "Handmade", "Handgemacht", "Fait main", "Hecho a mano"),
    arrayOf("Davetiye", "Invitation", "Einladung", "Invitation", "Invitación"),
    arrayOf("Kafe menüsü", "Café menu", "Café-Karte", "Menu de café", "Menú de cafetería"),
    arrayOf("Kodlama", "Coding", "Programmieren", "Code", "Programación"),
    arrayOf("Sade", "Simple", "Schlicht", "Sobre", "Sencillo"),
    arrayOf("Daktilo hikâye", "Typewriter story", "Schreibmaschinen-Geschichte", "Récit à la machine", "Historia a máquina"),
    arrayOf("Mühendis", "Engineer", "Ingenieur", "Ingénieur", "Ingeniería"),
    // Effects & pickers
    arrayOf("Kilitli öğe düzenlenemez", "A locked element cannot be edited", "Ein gesperrtes Element kann nicht bearbeitet werden", "Un élément verrouillé ne peut pas être modifié", "Un elemento bloqueado no se puede editar"),
    arrayOf("Kırp…", "Crop…", "Zuschneiden…", "Recadrer…", "Recortar…"),
    arrayOf("Çevir", "Flip", "Spiegeln", "Retourner", "Voltear"),
    arrayOf("Hazır filtreler", "Filters", "Filter", "Filtres", "Filtros"),
    arrayOf("Filtre yoğunluğu", "Filter intensity", "Filterstärke", "Intensité du filtre", "Intensidad del filtro"),
    arrayOf("Ayarları sıfırla", "Reset adjustments", "Anpassungen zurücksetzen", "Réinitialiser les réglages", "Restablecer ajustes"),
    arrayOf("Özgün fotoğraf korunur; ayarlar istediğin an geri alınabilir ya da sıfırlanabilir.", "The original photo is kept; adjustments can be undone or reset at any time.", "Das Originalfoto bleibt erhalten; Anpassungen lassen sich jederzeit rückgängig machen oder zurücksetzen.", "La photo d’origine est conservée ; les réglages peuvent être annulés ou réinitialisés à tout moment.", "La foto original se conserva; los ajustes se pueden deshacer o restablecer cuando quieras."),
    arrayOf("Köşeleri sürükle, oranı seç; özgün fotoğraf korunur.", "Drag the corners and pick a ratio; the original photo is kept.", "Ziehe die Ecken und wähle ein Seitenverhältnis; das Originalfoto bleibt erhalten.", "Fais glisser les coins et choisis un format ; la photo d’origine est conservée.", "Arrastra las esquinas y elige una proporción; la foto original se conserva."),
    arrayOf("Düzelt", "Straighten", "Begradigen", "Redresser", "Enderezar"),
    arrayOf("90° döndür", "Rotate 90°", "90° drehen", "Pivoter de 90°", "Girar 90°"),
    arrayOf("Özgün", "Original", "Original", "Original", "Original"),
    arrayOf("Kontrast", "Contrast", "Kontrast", "Contraste", "Contraste"),
    arrayOf("Sıcaklık", "Temperature", "Farbtemperatur", "Température", "Temperatura"),
    arrayOf("Pozlama", "Exposure", "Belichtung", "Exposition", "Exposición"),
    arrayOf("Gölgeler", "Shadows", "Tiefen", "Ombres", "Sombras"),
    arrayOf("Vurgular", "Highlights", "Lichter", "Hautes lumières", "Luces"),
    arrayOf("Keskinlik", "Sharpness", "Schärfe", "Netteté", "Nitidez"),
    arrayOf("Bulanıklık", "Blur", "Unschärfe", "Flou", "Desenfoque"),
    arrayOf("Vinyet", "Vignette", "Vignette", "Vignette", "Viñeta"),
    arrayOf("Keçe dokusu", "Felt texture", "Filzstruktur", "Texture feutre", "Textura de fieltro"),
    arrayOf("Kâğıt dokusu", "Paper texture", "Papierstruktur", "Texture papier", "Textura de papel"),
    arrayOf("Eski fotoğraf", "Old photo", "Altes Foto", "Vieille photo", "Foto antigua"),
    arrayOf("Siyah-beyaz", "Black & white", "Schwarzweiß", "Noir et blanc", "Blanco y negro"),
    arrayOf("Kara film", "Noir", "Film noir", "Film noir", "Cine negro"),
    arrayOf("Canlı", "Vivid", "Lebendig", "Éclatant", "Vívido"),
    arrayOf("Sıcak", "Warm", "Warm", "Chaud", "Cálido"),
    arrayOf("Soğuk", "Cool", "Kühl", "Froid", "Frío"),
    arrayOf("Solgun", "Faded", "Verblasst", "Délavé", "Desvaído"),
    arrayOf("Pastel boya", "Crayon", "Pastellkreide", "Pastel gras", "Pastel"),
    arrayOf("Rüya", "Dream", "Traum", "Rêve", "Sueño"),
    arrayOf("Orman", "Forest", "Wald", "Forêt", "Bosque"),
    arrayOf("Fotoğraf ayarları", "Photo adjustments", "Fotoanpassungen", "Réglages photo", "Ajustes de foto"),
    arrayOf("Fotoğraf filtresi", "Photo filter", "Fotofilter", "Filtre photo", "Filtro de foto"),
    // Palette card
    arrayOf("“%s” marka kitine eklendi", "“%s” added to the brand kit", "„%s“ zum Markenkit hinzugefügt", "« %s » ajouté au kit de marque", "«%s» añadido al kit de marca"),
    arrayOf("Renk paletleri", "Colour palettes", "Farbpaletten", "Palettes de couleurs", "Paletas de colores"),
    arrayOf("Henüz marka paletin yok: görselden çıkar, uyumlu palet üret ya da hazır bir palet ekle.", "No brand palettes yet: extract one from an image, generate a harmony or add a ready-made palette.", "Noch keine Markenpaletten: aus einem Bild extrahieren, eine harmonische Palette erzeugen oder eine fertige hinzufügen.", "Pas encore de palette de marque : extrais-en une d’une image, génère une harmonie ou ajoute une palette prête.", "Aún no tienes paletas de marca: extrae una de una imagen, genera una armonía o añade una paleta lista."),
    arrayOf("Görselden palet çıkar", "Extract a palette from an image", "Palette aus Bild extrahieren", "Extraire une palette d’une image", "Extraer paleta de una imagen"),
    arrayOf("Logodan çıkar", "From logo", "Aus dem Logo", "Depuis le logo", "Del logotipo"),
    arrayOf("Marka kitine ekle", "Add to brand kit", "Zum Markenkit hinzufügen", "Ajouter au kit de marque", "Añadir al kit de marca"),
    arrayOf("Görselden", "From image", "Aus Bild", "Depuis une image", "De imagen"),
    arrayOf("Marka renklerine ekle", "Add to brand colours", "Zu Markenfarben hinzufügen", "Ajouter aux couleurs de marque", "Añadir a colores de marca"),
    arrayOf("Uyumlu palet üret", "Generate a harmony", "Harmonische Palette erzeugen", "Générer une harmonie", "Generar armonía"),
    arrayOf("Hazır paletler", "Ready-made palettes", "Fertige Paletten", "Palettes prêtes", "Paletas listas"),
    arrayOf("Bir hazır palete tıklayınca marka kitine eklenir; renk penceresinde ilk sırada görünür.", "Click a ready-made palette to add it to the brand kit; it appears first in the colour window.", "Klicke auf eine fertige Palette, um sie zum Markenkit hinzuzufügen; sie erscheint zuerst im Farbfenster.", "Clique sur une palette prête pour l’ajouter au kit de marque ; elle apparaît en premier dans la fenêtre des couleurs.", "Haz clic en una paleta lista para añadirla al kit de marca; aparece primero en la ventana de color."),
    arrayOf("Belgedeki renkler", "Document colours", "Farben im Dokument", "Couleurs du document", "Colores del documento"),
    arrayOf("Tamamlayıcı", "Complementary", "Komplementär", "Complémentaire", "Complementaria"),
    arrayOf("Analog", "Analogous", "Analog", "Analogue", "Análoga"),
    arrayOf("Üçlü", "Triadic", "Triade", "Triadique", "Tríada"),
    arrayOf("Ayrık tamamlayıcı", "Split complementary", "Geteilt komplementär", "Complémentaire divisée", "Complementaria dividida"),
    arrayOf("Tek renk", "Monochrome", "Monochrom", "Monochrome", "Monocromática"),
    // Ready-made palette names
    arrayOf("Keçe bahçe", "Felt garden", "Filzgarten", "Jardin de feutre", "Jardín de fieltro"),
    arrayOf("Keçe deniz", "Felt sea", "Filzmeer", "Mer de feutre", "Mar de fieltro"),
    arrayOf("Keçe şeker", "Felt candy", "Filzbonbon", "Bonbon de feutre", "Caramelo de fieltro"),
    arrayOf("Keçe orman", "Felt forest", "Filzwald", "Forêt de feutre", "Bosque de fieltro"),
    arrayOf("Kraft kâğıt", "Kraft paper", "Kraftpapier", "Papier kraft", "Papel kraft"),
    arrayOf("Kâğıt kesik", "Paper cut", "Scherenschnitt", "Papier découpé", "Papel recortado"),
    arrayOf("Gün batımı", "Sunset", "Sonnenuntergang", "Coucher de soleil", "Atardecer"),
    arrayOf("Okyanus", "Ocean", "Ozean", "Océan", "Océano"),
    arrayOf("Pastel rüya", "Pastel dream", "Pastelltraum", "Rêve pastel", "Sueño pastel"),
    arrayOf("Sonbahar", "Autumn", "Herbst", "Automne", "Otoño"),
    arrayOf("Nane", "Mint", "Minze", "Menthe", "Menta"),
    arrayOf("Lavanta", "Lavender", "Lavendel", "Lavande", "Lavanda"),
    arrayOf("Kahve dükkânı", "Coffee shop", "Kaffeehaus", "Café", "Cafetería"),
    arrayOf("Neon gece", "Neon night", "Neonnacht", "Nuit néon", "Noche de neón"),
    arrayOf("Toprak", "Earth", "Erde", "Terre", "Tierra"),
    arrayOf("Kurumsal mavi", "Corporate blue", "Firmenblau", "Bleu entreprise", "Azul corporativo"),
    arrayOf("Çocuk odası", "Kids’ room", "Kinderzimmer", "Chambre d’enfant", "Cuarto infantil"),
    arrayOf("Kış", "Winter", "Winter", "Hiver", "Invierno"),
    arrayOf("Bahar", "Spring", "Frühling", "Printemps", "Primavera"),
    arrayOf("Siyah beyaz", "Black and white", "Schwarz und Weiß", "Noir et blanc", "Blanco y negro"),
    arrayOf("Jointo", "Jointo", "Jointo", "Jointo", "Jointo"),
    // Revisions
    arrayOf("Adsız sürüm", "Untitled version", "Unbenannte Version", "Version sans nom", "Versión sin nombre"),
    arrayOf("“%s” sürümü kaydedildi", "Version “%s” saved", "Version „%s“ gespeichert", "Version « %s » enregistrée", "Versión «%s» guardada"),
    arrayOf("Sürüm açılamadı", "The version could not be opened", "Die Version konnte nicht geöffnet werden", "Impossible d’ouvrir la version", "No se pudo abrir la versión"),
    arrayOf("Sürümü geri yükle", "Restore version", "Version wiederherstellen", "Restaurer la version", "Restaurar versión"),
    arrayOf("Sürüm geri yüklendi: %s", "Version restored: %s", "Version wiederhergestellt: %s", "Version restaurée : %s", "Versión restaurada: %s"),
    arrayOf("Sürüm olarak adlandır", "Name this version", "Als Version benennen", "Nommer cette version", "Nombrar esta versión"),
    arrayOf("Sürüm olarak adlandır…", "Name this version…", "Als Version benennen…", "Nommer cette version…", "Nombrar esta versión…"),
    arrayOf("Bu hâli adıyla sakla; adlandırılmış sürümler hiç silinmez.", "Keep this state under a name; named versions are never deleted.", "Bewahre diesen Stand unter einem Namen auf; benannte Versionen werden nie gelöscht.", "Conserve cet état sous un nom ; les versions nommées ne sont jamais supprimées.", "Guarda este estado con un nombre; las versiones con nombre nunca se eliminan."),
    arrayOf("Örn. Müşteriye giden", "E.g. Sent to the client", "Z. B. An den Kunden geschickt", "Ex. Envoyé au client", "P. ej. Enviada al cliente"),
    arrayOf("Sürümler", "Versions", "Versionen", "Versions", "Versiones"),
    arrayOf("Sürümler…", "Versions…", "Versionen…", "Versions…", "Versiones…"),
    arrayOf("Jointo her kayıtta bir sürüm saklar: son bir saatte her kayıt, sonra saatlik ve günlük.", "Jointo keeps a version on every save: every save in the last hour, then hourly and daily.", "Jointo speichert bei jedem Sichern eine Version: in der letzten Stunde jede, danach stündlich und täglich.", "Jointo garde une version à chaque enregistrement : toutes durant la dernière heure, puis par heure et par jour.", "Jointo guarda una versión en cada guardado: todas en la última hora, luego por hora y por día."),
    arrayOf("Adlandırılmış sürümleri buluta eşitle", "Sync named versions to the cloud", "Benannte Versionen in die Cloud synchronisieren", "Synchroniser les versions nommées dans le cloud", "Sincronizar versiones con nombre en la nube"),
    arrayOf("Proje kopyası olarak hesabına yüklenir; diğer sürümler yalnızca bu bilgisayarda.", "Uploaded to your account as a project copy; other versions stay on this computer only.", "Wird als Projektkopie in dein Konto hochgeladen; andere Versionen bleiben nur auf diesem Computer.", "Envoyée sur ton compte comme copie du projet ; les autres versions restent sur cet ordinateur.", "Se sube a tu cuenta como copia del proyecto; las demás versiones se quedan en este ordenador."),
    arrayOf("Henüz sürüm yok. Proje kaydedildikçe burada görünür.", "No versions yet. They appear here as the project is saved.", "Noch keine Versionen. Sie erscheinen hier, sobald das Projekt gespeichert wird.", "Aucune version pour l’instant. Elles apparaissent ici à chaque enregistrement.", "Aún no hay versiones. Aparecen aquí a medida que se guarda el proyecto."),
    arrayOf("Şimdiki", "Current", "Aktuell", "Actuelle", "Actual"),
    arrayOf("Önizle", "Preview", "Vorschau", "Aperçu", "Vista previa"),
    arrayOf("Adlandır", "Name", "Benennen", "Nommer", "Nombrar"),
    arrayOf("Bu sürümü geri yükle", "Restore this version", "Diese Version wiederherstellen", "Restaurer cette version", "Restaurar esta versión"),
    arrayOf("Kopya olarak aç", "Open as a copy", "Als Kopie öffnen", "Ouvrir une copie", "Abrir como copia"),
    arrayOf("Geri yükleme tek adımdır: Düzenle › Geri al ile önceki hâline dönersin; önceki hâl de sürümlerde kalır.", "Restoring is a single step: Edit › Undo takes you back, and the previous state also stays in the versions.", "Wiederherstellen ist ein einzelner Schritt: Mit Bearbeiten › Rückgängig kehrst du zurück; der vorherige Stand bleibt auch in den Versionen.", "La restauration est une seule étape : Édition › Annuler te ramène en arrière, et l’état précédent reste aussi dans les versions.", "Restaurar es un solo paso: Editar › Deshacer te devuelve al estado anterior, que también queda en las versiones."),
    arrayOf("Sürümü adlandır", "Name version", "Version benennen", "Nommer la version", "Nombrar versión"),
    arrayOf("Adı boş bırakırsan sürüm yeniden seyreltilebilir.", "If you leave the name empty, the version may be thinned out again.", "Ohne Namen kann die Version wieder ausgedünnt werden.", "Sans nom, la version peut à nouveau être éclaircie.", "Si dejas el nombre vacío, la versión puede volver a depurarse."),
    arrayOf("Sürüm adı", "Version name", "Versionsname", "Nom de la version", "Nombre de la versión"),
    // Brand templates
    arrayOf("Marka şablonu olarak kaydet", "Save as brand template", "Als Markenvorlage speichern", "Enregistrer comme modèle de marque", "Guardar como plantilla de marca"),
    arrayOf("Marka şablonu olarak kaydet…", "Save as brand template…", "Als Markenvorlage speichern…", "Enregistrer comme modèle de marque…", "Guardar como plantilla de marca…"),
    arrayOf("Kilitli öğeler (logo, renk, konum) şablondan açılan projelerde değişmez; diğerleri düzenlenebilir.", "Locked elements (logo, colour, position) stay fixed in projects made from the template; everything else is editable.", "Gesperrte Elemente (Logo, Farbe, Position) bleiben in Projekten aus der Vorlage unverändert; alles andere ist bearbeitbar.", "Les éléments verrouillés (logo, couleur, position) restent fixes dans les projets créés depuis le modèle ; le reste est modifiable.", "Los elementos bloqueados (logotipo, color, posición) no cambian en los proyectos creados con la plantilla; lo demás se puede editar."),
    arrayOf("Kilitlenecek öğeler", "Elements to lock", "Zu sperrende Elemente", "Éléments à verrouiller", "Elementos a bloquear"),
    arrayOf("Seçili öğeler (%d)", "Selected elements (%d)", "Ausgewählte Elemente (%d)", "Éléments sélectionnés (%d)", "Elementos seleccionados (%d)"),
    arrayOf("Yazılar dışında hepsi", "All except texts", "Alle außer Texten", "Tout sauf les textes", "Todo menos los textos"),
    arrayOf("Hiçbiri", "None", "Keine", "Aucun", "Ninguno"),
    arrayOf("İpucu: logoyu ve marka şeritlerini seçip kaydet; başlık ve metinler düzenlenebilir kalsın.", "Tip: select the logo and brand bands before saving so headings and texts stay editable.", "Tipp: Wähle vor dem Speichern Logo und Markenstreifen aus, damit Überschriften und Texte bearbeitbar bleiben.", "Astuce : sélectionne le logo et les bandeaux de marque avant d’enregistrer pour que titres et textes restent modifiables.", "Consejo: selecciona el logotipo y las franjas de marca antes de guardar para que títulos y textos sigan siendo editables."),
    arrayOf("“%s” marka şablonu kaydedildi", "Brand template “%s” saved", "Markenvorlage „%s“ gespeichert", "Modèle de marque « %s » enregistré", "Plantilla de marca «%s» guardada"),
    arrayOf("Marka şablonu kaydedilemedi", "The brand template could not be saved", "Die Markenvorlage konnte nicht gespeichert werden", "Impossible d’enregistrer le modèle de marque", "No se pudo guardar la plantilla de marca"),
    arrayOf("Marka şablonları", "Brand templates", "Markenvorlagen", "Modèles de marque", "Plantillas de marca"),
    arrayOf("Editörde Dosya › Marka şablonu olarak kaydet ile logonu ve renklerini kilitleyip şablon yap.", "In the editor, use File › Save as brand template to lock your logo and colours into a template.", "Nutze im Editor Datei › Als Markenvorlage speichern, um Logo und Farben in einer Vorlage zu sperren.", "Dans l’éditeur, utilise Fichier › Enregistrer comme modèle de marque pour verrouiller ton logo et tes couleurs dans un modèle.", "En el editor, usa Archivo › Guardar como plantilla de marca para bloquear tu logotipo y colores en una plantilla."),
    arrayOf("Proje oluşturulamadı", "The project could not be created", "Das Projekt konnte nicht erstellt werden", "Impossible de créer le projet", "No se pudo crear el proyecto"),
    arrayOf("Şablonu sil", "Delete template", "Vorlage löschen", "Supprimer le modèle", "Eliminar plantilla"),
    arrayOf("Şablonlar proje gibi buluta eşitlenir; kilitler yalnızca şablonun kendisinde açılabilir.", "Templates sync to the cloud like projects; locks can only be opened in the template itself.", "Vorlagen werden wie Projekte in die Cloud synchronisiert; Sperren lassen sich nur in der Vorlage selbst lösen.", "Les modèles se synchronisent dans le cloud comme des projets ; les verrous ne s’ouvrent que dans le modèle lui-même.", "Las plantillas se sincronizan en la nube como proyectos; los bloqueos solo se abren en la propia plantilla."),
    arrayOf("Marka şablonunun kilitli öğesi değiştirilemez", "A locked brand template element cannot be changed", "Ein gesperrtes Element der Markenvorlage kann nicht geändert werden", "Un élément verrouillé du modèle de marque ne peut pas être modifié", "Un elemento bloqueado de la plantilla de marca no se puede cambiar"),
    arrayOf("1 kilitli öğe", "1 locked element", "1 gesperrtes Element", "1 élément verrouillé", "1 elemento bloqueado"),
    arrayOf("%d kilitli öğe", "%d locked elements", "%d gesperrte Elemente", "%d éléments verrouillés", "%d elementos bloqueados"),
)

// Maps each Turkish key of this batch and the film batches to the text in column i.
private fun tableB(i: Int): Map<String, String> =
    (rowsB + FilmTypoRows + FilmMcpRows).associate { it[0] to it[i] }

/**
 * Column 1 is English. The lazy delegate runs tableB(1) on the first read and then returns that
 * same map, using Kotlin's default synchronized mode, so threads racing on the first read share
 * one map. Lookups match the exact string: CanvaBEn["Kırp…"] gives "Crop…", while "Kırp" without
 * the ellipsis gives null. "Siyah-beyaz" and "Siyah beyaz" are separate keys, yielding "Black &
 * white" and "Black and white". If the initializer throws, for example on a row that is too short,
 * nothing is stored and the next read tries again.
 */
val CanvaBEn: Map<String, String> by lazy { tableB(1) }
/**
 * Column 2 is German. It is built from the same three joined row lists, and the same rules apply:
 * on a duplicate key the later row wins, and every row needs at least five entries.
 */
val CanvaBDe: Map<String, String> by lazy { tableB(2) }
/**
 * Column 3 is French. The French text uses a non-breaking space inside « » and before colons and
 * semicolons. Lookups do not depend on this, because only column 0 acts as the key.
 */
val CanvaBFr: Map<String, String> by lazy { tableB(3) }
/**
 * Column 4 is Spanish, the last column, so every row must have at least five entries. The shortest
 * allowed row covers index 0 for the key and indexes 1 to 4 for the translations.
 */
val CanvaBEs: Map<String, String> by lazy { tableB(4) }

/**
 * This returns rowsB itself, the one list built when the file loads, and not a copy. It holds only
 * this batch. The film rows that tableB merges into the four maps are not in it, so code that
 * walks canvaBRows sees fewer keys than CanvaBEn and the other maps contain. Column 0 of each
 * array is the Turkish key, and columns 1 to 4 follow the same language order that the maps use.
 */
val canvaBRows: List<Array<String>>
    get() = rowsB
