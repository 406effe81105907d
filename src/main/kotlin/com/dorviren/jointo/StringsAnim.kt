/*
 * Holds the user-facing strings for the animation and text-effect options as four translation
 * maps. Each map is keyed by the exact Turkish wording and maps it to English, German, French or
 * Spanish. animTable picks the map for a Lang and returns null for Turkish, whose text is already
 * the key. animKeys exposes the key list taken from the English map. Lookups are exact string
 * matches, so a key edited in one map but not in the others, even by one accent, space or
 * punctuation mark, stops matching wherever it was left unchanged.
 */
package com.dorviren.jointo

/** Opsiyon etiketleri + preset metinleri — anahtar = Türkçe birebir. */

val AnimEn = mapOf(
    "Giriş" to "Entrance", "Vurgu" to "Emphasis", "Çıkış" to "Exit",
    "Soldan" to "From left", "Sağdan" to "From right", "Yukarıdan" to "From top", "Aşağıdan" to "From bottom",
    "Belir" to "Fade", "Kaybol" to "Fade out",
    "Kayarak gel" to "Slide in", "Kayarak çık" to "Slide out",
    "Zıpla" to "Bounce", "Büyü" to "Grow", "Küçül" to "Shrink", "Dön" to "Spin",
    "Kâğıttan açıl" to "Paper unfold", "Kâğıda katlan" to "Paper fold",
    "Dikişle çizil" to "Stitch in", "Dikişi sök" to "Unstitch",
    "Daktilo" to "Typewriter", "Kelime kelime" to "Word by word",
    "Zıplayan harfler" to "Bouncy letters", "Satır satır" to "Line by line",
    "Salın" to "Sway", "Nabız" to "Pulse", "Titre" to "Shake",
    "Neşeli" to "Cheerful", "Sakin" to "Calm", "Kurumsal" to "Corporate",
    "Masal" to "Fairy tale", "Hızlı" to "Fast",
    "Zıplayan girişler, harf harf yazılar" to "Bouncy entrances, letter-by-letter text",
    "Yumuşak belirme, yavaş dikiş" to "Soft fades, slow stitching",
    "Düzenli kayma, satır satır yazılar" to "Tidy slides, line-by-line text",
    "Kâğıttan açılan sahne, daktilo" to "Paper unfolding scene, typewriter",
    "Kısa ve tempolu girişler" to "Short, snappy entrances",
    "Canlandırılacak öğe yok: önce sahneye bir şey ekle" to "Nothing to animate: add something to the scene first",
    "%s stili uygulandı · %d hedef" to "%s style applied · %d targets",
    "Yok" to "None", "Animasyon" to "Animation", "Dönem" to "Period", "Süre" to "Duration",
    "%.1f sn" to "%.1f s", "Bitişten önce" to "Before the end",
    "Gecikme" to "Delay", "Önizle" to "Preview", "Kaldır" to "Remove",
    "Kukla bütün olarak canlanır; giriş zaman çizelgesinin başına, çıkış sonuna bağlıdır."
        to "The puppet animates as a whole; the entrance is tied to the start of the timeline, the exit to its end.",
    "Katmandaki her şey birlikte canlanır; giriş katmanın göründüğü ilk kareye bağlıdır."
        to "Everything on the layer animates together; the entrance is tied to the first frame where the layer is visible.",
    "Giriş öğenin göründüğü ilk kareye, çıkış son kareye bağlıdır. Oynatınca ve dışa aktarmada canlanır; düzenlerken öğe yerinde durur."
        to "The entrance is tied to the first frame where the item appears, the exit to the last. It animates during playback and export; while editing the item stays in place.",
    "Özel renk" to "Custom colour", "Gölge" to "Shadow", "Kontur" to "Outline",
    "Keçe dikişi" to "Felt stitch", "Şerit" to "Band", "Neon" to "Neon", "Eğri" to "Curve",
    "Yazı efektleri" to "Text effects", "Bulanıklık" to "Blur",
    "Yatay kayma" to "Horizontal offset", "Dikey kayma" to "Vertical offset",
    "Harflerin çevresinde dış çizgi." to "An outer line around the letters.",
    "Kalınlık" to "Thickness", "Harf kenarında kesik dikiş ipliği." to "A dashed stitch thread along the letter edges.",
    "Arka plan şeridi" to "Background band", "İç boşluk" to "Padding",
    "Parlayan yazı; koyu zeminde en güzeli." to "Glowing text; looks best on a dark background.", "Parıltı" to "Glow",
    "Eğri yazı" to "Curved text", "Satır bir yayın üstüne kıvrılır." to "The line bends along an arc.",
    "Yukarı kavis" to "Arch up", "Aşağı kavis" to "Arch down", "Yarıçap" to "Radius",
    "Efektler önizlemede ve dışa aktarmada aynı görünür; Android ve iOS sürümleri yazıyı efektsiz gösterir."
        to "Effects look the same in preview and export; the Android and iOS apps show the text without effects.",
    "Bir stil seç: tüm sahne tek tıkla canlanır" to "Pick a style: the whole scene comes alive in one click",
    "Animasyonları kaldır" to "Remove animations", "Canlandır" to "Animate",
    "Canlandır: sahneye tek tıkla animasyon" to "Animate: one-click animation for the scene",
    "Canlandır: sahnelere geçiş, yazılara animasyon" to "Animate: transitions for scenes, animation for text",
    "Canlandırılacak klip ya da yazı yok" to "No clips or text to animate",
    "Bir animasyon kaldırıldı" to "One animation removed",
    "%d animasyon kaldırıldı" to "%d animations removed",
)

/**
 * German table, parallel to AnimEn. Entries whose value equals the key, such as "Kontur" and
 * "Neon", are still needed, because a key left out returns null from get rather than falling back
 * to the key. Keys with format specifiers must keep the same specifiers in the same order in the
 * value, since one argument list has to fit both. For example, "%s stili uygulandı · %d hedef"
 * becomes "Stil „%s“ angewendet · %d Ziele", so the arguments "X" and 3 give "Stil „X“ angewendet
 * · 3 Ziele". If a key is repeated, mapOf silently keeps the last pair's value and raises no
 * error.
 */
val AnimDe = mapOf(
    "Giriş" to "Eingang", "Vurgu" to "Betonung", "Çıkış" to "Ausgang",
    "Soldan" to "Von links", "Sağdan" to "Von rechts", "Yukarıdan" to "Von oben", "Aşağıdan" to "Von unten",
    "Belir" to "Einblenden", "Kaybol" to "Ausblenden",
    "Kayarak gel" to "Hereingleiten", "Kayarak çık" to "Hinausgleiten",
    "Zıpla" to "Hüpfen", "Büyü" to "Wachsen", "Küçül" to "Schrumpfen", "Dön" to "Drehen",
    "Kâğıttan açıl" to "Papier entfalten", "Kâğıda katlan" to "Papier falten",
    "Dikişle çizil" to "Einnähen", "Dikişi sök" to "Auftrennen",
    "Daktilo" to "Schreibmaschine", "Kelime kelime" to "Wort für Wort",
    "Zıplayan harfler" to "Hüpfende Buchstaben", "Satır satır" to "Zeile für Zeile",
    "Salın" to "Schwingen", "Nabız" to "Pulsieren", "Titre" to "Zittern",
    "Neşeli" to "Fröhlich", "Sakin" to "Ruhig", "Kurumsal" to "Geschäftlich",
    "Masal" to "Märchen", "Hızlı" to "Schnell",
    "Zıplayan girişler, harf harf yazılar" to "Hüpfende Eingänge, Text Buchstabe für Buchstabe",
    "Yumuşak belirme, yavaş dikiş" to "Sanftes Einblenden, langsames Nähen",
    "Düzenli kayma, satır satır yazılar" to "Saubere Gleitbewegungen, Text Zeile für Zeile",
    "Kâğıttan açılan sahne, daktilo" to "Szene entfaltet sich aus Papier, Schreibmaschine",
    "Kısa ve tempolu girişler" to "Kurze, flotte Eingänge",
    "Canlandırılacak öğe yok: önce sahneye bir şey ekle" to "Nichts zu animieren: füge der Szene zuerst etwas hinzu",
    "%s stili uygulandı · %d hedef" to "Stil „%s“ angewendet · %d Ziele",
    "Yok" to "Keine", "Animasyon" to "Animation", "Dönem" to "Periode", "Süre" to "Dauer",
    "%.1f sn" to "%.1f s", "Bitişten önce" to "Vor dem Ende",
    "Gecikme" to "Verzögerung", "Önizle" to "Vorschau", "Kaldır" to "Entfernen",
    "Kukla bütün olarak canlanır; giriş zaman çizelgesinin başına, çıkış sonuna bağlıdır."
        to "Die Puppe wird als Ganzes animiert; der Eingang hängt am Anfang der Zeitleiste, der Ausgang an ihrem Ende.",
    "Katmandaki her şey birlikte canlanır; giriş katmanın göründüğü ilk kareye bağlıdır."
        to "Alles auf der Ebene wird gemeinsam animiert; der Eingang hängt am ersten Bild, in dem die Ebene sichtbar ist.",
    "Giriş öğenin göründüğü ilk kareye, çıkış son kareye bağlıdır. Oynatınca ve dışa aktarmada canlanır; düzenlerken öğe yerinde durur."
        to "Der Eingang hängt am ersten Bild, in dem das Element erscheint, der Ausgang am letzten. Animiert wird beim Abspielen und Exportieren; beim Bearbeiten bleibt das Element an seinem Platz.",
    "Özel renk" to "Eigene Farbe", "Gölge" to "Schatten", "Kontur" to "Kontur",
    "Keçe dikişi" to "Filznaht", "Şerit" to "Band", "Neon" to "Neon", "Eğri" to "Bogen",
    "Yazı efektleri" to "Texteffekte", "Bulanıklık" to "Unschärfe",
    "Yatay kayma" to "Horizontaler Versatz", "Dikey kayma" to "Vertikaler Versatz",
    "Harflerin çevresinde dış çizgi." to "Eine Außenlinie um die Buchstaben.",
    "Kalınlık" to "Stärke", "Harf kenarında kesik dikiş ipliği." to "Ein gestrichelter Nähfaden entlang der Buchstabenkanten.",
    "Arka plan şeridi" to "Hintergrundband", "İç boşluk" to "Innenabstand",
    "Parlayan yazı; koyu zeminde en güzeli." to "Leuchtender Text; am schönsten auf dunklem Hintergrund.", "Parıltı" to "Leuchten",
    "Eğri yazı" to "Gebogener Text", "Satır bir yayın üstüne kıvrılır." to "Die Zeile biegt sich entlang eines Bogens.",
    "Yukarı kavis" to "Bogen nach oben", "Aşağı kavis" to "Bogen nach unten", "Yarıçap" to "Radius",
    "Efektler önizlemede ve dışa aktarmada aynı görünür; Android ve iOS sürümleri yazıyı efektsiz gösterir."
        to "Effekte sehen in Vorschau und Export gleich aus; die Android- und iOS-Apps zeigen den Text ohne Effekte.",
    "Bir stil seç: tüm sahne tek tıkla canlanır" to "Wähle einen Stil: die ganze Szene wird mit einem Klick lebendig",
    "Animasyonları kaldır" to "Animationen entfernen", "Canlandır" to "Beleben",
    "Canlandır: sahneye tek tıkla animasyon" to "Beleben: Animation für die Szene mit einem Klick",
    "Canlandır: sahnelere geçiş, yazılara animasyon" to "Beleben: Übergänge für Szenen, Animation für Texte",
    "Canlandırılacak klip ya da yazı yok" to "Keine Clips oder Texte zum Animieren",
    "Bir animasyon kaldırıldı" to "Eine Animation entfernt",
    "%d animasyon kaldırıldı" to "%d Animationen entfernt",
)

/**
 * French table. Its values use French spacing before ":" and ";" and the typographic apostrophe.
 * That is harmless because only the Turkish keys are matched, never the values. The duration key
 * "%.1f sn" maps to "%.1f s" with the one-decimal specifier kept, so 2.0 formats as "2.0 s" and
 * 1.25 as "1.3 s" under Java's half-up rounding. The decimal separator follows whatever Locale the
 * formatting call uses, not this table.
 */
val AnimFr = mapOf(
    "Giriş" to "Entrée", "Vurgu" to "Accentuation", "Çıkış" to "Sortie",
    "Soldan" to "Depuis la gauche", "Sağdan" to "Depuis la droite", "Yukarıdan" to "Depuis le haut", "Aşağıdan" to "Depuis le bas",
    "Belir" to "Fondu", "Kaybol" to "Fondu sortant",
    "Kayarak gel" to "Glisser", "Kayarak çık" to "Glisser dehors",
    "Zıpla" to "Rebond", "Büyü" to "Agrandir", "Küçül" to "Rétrécir", "Dön" to "Tourner",
    "Kâğıttan açıl" to "Dépliage papier", "Kâğıda katlan" to "Pliage papier",
    "Dikişle çizil" to "Couture", "Dikişi sök" to "Découdre",
    "Daktilo" to "Machine à écrire", "Kelime kelime" to "Mot par mot",
    "Zıplayan harfler" to "Lettres rebondissantes", "Satır satır" to "Ligne par ligne",
    "Salın" to "Balancer", "Nabız" to "Pulsation", "Titre" to "Trembler",
    "Neşeli" to "Joyeux", "Sakin" to "Calme", "Kurumsal" to "Professionnel",
    "Masal" to "Conte", "Hızlı" to "Rapide",
    "Zıplayan girişler, harf harf yazılar" to "Entrées rebondissantes, texte lettre par lettre",
    "Yumuşak belirme, yavaş dikiş" to "Fondus doux, couture lente",
    "Düzenli kayma, satır satır yazılar" to "Glissements nets, texte ligne par ligne",
    "Kâğıttan açılan sahne, daktilo" to "Scène qui se déplie en papier, machine à écrire",
    "Kısa ve tempolu girişler" to "Entrées courtes et rythmées",
    "Canlandırılacak öğe yok: önce sahneye bir şey ekle" to "Rien à animer : ajoute d’abord quelque chose à la scène",
    "%s stili uygulandı · %d hedef" to "Style %s appliqué · %d cibles",
    "Yok" to "Aucune", "Animasyon" to "Animation", "Dönem" to "Période", "Süre" to "Durée",
    "%.1f sn" to "%.1f s", "Bitişten önce" to "Avant la fin",
    "Gecikme" to "Délai", "Önizle" to "Aperçu", "Kaldır" to "Retirer",
    "Kukla bütün olarak canlanır; giriş zaman çizelgesinin başına, çıkış sonuna bağlıdır."
        to "La marionnette s’anime d’un bloc ; l’entrée est liée au début de la timeline, la sortie à sa fin.",
    "Katmandaki her şey birlikte canlanır; giriş katmanın göründüğü ilk kareye bağlıdır."
        to "Tout le calque s’anime ensemble ; l’entrée est liée à la première image où le calque est visible.",
    "Giriş öğenin göründüğü ilk kareye, çıkış son kareye bağlıdır. Oynatınca ve dışa aktarmada canlanır; düzenlerken öğe yerinde durur."
        to "L’entrée est liée à la première image où l’élément apparaît, la sortie à la dernière. L’animation se joue en lecture et à l’export ; pendant l’édition, l’élément reste en place.",
    "Özel renk" to "Couleur personnalisée", "Gölge" to "Ombre", "Kontur" to "Contour",
    "Keçe dikişi" to "Couture feutre", "Şerit" to "Bandeau", "Neon" to "Néon", "Eğri" to "Courbe",
    "Yazı efektleri" to "Effets de texte", "Bulanıklık" to "Flou",
    "Yatay kayma" to "Décalage horizontal", "Dikey kayma" to "Décalage vertical",
    "Harflerin çevresinde dış çizgi." to "Un trait extérieur autour des lettres.",
    "Kalınlık" to "Épaisseur", "Harf kenarında kesik dikiş ipliği." to "Un fil de couture en pointillés le long des lettres.",
    "Arka plan şeridi" to "Bandeau de fond", "İç boşluk" to "Marge intérieure",
    "Parlayan yazı; koyu zeminde en güzeli." to "Texte lumineux ; plus beau sur fond sombre.", "Parıltı" to "Lueur",
    "Eğri yazı" to "Texte courbé", "Satır bir yayın üstüne kıvrılır." to "La ligne se courbe le long d’un arc.",
    "Yukarı kavis" to "Arc vers le haut", "Aşağı kavis" to "Arc vers le bas", "Yarıçap" to "Rayon",
    "Efektler önizlemede ve dışa aktarmada aynı görünür; Android ve iOS sürümleri yazıyı efektsiz gösterir."
        to "Les effets sont identiques en aperçu et à l’export ; les apps Android et iOS affichent le texte sans effets.",
    "Bir stil seç: tüm sahne tek tıkla canlanır" to "Choisis un style : toute la scène s’anime en un clic",
    "Animasyonları kaldır" to "Retirer les animations", "Canlandır" to "Animer",
    "Canlandır: sahneye tek tıkla animasyon" to "Animer : animation de la scène en un clic",
    "Canlandır: sahnelere geçiş, yazılara animasyon" to "Animer : transitions entre scènes, animation des textes",
    "Canlandırılacak klip ya da yazı yok" to "Aucun clip ni texte à animer",
    "Bir animasyon kaldırıldı" to "Une animation retirée",
    "%d animasyon kaldırıldı" to "%d animations retirées",
)

/**
 * Spanish table. A placeholder may move within the sentence as long as its count and type stay the
 * same. For example, "%d animasyon kaldırıldı" becomes "Se quitaron %d animaciones", so 4 gives
 * "Se quitaron 4 animaciones". The separate key "Bir animasyon kaldırıldı" carries its own
 * singular wording ("Se quitó una animación"), because the %d form is plural in all four tables.
 */
val AnimEs = mapOf(
    "Giriş" to "Entrada", "Vurgu" to "Énfasis", "Çıkış" to "Salida",
    "Soldan" to "Desde la izquierda", "Sağdan" to "Desde la derecha", "Yukarıdan" to "Desde arriba", "Aşağıdan" to "Desde abajo",
    "Belir" to "Aparecer", "Kaybol" to "Desaparecer",
    "Kayarak gel" to "Deslizar dentro", "Kayarak çık" to "Deslizar fuera",
    "Zıpla" to "Rebotar", "Büyü" to "Crecer", "Küçül" to "Encoger", "Dön" to "Girar",
    "Kâğıttan açıl" to "Desplegar papel", "Kâğıda katlan" to "Plegar papel",
    "Dikişle çizil" to "Coser", "Dikişi sök" to "Descoser",
    "Daktilo" to "Máquina de escribir", "Kelime kelime" to "Palabra a palabra",
    "Zıplayan harfler" to "Letras saltarinas", "Satır satır" to "Línea a línea",
    "Salın" to "Balancear", "Nabız" to "Pulso", "Titre" to "Temblar",
    "Neşeli" to "Alegre", "Sakin" to "Tranquilo", "Kurumsal" to "Corporativo",
    "Masal" to "Cuento", "Hızlı" to "Rápido",
    "Zıplayan girişler, harf harf yazılar" to "Entradas con rebote, texto letra a letra",
    "Yumuşak belirme, yavaş dikiş" to "Apariciones suaves, costura lenta",
    "Düzenli kayma, satır satır yazılar" to "Deslizamientos ordenados, texto línea a línea",
    "Kâğıttan açılan sahne, daktilo" to "Escena que se despliega en papel, máquina de escribir",
    "Kısa ve tempolu girişler" to "Entradas cortas y ágiles",
    "Canlandırılacak öğe yok: önce sahneye bir şey ekle" to "Nada que animar: primero añade algo a la escena",
    "%s stili uygulandı · %d hedef" to "Estilo %s aplicado · %d objetivos",
    "Yok" to "Ninguna", "Animasyon" to "Animación", "Dönem" to "Periodo", "Süre" to "Duración",
    "%.1f sn" to "%.1f s", "Bitişten önce" to "Antes del final",
    "Gecikme" to "Retardo", "Önizle" to "Vista previa", "Kaldır" to "Quitar",
    "Kukla bütün olarak canlanır; giriş zaman çizelgesinin başına, çıkış sonuna bağlıdır."
        to "La marioneta se anima entera; la entrada va unida al inicio de la línea de tiempo y la salida a su final.",
    "Katmandaki her şey birlikte canlanır; giriş katmanın göründüğü ilk kareye bağlıdır."
        to "Todo lo de la capa se anima junto; la entrada va unida al primer fotograma en que la capa es visible.",
    "Giriş öğenin göründüğü ilk kareye, çıkış son kareye bağlıdır. Oynatınca ve dışa aktarmada canlanır; düzenlerken öğe yerinde durur."
        to "La entrada va unida al primer fotograma en que aparece el elemento y la salida al último. Se anima al reproducir y exportar; al editar, el elemento se queda en su sitio.",
    "Özel renk" to "Color personalizado", "Gölge" to "Sombra", "Kontur" to "Contorno",
    "Keçe dikişi" to "Costura de fieltro", "Şerit" to "Franja", "Neon" to "Neón", "Eğri" to "Curva",
    "Yazı efektleri" to "Efectos de texto", "Bulanıklık" to "Desenfoque",
    "Yatay kayma" to "Desplazamiento horizontal", "Dikey kayma" to "Desplazamiento vertical",
    "Harflerin çevresinde dış çizgi." to "Una línea exterior alrededor de las letras.",
    "Kalınlık" to "Grosor", "Harf kenarında kesik dikiş ipliği." to "Un hilo de costura discontinuo por el borde de las letras.",
    "Arka plan şeridi" to "Franja de fondo", "İç boşluk" to "Relleno",
    "Parlayan yazı; koyu zeminde en güzeli." to "Texto brillante; queda mejor sobre fondo oscuro.", "Parıltı" to "Brillo",
    "Eğri yazı" to "Texto curvo", "Satır bir yayın üstüne kıvrılır." to "La línea se curva sobre un arco.",
    "Yukarı kavis" to "Arco hacia arriba", "Aşağı kavis" to "Arco hacia abajo", "Yarıçap" to "Radio",
    "Efektler önizlemede ve dışa aktarmada aynı görünür; Android ve iOS sürümleri yazıyı efektsiz gösterir."
        to "Los efectos se ven igual en la vista previa y al exportar; las apps de Android e iOS muestran el texto sin efectos.",
    "Bir stil seç: tüm sahne tek tıkla canlanır" to "Elige un estilo: toda la escena cobra vida con un clic",
    "Animasyonları kaldır" to "Quitar animaciones", "Canlandır" to "Animar",
    "Canlandır: sahneye tek tıkla animasyon" to "Animar: animación de la escena con un clic",
    "Canlandır: sahnelere geçiş, yazılara animasyon" to "Animar: transiciones entre escenas, animación de textos",
    "Canlandırılacak klip ya da yazı yok" to "No hay clips ni textos que animar",
    "Bir animasyon kaldırıldı" to "Se quitó una animación",
    "%d animasyon kaldırıldı" to "Se quitaron %d animaciones",
)

/**
 * Returns the translation map for a language as a nullable Map, so callers must deal with null
 * before looking up a key. The when is used as an expression with no else branch, so it compiles
 * only while its branches cover every Lang value. Adding a language therefore means adding a table
 * and a branch here, or the build fails. A key missing from the returned map yields null from get,
 * as with any Kotlin Map.
 */
fun animTable(l: Lang): Map<String, String>? = when (l) {
    // Turkish gets null rather than an identity map. The keys are already the Turkish text, so
    // there is nothing to translate and no fifth table to keep in step with the others.
    Lang.TR -> null
    // Each of these branches returns one of the top-level maps itself rather than a copy. Every
    // caller therefore shares the same read-only instance, built once when the top-level vals are
    // initialised.
    Lang.EN -> AnimEn; Lang.DE -> AnimDe; Lang.FR -> AnimFr; Lang.ES -> AnimEs
}

/**
 * This is a computed property: its getter runs on every access and builds a fresh List from
 * AnimEn's keys, so repeated reads inside a loop allocate each time. The order follows the
 * declaration order in AnimEn, because mapOf with several pairs keeps insertion order. Only AnimEn
 * defines this list. A key present in the German, French or Spanish map but absent from AnimEn
 * never appears here. A key listed here but missing from another map returns null from that map's
 * get.
 */
val animKeys: List<String> get() = AnimEn.keys.toList()
