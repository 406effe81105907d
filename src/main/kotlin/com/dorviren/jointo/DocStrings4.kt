package com.dorviren.jointo

/**
 * Every entry's array has four elements, so an index from 0 to 3 picks one language for any key.
 * The keys in this map are all distinct, and mapOf keeps its entries in the order written. If a
 * later entry repeated a key, it would replace the earlier one. Placeholders appear in the key and
 * in each translation, as with "%d" in the slide deletion prompt. Any formatting applied to a
 * translated value therefore fills that placeholder in every language.
 */
object DocStrings4 {
    // Turkish source text mapped to its English, German, French and Spanish translations, in that order.
    val table = mapOf(
        "Bu metin PDF'te bir grubun içinde; yerinde düzenlenemiyor. Üstüne yeni bir yazı kutusu ekleyebilirsin." to arrayOf(
            "This text is inside a group in the PDF and can't be edited in place. You can add a new text box over it.",
            "Dieser Text liegt im PDF in einer Gruppe und kann nicht direkt bearbeitet werden. Du kannst ein neues Textfeld darüber legen.",
            "Ce texte est dans un groupe du PDF et ne peut pas être modifié sur place. Vous pouvez ajouter une nouvelle zone de texte par-dessus.",
            "Este texto está dentro de un grupo del PDF y no se puede editar en su lugar. Puede añadir un cuadro de texto nuevo encima."
        ),
        "Metin düzenleniyor: yazın, Esc vazgeçer, dışarı tıklamak onaylar" to arrayOf(
            "Editing text: type, Esc cancels, click outside to confirm",
            "Text wird bearbeitet: tippen, Esc bricht ab, Klick außerhalb bestätigt",
            "Modification du texte : tapez, Échap annule, cliquez à l’extérieur pour valider",
            "Editando texto: escriba, Esc cancela, haga clic fuera para confirmar"
        ),
        "Biçim kopyalandı" to arrayOf(
            "Style copied",
            "Format kopiert",
            "Style copié",
            "Estilo copiado"
        ),
        "Genişliğe sığdır" to arrayOf(
            "Fit width",
            "An Breite anpassen",
            "Ajuster à la largeur",
            "Ajustar al ancho"
        ),
        "Sayfaya sığdır" to arrayOf(
            "Fit page",
            "Ganze Seite",
            "Ajuster à la page",
            "Ajustar a la página"
        ),
        "Genişlik" to arrayOf(
            "Width",
            "Breite",
            "Largeur",
            "Ancho"
        ),
        "Sayfa" to arrayOf(
            "Page",
            "Seite",
            "Page",
            "Página"
        ),
        "PDF'i düzenle" to arrayOf(
            "Edit PDF",
            "PDF bearbeiten",
            "Modifier le PDF",
            "Editar PDF"
        ),
        "Metni düzenle" to arrayOf(
            "Edit text",
            "Text bearbeiten",
            "Modifier le texte",
            "Editar texto"
        ),
        "Belgedeki renkler" to arrayOf(
            "Document colours",
            "Farben im Dokument",
            "Couleurs du document",
            "Colores del documento"
        ),
        "Marka renkleri" to arrayOf(
            "Brand colours",
            "Markenfarben",
            "Couleurs de la marque",
            "Colores de marca"
        ),
        "Renkler" to arrayOf(
            "Colours",
            "Farben",
            "Couleurs",
            "Colores"
        ),
        "Özel renk (#RRGGBB)" to arrayOf(
            "Custom colour (#RRGGBB)",
            "Eigene Farbe (#RRGGBB)",
            "Couleur personnalisée (#RRGGBB)",
            "Color personalizado (#RRGGBB)"
        ),
        "Veriyi düzenle" to arrayOf(
            "Edit data",
            "Daten bearbeiten",
            "Modifier les données",
            "Editar datos"
        ),
        "Son kullanılanlar" to arrayOf(
            "Recently used",
            "Zuletzt verwendet",
            "Récemment utilisées",
            "Usadas recientemente"
        ),
        "Tüm yazı tipleri" to arrayOf(
            "All fonts",
            "Alle Schriften",
            "Toutes les polices",
            "Todas las fuentes"
        ),
        "Yazı boyutu" to arrayOf(
            "Font size",
            "Schriftgröße",
            "Taille de police",
            "Tamaño de fuente"
        ),
        "Boyut (pt)" to arrayOf(
            "Size (pt)",
            "Größe (pt)",
            "Taille (pt)",
            "Tamaño (pt)"
        ),
        "Küçült" to arrayOf(
            "Decrease",
            "Verkleinern",
            "Réduire",
            "Reducir"
        ),
        "Büyüt" to arrayOf(
            "Increase",
            "Vergrößern",
            "Agrandir",
            "Aumentar"
        ),
        "Kalın" to arrayOf(
            "Bold",
            "Fett",
            "Gras",
            "Negrita"
        ),
        "İtalik" to arrayOf(
            "Italic",
            "Kursiv",
            "Italique",
            "Cursiva"
        ),
        "Altı çizili" to arrayOf(
            "Underline",
            "Unterstrichen",
            "Souligné",
            "Subrayado"
        ),
        "Üstü çizili" to arrayOf(
            "Strikethrough",
            "Durchgestrichen",
            "Barré",
            "Tachado"
        ),
        "Yazı rengi" to arrayOf(
            "Text colour",
            "Textfarbe",
            "Couleur du texte",
            "Color del texto"
        ),
        "Vurgu rengi" to arrayOf(
            "Highlight colour",
            "Hervorhebungsfarbe",
            "Couleur de surlignage",
            "Color de resaltado"
        ),
        "Hizala" to arrayOf(
            "Align",
            "Ausrichten",
            "Aligner",
            "Alinear"
        ),
        "Liste" to arrayOf(
            "List",
            "Liste",
            "Liste",
            "Lista"
        ),
        "Aralık" to arrayOf(
            "Spacing",
            "Abstand",
            "Espacement",
            "Espaciado"
        ),
        "Harf aralığı" to arrayOf(
            "Letter spacing",
            "Zeichenabstand",
            "Espacement des lettres",
            "Espaciado entre letras"
        ),
        "Normal" to arrayOf(
            "Normal",
            "Normal",
            "Normal",
            "Normal"
        ),
        "Paragraf sonrası (pt)" to arrayOf(
            "Space after paragraph (pt)",
            "Abstand nach Absatz (pt)",
            "Espace après paragraphe (pt)",
            "Espacio tras el párrafo (pt)"
        ),
        "Diğer biçimler" to arrayOf(
            "More formatting",
            "Weitere Formate",
            "Plus de mise en forme",
            "Más formato"
        ),
        "BÜYÜK HARF" to arrayOf(
            "UPPERCASE",
            "GROSSBUCHSTABEN",
            "MAJUSCULES",
            "MAYÚSCULAS"
        ),
        "küçük harf" to arrayOf(
            "lowercase",
            "kleinbuchstaben",
            "minuscules",
            "minúsculas"
        ),
        "Biçimi temizle" to arrayOf(
            "Clear formatting",
            "Formatierung löschen",
            "Effacer la mise en forme",
            "Borrar formato"
        ),
        "Görseli değiştir" to arrayOf(
            "Replace image",
            "Bild ersetzen",
            "Remplacer l’image",
            "Reemplazar imagen"
        ),
        "Kırp" to arrayOf(
            "Crop",
            "Zuschneiden",
            "Rogner",
            "Recortar"
        ),
        "Yatay çevir" to arrayOf(
            "Flip horizontal",
            "Horizontal spiegeln",
            "Retourner horizontalement",
            "Voltear horizontal"
        ),
        "Dikey çevir" to arrayOf(
            "Flip vertical",
            "Vertikal spiegeln",
            "Retourner verticalement",
            "Voltear vertical"
        ),
        "Filtreler ve ayarlar" to arrayOf(
            "Filters and adjustments",
            "Filter und Anpassungen",
            "Filtres et réglages",
            "Filtros y ajustes"
        ),
        "Köşe yuvarlaklığı" to arrayOf(
            "Corner rounding",
            "Eckenrundung",
            "Arrondi des coins",
            "Redondeo de esquinas"
        ),
        "Daire" to arrayOf(
            "Circle",
            "Kreis",
            "Cercle",
            "Círculo"
        ),
        "Dolgu" to arrayOf(
            "Fill",
            "Füllung",
            "Remplissage",
            "Relleno"
        ),
        "Çizgi rengi" to arrayOf(
            "Line colour",
            "Linienfarbe",
            "Couleur du trait",
            "Color de línea"
        ),
        "Çizgi kalınlığı" to arrayOf(
            "Line width",
            "Linienstärke",
            "Épaisseur du trait",
            "Grosor de línea"
        ),
        "Şekle metin ekle" to arrayOf(
            "Add text to shape",
            "Text zur Form hinzufügen",
            "Ajouter du texte à la forme",
            "Añadir texto a la forma"
        ),
        "Mavi" to arrayOf(
            "Blue",
            "Blau",
            "Bleu",
            "Azul"
        ),
        "Lacivert" to arrayOf(
            "Navy",
            "Marineblau",
            "Bleu marine",
            "Azul marino"
        ),
        "Kalınlık" to arrayOf(
            "Thickness",
            "Stärke",
            "Épaisseur",
            "Grosor"
        ),
        "Diğer" to arrayOf(
            "More",
            "Mehr",
            "Plus",
            "Más"
        ),
        "Bir öne getir" to arrayOf(
            "Bring forward",
            "Eine Ebene nach vorne",
            "Avancer",
            "Traer adelante"
        ),
        "Bir arkaya gönder" to arrayOf(
            "Send backward",
            "Eine Ebene nach hinten",
            "Reculer",
            "Enviar atrás"
        ),
        "Sayfada yatay ortala" to arrayOf(
            "Centre horizontally on page",
            "Horizontal auf Seite zentrieren",
            "Centrer horizontalement sur la page",
            "Centrar horizontalmente en la página"
        ),
        "Sayfada dikey ortala" to arrayOf(
            "Centre vertically on page",
            "Vertikal auf Seite zentrieren",
            "Centrer verticalement sur la page",
            "Centrar verticalmente en la página"
        ),
        "Biçimi kopyala" to arrayOf(
            "Copy style",
            "Format kopieren",
            "Copier le style",
            "Copiar estilo"
        ),
        "Biçimi yapıştır" to arrayOf(
            "Paste style",
            "Format einfügen",
            "Coller le style",
            "Pegar estilo"
        ),
        "Kes" to arrayOf(
            "Cut",
            "Ausschneiden",
            "Couper",
            "Cortar"
        ),
        "Yapıştır" to arrayOf(
            "Paste",
            "Einfügen",
            "Coller",
            "Pegar"
        ),
        "Buraya imza ekle" to arrayOf(
            "Add signature here",
            "Unterschrift hier einfügen",
            "Ajouter une signature ici",
            "Añadir firma aquí"
        ),
        "Kırpmak için tutamakları sürükleyin · Esc ya da dışarı tıklayın: bitir" to arrayOf(
            "Drag the handles to crop · Esc or click outside: done",
            "Griffe ziehen zum Zuschneiden · Esc oder außerhalb klicken: fertig",
            "Faites glisser les poignées pour rogner · Échap ou clic à l’extérieur : terminer",
            "Arrastre los tiradores para recortar · Esc o clic fuera: terminar"
        ),
        "İmza eklendi: sürükleyerek taşıyın, köşelerden boyutlandırın" to arrayOf(
            "Signature added: drag to move, resize from the corners",
            "Unterschrift eingefügt: zum Verschieben ziehen, an den Ecken skalieren",
            "Signature ajoutée : faites-la glisser, redimensionnez par les coins",
            "Firma añadida: arrástrela para moverla, cambie el tamaño desde las esquinas"
        ),
        "Çizin, yazın ya da görselini yükleyin; kayıtlı imzalarınızı tek tıkla ekleyin" to arrayOf(
            "Draw, type or upload an image; add saved signatures in one click",
            "Zeichnen, tippen oder Bild hochladen; gespeicherte Unterschriften mit einem Klick einfügen",
            "Dessinez, tapez ou importez une image ; ajoutez vos signatures enregistrées en un clic",
            "Dibuje, escriba o suba una imagen; añada sus firmas guardadas con un clic"
        ),
        "Çiz" to arrayOf(
            "Draw",
            "Zeichnen",
            "Dessiner",
            "Dibujar"
        ),
        "Yaz" to arrayOf(
            "Type",
            "Tippen",
            "Taper",
            "Escribir"
        ),
        "Görsel yükle" to arrayOf(
            "Upload image",
            "Bild hochladen",
            "Importer une image",
            "Subir imagen"
        ),
        "Kayıtlı" to arrayOf(
            "Saved",
            "Gespeichert",
            "Enregistrées",
            "Guardadas"
        ),
        "Mürekkep" to arrayOf(
            "Ink",
            "Tinte",
            "Encre",
            "Tinta"
        ),
        "Buraya imzanızı çizin" to arrayOf(
            "Draw your signature here",
            "Unterschreiben Sie hier",
            "Dessinez votre signature ici",
            "Dibuje su firma aquí"
        ),
        "Adınız" to arrayOf(
            "Your name",
            "Ihr Name",
            "Votre nom",
            "Su nombre"
        ),
        "Adınız Soyadınız" to arrayOf(
            "Your Name",
            "Ihr Name",
            "Votre Nom",
            "Su Nombre"
        ),
        "İmzanızın fotoğrafını ya da taramasını seçin: beyaz zemin otomatik saydamlaşır, mürekkep seçtiğiniz renge boyanır." to arrayOf(
            "Choose a photo or scan of your signature: the white background becomes transparent and the ink takes the chosen colour.",
            "Wählen Sie ein Foto oder einen Scan Ihrer Unterschrift: Der weiße Hintergrund wird transparent, die Tinte erhält die gewählte Farbe.",
            "Choisissez une photo ou un scan de votre signature : le fond blanc devient transparent et l’encre prend la couleur choisie.",
            "Elija una foto o un escaneo de su firma: el fondo blanco se vuelve transparente y la tinta toma el color elegido."
        ),
        "İmza görseli" to arrayOf(
            "Signature image",
            "Unterschriftsbild",
            "Image de signature",
            "Imagen de firma"
        ),
        "Henüz kayıtlı imza yok: çizdiğiniz, yazdığınız ya da yüklediğiniz imzalar burada saklanır." to arrayOf(
            "No saved signatures yet: signatures you draw, type or upload are kept here.",
            "Noch keine gespeicherten Unterschriften: Gezeichnete, getippte oder hochgeladene Unterschriften werden hier gespeichert.",
            "Aucune signature enregistrée : celles que vous dessinez, tapez ou importez sont conservées ici.",
            "Aún no hay firmas guardadas: las que dibuje, escriba o suba se guardan aquí."
        ),
        "Ekle" to arrayOf(
            "Add",
            "Hinzufügen",
            "Ajouter",
            "Añadir"
        ),
        "Simgeyi değiştir" to arrayOf(
            "Replace icon",
            "Symbol ersetzen",
            "Remplacer l’icône",
            "Reemplazar icono"
        ),
        "Siyah-beyaz" to arrayOf(
            "Black and white",
            "Schwarzweiß",
            "Noir et blanc",
            "Blanco y negro"
        ),
        "Sepya" to arrayOf(
            "Sepia",
            "Sepia",
            "Sépia",
            "Sepia"
        ),
        "Parlaklık +" to arrayOf(
            "Brightness +",
            "Helligkeit +",
            "Luminosité +",
            "Brillo +"
        ),
        "Parlaklık \u2212" to arrayOf(
            "Brightness \u2212",
            "Helligkeit \u2212",
            "Luminosité \u2212",
            "Brillo \u2212"
        ),
        "Kontrast +" to arrayOf(
            "Contrast +",
            "Kontrast +",
            "Contraste +",
            "Contraste +"
        ),
        "Canlı" to arrayOf(
            "Vivid",
            "Lebendig",
            "Vif",
            "Vívido"
        ),
        "%d. slaytı sil?" to arrayOf(
            "Delete slide %d?",
            "Folie %d löschen?",
            "Supprimer la diapositive %d ?",
            "¿Eliminar la diapositiva %d?"
        ),
        "Sunumdaki tek slayt bu; silersen boş bir slayt kalır." to arrayOf(
            "This is the only slide; deleting it leaves an empty slide.",
            "Das ist die einzige Folie; beim Löschen bleibt eine leere Folie.",
            "C’est la seule diapositive ; la supprimer laisse une diapositive vide.",
            "Es la única diapositiva; si la eliminas queda una diapositiva vacía."
        ),
        "Slayt ve içindeki her şey silinir. Geri al (Ctrl+Z) ile geri getirebilirsin." to arrayOf(
            "The slide and everything on it will be deleted. You can bring it back with Undo (Ctrl+Z).",
            "Die Folie und alles darauf wird gelöscht. Mit Rückgängig (Strg+Z) holst du sie zurück.",
            "La diapositive et tout son contenu seront supprimés. Annuler (Ctrl+Z) la rétablit.",
            "Se eliminará la diapositiva y todo su contenido. Puedes recuperarla con Deshacer (Ctrl+Z)."
        ),
        "Bu görselin üstünde PDF metni var; taşınırsa metni örter. Önce metne tıklayıp düzenlenebilir yap." to arrayOf(
            "There is PDF text on top of this image; moving it would cover the text. Click the text first to make it editable.",
            "Über diesem Bild liegt PDF-Text; beim Verschieben würde es den Text verdecken. Klicke zuerst auf den Text, um ihn bearbeitbar zu machen.",
            "Du texte PDF est posé sur cette image ; la déplacer masquerait le texte. Cliquez d’abord sur le texte pour le rendre modifiable.",
            "Hay texto PDF encima de esta imagen; moverla taparía el texto. Haz clic primero en el texto para que sea editable."
        ),
        "Bağlantı" to arrayOf(
            "Link",
            "Link",
            "Lien",
            "Enlace"
        ),
        "QR bağlantısını düzenle" to arrayOf(
            "Edit QR link",
            "QR-Link bearbeiten",
            "Modifier le lien du QR",
            "Editar enlace del QR"
        ),
        "QR bağlantısı" to arrayOf(
            "QR link",
            "QR-Link",
            "Lien du QR",
            "Enlace del QR"
        ),
        "Okutulunca açılacak adres ya da metin" to arrayOf(
            "The address or text that opens when scanned",
            "Adresse oder Text, der beim Scannen geöffnet wird",
            "L’adresse ou le texte ouvert au scan",
            "La dirección o el texto que se abre al escanear"
        ),
        "Telefondan yönet" to arrayOf(
            "Control from phone",
            "Vom Handy steuern",
            "Piloter depuis le téléphone",
            "Controlar desde el móvil"
        ),
        "Telefon bağlandı" to arrayOf(
            "Phone connected",
            "Handy verbunden",
            "Téléphone connecté",
            "Móvil conectado"
        ),
        "Telefon kumandası açılamadı" to arrayOf(
            "Phone remote could not start",
            "Handy-Fernbedienung konnte nicht starten",
            "La télécommande téléphone n’a pas pu démarrer",
            "No se pudo iniciar el control desde el móvil"
        ),
        "Telefonun kamerasıyla okut; aynı Wi-Fi ağında olmalı. Uygulama gerekmez." to arrayOf(
            "Scan with your phone’s camera; it must be on the same Wi-Fi. No app needed.",
            "Mit der Handykamera scannen; es muss im selben WLAN sein. Keine App nötig.",
            "Scannez avec l’appareil photo du téléphone ; il doit être sur le même Wi-Fi. Aucune appli nécessaire.",
            "Escanéalo con la cámara del móvil; debe estar en la misma Wi-Fi. No hace falta ninguna app."
        ),
        "Bilgisayar gelen bağlantı izni sorarsa İzin Ver'i seç." to arrayOf(
            "If the computer asks to allow incoming connections, choose Allow.",
            "Fragt der Computer nach eingehenden Verbindungen, wähle Zulassen.",
            "Si l’ordinateur demande d’autoriser les connexions entrantes, choisissez Autoriser.",
            "Si el ordenador pide permitir conexiones entrantes, elige Permitir."
        ),
        "Telefon açamıyorsa: ikisi aynı Wi-Fi'de mi? Misafir ağları cihazları ayırır. Güvenlik duvarı Jointo'yu engelliyorsa izin ver (Windows: Güvenlik Duvarı › Uygulamaya izin ver; macOS: Ayarlar › Ağ › Güvenlik Duvarı)." to arrayOf(
            "Phone can’t open it? Are both on the same Wi-Fi? Guest networks isolate devices. If a firewall blocks Jointo, allow it (Windows: Firewall › Allow an app; macOS: Settings › Network › Firewall).",
            "Handy öffnet es nicht? Sind beide im selben WLAN? Gastnetze trennen Geräte. Blockiert eine Firewall Jointo, erlaube es (Windows: Firewall › App zulassen; macOS: Einstellungen › Netzwerk › Firewall).",
            "Le téléphone n’y arrive pas ? Sont-ils sur le même Wi-Fi ? Les réseaux invités isolent les appareils. Si un pare-feu bloque Jointo, autorisez-le (Windows : Pare-feu › Autoriser une application ; macOS : Réglages › Réseau › Coupe-feu).",
            "¿El móvil no lo abre? ¿Están en la misma Wi-Fi? Las redes de invitados aíslan los dispositivos. Si un cortafuegos bloquea Jointo, permítelo (Windows: Firewall › Permitir una aplicación; macOS: Ajustes › Red › Firewall)."
        ),
        "Kapatmak için tıkla · Q ile yeniden aç" to arrayOf(
            "Click to close · Q to reopen",
            "Zum Schließen klicken · Q öffnet erneut",
            "Cliquez pour fermer · Q pour rouvrir",
            "Haz clic para cerrar · Q para volver a abrir"
        ),
        "Yerel ağ bulunamadı: bilgisayar Wi-Fi ya da kabloyla bir ağa bağlı olmalı." to arrayOf(
            "No local network found: the computer must be on Wi-Fi or a wired network.",
            "Kein lokales Netzwerk: Der Computer muss per WLAN oder Kabel verbunden sein.",
            "Aucun réseau local : l’ordinateur doit être connecté en Wi-Fi ou par câble.",
            "No se encontró red local: el ordenador debe estar en Wi-Fi o con cable."
        ),
        "Lazer için slayda dokunup sürükle" to arrayOf(
            "Touch and drag on the slide for the laser",
            "Für den Laser auf die Folie tippen und ziehen",
            "Touchez et glissez sur la diapo pour le laser",
            "Toca y arrastra sobre la diapositiva para el láser"
        ),
        "Sunum bitirilsin mi?" to arrayOf(
            "End the presentation?",
            "Präsentation beenden?",
            "Terminer la présentation ?",
            "¿Terminar la presentación?"
        ),
        "Bağlantı koptu, yeniden deneniyor…" to arrayOf(
            "Connection lost, retrying…",
            "Verbindung verloren, neuer Versuch…",
            "Connexion perdue, nouvelle tentative…",
            "Conexión perdida, reintentando…"
        ),
        "Belgelere ve sunumlara ses eklenmez; ses için animasyon, film ya da Müzik'i kullanın" to arrayOf(
            "Documents and presentations can't contain audio; use animation, film or Music for sound",
            "Dokumente und Präsentationen enthalten kein Audio; nutzen Sie Animation, Film oder Musik für Ton",
            "Les documents et présentations n’intègrent pas de son ; utilisez l’animation, le film ou Musique",
            "Los documentos y presentaciones no incluyen audio; usa animación, película o Música para el sonido"
        ),
        "Yalnızca görsel dosyaları bırakılabilir" to arrayOf(
            "Only image files can be dropped",
            "Es können nur Bilddateien abgelegt werden",
            "Seuls les fichiers image peuvent être déposés",
            "Solo se pueden soltar archivos de imagen"
        ),
        "Yalnızca ses dosyaları bırakılabilir" to arrayOf(
            "Only audio files can be dropped",
            "Es können nur Audiodateien abgelegt werden",
            "Seuls les fichiers audio peuvent être déposés",
            "Solo se pueden soltar archivos de audio"
        ),
        "Çizelge verisi…" to arrayOf(
            "Chart data…",
            "Diagrammdaten…",
            "Données du graphique…",
            "Datos del gráfico…"
        ),
        "QR içeriği" to arrayOf(
            "QR content",
            "QR-Inhalt",
            "Contenu du QR code",
            "Contenido del QR"
        ),
        "Animasyonu aç" to arrayOf(
            "Open animation",
            "Animation öffnen",
            "Ouvrir l’animation",
            "Abrir animación"
        ),
        "Belgelerim" to arrayOf(
            "My documents",
            "Meine Dokumente",
            "Mes documents",
            "Mis documentos"
        )
    )
}
