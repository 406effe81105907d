/*
 * Holds the bubble editor's interface sentences as read-only maps from the Turkish sentence to its
 * translation, so the Turkish wording itself is the lookup key and needs no table of its own.
 * BubbleEn sets the key set that bubbleKeys exposes, and the German, French and Spanish maps
 * repeat the same keys in the same order. A lookup matches only when the key is identical
 * character for character, including dotted and dotless i, curly quotes and the single ellipsis
 * character. Editing a key therefore means editing it in all four maps. No mutable state is
 * shared.
 */
package com.dorviren.jointo

// TR/EN/DE/ES/FR cümle çevirileri — balon düzenleyici için.

val BubbleEn = mapOf(
    "Anlatım kutusu" to "Caption box",
    "Fısıltı" to "Whisper",
    "Kutuyu metne uydur" to "Fit box to text",
    "Kutuya sığdır" to "Fit text to box",
    "Sabit" to "Fixed",
    "Çizgi roman" to "Comic",
    "Pastel keçe" to "Pastel felt",
    "Altyazı" to "Subtitle",
    "Hazır stiller" to "Style presets",
    "Stili tüm balonlara uygula" to "Apply style to all bubbles",
    "Biçim, metin ve konum değişmez; renkler, yazı tipi, kenar ve hizalama kopyalanır." to
        "Shape, text and position stay; colours, font, outline and alignment are copied.",
    "Stil bir balona uygulandı" to "Style applied to one bubble",
    "Stil %d balona uygulandı" to "Style applied to %d bubbles",
    "Köşe yuvarlaklığı" to "Corner roundness",
    "Oval" to "Oval",
    "Kuyruk" to "Tail",
    "Ucunu tuvalde karakterin ağzına sürükle." to "Drag its tip to the character's mouth on the canvas.",
    "Kuyruk genişliği" to "Tail width",
    "Kuyruk kıvrımı" to "Tail curve",
    "Kenar kalınlığı" to "Outline width",
    "Kenar rengi" to "Outline colour",
    "Dolgu rengi" to "Fill colour",
    "Saydam" to "Transparent",
    "Gölge" to "Shadow",
    "İç boşluk" to "Padding",
    "Metin" to "Text",
    "Metni düzenle" to "Edit text",
    "Tuvalde yazıyorsun: Esc ya da tuvalin boş yerine tık bitirir." to
        "You are typing on the canvas: Esc or a click on an empty spot finishes.",
    "İtalik" to "Italic",
    "Yazı boyutu" to "Font size",
    "Sığdırma" to "Fitting",
    "Kutunun yüksekliği metne uyar; genişliği sen belirlersin." to
        "The box height follows the text; you set the width.",
    "Yazı, kutuya sığacak kadar küçülür ya da büyür." to
        "The text shrinks or grows to fit the box.",
    "En küçük" to "Minimum",
    "En büyük" to "Maximum",
    "Yazı boyutu sabit; sığmayan satırlar … ile kesilir." to
        "The font size is fixed; lines that don't fit are cut with ….",
    "Metin kutuya sığmıyor: kutuyu büyüt ya da “Kutuya sığdır”ı seç." to
        "The text doesn't fit the box: enlarge the box or choose “Fit text to box”.",
    "Hizalama" to "Alignment",
    "Sola yasla" to "Align left",
    "Ortala" to "Centre",
    "Sağa yasla" to "Align right",
    "İki yana yasla" to "Justify",
    "Üste hizala" to "Align top",
    "Dikeyde ortala" to "Centre vertically",
    "Alta hizala" to "Align bottom",
    "Satır aralığı" to "Line spacing",
    "Harf aralığı" to "Letter spacing",
    "Tuvale tıkla ya da kutu çiz ve yerinde yaz. Tutamaçlar balonu boyutlandırır, pembe uç kuyruğu taşır; var olan yazıya tıklarsan düzenlersin." to
        "Click the canvas or draw a box and type in place. The handles resize the bubble, the pink tip moves the tail; click existing text to edit it.",
)

/**
 * German sentences, keyed exactly as in BubbleEn. A pair whose line ends in "to" continues on the
 * next line. If a key were written twice, mapOf would silently keep the last value. The count-free
 * key "Stil bir balona uygulandı" covers exactly one bubble, while the "%d" key expects a single
 * integer through String.format: format with 3 gives "Stil auf 3 Blasen angewendet". The hint that
 * quotes "Kutuya sığdır" repeats that key's German value, "Text in Kasten einpassen", inside „“
 * quotes. Renaming one value therefore calls for renaming the other.
 */
val BubbleDe = mapOf(
    "Anlatım kutusu" to "Erzählkasten",
    "Fısıltı" to "Flüstern",
    "Kutuyu metne uydur" to "Kasten an Text anpassen",
    "Kutuya sığdır" to "Text in Kasten einpassen",
    "Sabit" to "Fest",
    "Çizgi roman" to "Comic",
    "Pastel keçe" to "Pastellfilz",
    "Altyazı" to "Untertitel",
    "Hazır stiller" to "Stilvorlagen",
    "Stili tüm balonlara uygula" to "Stil auf alle Blasen anwenden",
    "Biçim, metin ve konum değişmez; renkler, yazı tipi, kenar ve hizalama kopyalanır." to
        "Form, Text und Position bleiben; Farben, Schrift, Rand und Ausrichtung werden übernommen.",
    "Stil bir balona uygulandı" to "Stil auf eine Blase angewendet",
    "Stil %d balona uygulandı" to "Stil auf %d Blasen angewendet",
    "Köşe yuvarlaklığı" to "Eckenrundung",
    "Oval" to "Oval",
    "Kuyruk" to "Zeiger",
    "Ucunu tuvalde karakterin ağzına sürükle." to "Zieh die Spitze auf der Leinwand zum Mund der Figur.",
    "Kuyruk genişliği" to "Zeigerbreite",
    "Kuyruk kıvrımı" to "Zeigerkrümmung",
    "Kenar kalınlığı" to "Randstärke",
    "Kenar rengi" to "Randfarbe",
    "Dolgu rengi" to "Füllfarbe",
    "Saydam" to "Transparent",
    "Gölge" to "Schatten",
    "İç boşluk" to "Innenabstand",
    "Metin" to "Text",
    "Metni düzenle" to "Text bearbeiten",
    "Tuvalde yazıyorsun: Esc ya da tuvalin boş yerine tık bitirir." to
        "Du schreibst auf der Leinwand: Esc oder ein Klick auf eine leere Stelle beendet.",
    "İtalik" to "Kursiv",
    "Yazı boyutu" to "Schriftgröße",
    "Sığdırma" to "Einpassen",
    "Kutunun yüksekliği metne uyar; genişliği sen belirlersin." to
        "Die Kastenhöhe folgt dem Text; die Breite bestimmst du.",
    "Yazı, kutuya sığacak kadar küçülür ya da büyür." to
        "Der Text wird kleiner oder größer, bis er in den Kasten passt.",
    "En küçük" to "Minimum",
    "En büyük" to "Maximum",
    "Yazı boyutu sabit; sığmayan satırlar … ile kesilir." to
        "Die Schriftgröße ist fest; Zeilen, die nicht passen, werden mit … abgeschnitten.",
    "Metin kutuya sığmıyor: kutuyu büyüt ya da “Kutuya sığdır”ı seç." to
        "Der Text passt nicht in den Kasten: vergrößere ihn oder wähle „Text in Kasten einpassen“.",
    "Hizalama" to "Ausrichtung",
    "Sola yasla" to "Linksbündig",
    "Ortala" to "Zentrieren",
    "Sağa yasla" to "Rechtsbündig",
    "İki yana yasla" to "Blocksatz",
    "Üste hizala" to "Oben ausrichten",
    "Dikeyde ortala" to "Vertikal zentrieren",
    "Alta hizala" to "Unten ausrichten",
    "Satır aralığı" to "Zeilenabstand",
    "Harf aralığı" to "Zeichenabstand",
    "Tuvale tıkla ya da kutu çiz ve yerinde yaz. Tutamaçlar balonu boyutlandırır, pembe uç kuyruğu taşır; var olan yazıya tıklarsan düzenlersin." to
        "Klicke auf die Leinwand oder zieh einen Kasten auf und schreib direkt. Die Griffe ändern die Größe, die rosa Spitze verschiebt den Zeiger; klick vorhandenen Text an, um ihn zu bearbeiten.",
)

/**
 * French sentences follow French typography, with a space before ";" and ":" and spaced « » quotes
 * around the quoted button name. That quoted name must stay equal to the value of "Kutuya sığdır",
 * "Adapter le texte à la boîte". Entries such as "Transparent", "Minimum" and "Maximum" spell the
 * same as in English but still need their own pairs, because Map.get returns null for a key this
 * map lacks. The "%d" entry keeps one placeholder: format with 2 gives "Style appliqué à 2
 * bulles".
 */
val BubbleFr = mapOf(
    "Anlatım kutusu" to "Cartouche",
    "Fısıltı" to "Chuchotement",
    "Kutuyu metne uydur" to "Adapter la boîte au texte",
    "Kutuya sığdır" to "Adapter le texte à la boîte",
    "Sabit" to "Fixe",
    "Çizgi roman" to "BD",
    "Pastel keçe" to "Feutre pastel",
    "Altyazı" to "Sous-titre",
    "Hazır stiller" to "Styles prédéfinis",
    "Stili tüm balonlara uygula" to "Appliquer le style à toutes les bulles",
    "Biçim, metin ve konum değişmez; renkler, yazı tipi, kenar ve hizalama kopyalanır." to
        "La forme, le texte et la position restent ; couleurs, police, contour et alignement sont copiés.",
    "Stil bir balona uygulandı" to "Style appliqué à une bulle",
    "Stil %d balona uygulandı" to "Style appliqué à %d bulles",
    "Köşe yuvarlaklığı" to "Arrondi des coins",
    "Oval" to "Ovale",
    "Kuyruk" to "Queue",
    "Ucunu tuvalde karakterin ağzına sürükle." to "Fais glisser sa pointe vers la bouche du personnage sur la toile.",
    "Kuyruk genişliği" to "Largeur de la queue",
    "Kuyruk kıvrımı" to "Courbure de la queue",
    "Kenar kalınlığı" to "Épaisseur du contour",
    "Kenar rengi" to "Couleur du contour",
    "Dolgu rengi" to "Couleur de remplissage",
    "Saydam" to "Transparent",
    "Gölge" to "Ombre",
    "İç boşluk" to "Marge intérieure",
    "Metin" to "Texte",
    "Metni düzenle" to "Modifier le texte",
    "Tuvalde yazıyorsun: Esc ya da tuvalin boş yerine tık bitirir." to
        "Tu écris sur la toile : Échap ou un clic dans le vide pour terminer.",
    "İtalik" to "Italique",
    "Yazı boyutu" to "Taille de police",
    "Sığdırma" to "Ajustement",
    "Kutunun yüksekliği metne uyar; genişliği sen belirlersin." to
        "La hauteur de la boîte suit le texte ; tu choisis la largeur.",
    "Yazı, kutuya sığacak kadar küçülür ya da büyür." to
        "Le texte rétrécit ou grandit pour tenir dans la boîte.",
    "En küçük" to "Minimum",
    "En büyük" to "Maximum",
    "Yazı boyutu sabit; sığmayan satırlar … ile kesilir." to
        "La taille est fixe ; les lignes qui débordent sont coupées par ….",
    "Metin kutuya sığmıyor: kutuyu büyüt ya da “Kutuya sığdır”ı seç." to
        "Le texte ne tient pas dans la boîte : agrandis-la ou choisis « Adapter le texte à la boîte ».",
    "Hizalama" to "Alignement",
    "Sola yasla" to "Aligner à gauche",
    "Ortala" to "Centrer",
    "Sağa yasla" to "Aligner à droite",
    "İki yana yasla" to "Justifier",
    "Üste hizala" to "Aligner en haut",
    "Dikeyde ortala" to "Centrer verticalement",
    "Alta hizala" to "Aligner en bas",
    "Satır aralığı" to "Interligne",
    "Harf aralığı" to "Espacement des lettres",
    "Tuvale tıkla ya da kutu çiz ve yerinde yaz. Tutamaçlar balonu boyutlandırır, pembe uç kuyruğu taşır; var olan yazıya tıklarsan düzenlersin." to
        "Clique sur la toile ou trace une boîte et écris sur place. Les poignées redimensionnent la bulle, la pointe rose déplace la queue ; clique sur un texte pour le modifier.",
)

/**
 * Spanish sentences use unspaced «» quotes, and the quoted name matches the value of "Kutuya
 * sığdır", "Ajustar el texto al cuadro". Every key, including the long canvas hint, must be copied
 * verbatim from BubbleEn; one changed letter makes get return null for that sentence. The "%d"
 * entry gives "Estilo aplicado a 5 bocadillos" when formatted with 5, and the singular key is
 * chosen separately for one bubble. The ellipsis in the fixed-size hint is the single "…"
 * character, the same one the Turkish key uses.
 */
val BubbleEs = mapOf(
    "Anlatım kutusu" to "Cartela",
    "Fısıltı" to "Susurro",
    "Kutuyu metne uydur" to "Ajustar el cuadro al texto",
    "Kutuya sığdır" to "Ajustar el texto al cuadro",
    "Sabit" to "Fijo",
    "Çizgi roman" to "Cómic",
    "Pastel keçe" to "Fieltro pastel",
    "Altyazı" to "Subtítulo",
    "Hazır stiller" to "Estilos predefinidos",
    "Stili tüm balonlara uygula" to "Aplicar el estilo a todos los bocadillos",
    "Biçim, metin ve konum değişmez; renkler, yazı tipi, kenar ve hizalama kopyalanır." to
        "La forma, el texto y la posición no cambian; se copian colores, fuente, borde y alineación.",
    "Stil bir balona uygulandı" to "Estilo aplicado a un bocadillo",
    "Stil %d balona uygulandı" to "Estilo aplicado a %d bocadillos",
    "Köşe yuvarlaklığı" to "Redondeo de esquinas",
    "Oval" to "Óvalo",
    "Kuyruk" to "Cola",
    "Ucunu tuvalde karakterin ağzına sürükle." to "Arrastra la punta hasta la boca del personaje en el lienzo.",
    "Kuyruk genişliği" to "Ancho de la cola",
    "Kuyruk kıvrımı" to "Curva de la cola",
    "Kenar kalınlığı" to "Grosor del borde",
    "Kenar rengi" to "Color del borde",
    "Dolgu rengi" to "Color de relleno",
    "Saydam" to "Transparente",
    "Gölge" to "Sombra",
    "İç boşluk" to "Margen interior",
    "Metin" to "Texto",
    "Metni düzenle" to "Editar texto",
    "Tuvalde yazıyorsun: Esc ya da tuvalin boş yerine tık bitirir." to
        "Estás escribiendo en el lienzo: Esc o un clic en un lugar vacío termina.",
    "İtalik" to "Cursiva",
    "Yazı boyutu" to "Tamaño de letra",
    "Sığdırma" to "Ajuste",
    "Kutunun yüksekliği metne uyar; genişliği sen belirlersin." to
        "La altura del cuadro sigue al texto; tú eliges el ancho.",
    "Yazı, kutuya sığacak kadar küçülür ya da büyür." to
        "El texto se reduce o crece hasta caber en el cuadro.",
    "En küçük" to "Mínimo",
    "En büyük" to "Máximo",
    "Yazı boyutu sabit; sığmayan satırlar … ile kesilir." to
        "El tamaño es fijo; las líneas que no caben se cortan con ….",
    "Metin kutuya sığmıyor: kutuyu büyüt ya da “Kutuya sığdır”ı seç." to
        "El texto no cabe en el cuadro: agrándalo o elige «Ajustar el texto al cuadro».",
    "Hizalama" to "Alineación",
    "Sola yasla" to "Alinear a la izquierda",
    "Ortala" to "Centrar",
    "Sağa yasla" to "Alinear a la derecha",
    "İki yana yasla" to "Justificar",
    "Üste hizala" to "Alinear arriba",
    "Dikeyde ortala" to "Centrar verticalmente",
    "Alta hizala" to "Alinear abajo",
    "Satır aralığı" to "Interlineado",
    "Harf aralığı" to "Espaciado entre letras",
    "Tuvale tıkla ya da kutu çiz ve yerinde yaz. Tutamaçlar balonu boyutlandırır, pembe uç kuyruğu taşır; var olan yazıya tıklarsan düzenlersin." to
        "Haz clic en el lienzo o dibuja un cuadro y escribe en el sitio. Los tiradores cambian el tamaño, la punta rosa mueve la cola; haz clic en un texto para editarlo.",
)

/**
 * Property with a getter and no backing field, so each read builds a new List from BubbleEn's
 * keys. mapOf keeps insertion order, so the list follows the order in which BubbleEn declares its
 * pairs. Only keys present in BubbleEn appear here. A key added to the German, French or Spanish
 * map alone never shows up in this list, while a key added to BubbleEn alone appears here even
 * though the other maps return null for it.
 */
val bubbleKeys: List<String> get() = BubbleEn.keys.toList()
