/*
 * Maps Turkish strings from the sound-effects panel and the beat-sync controls to English, German,
 * French and Spanish text. There is one read-only map per language, and soundKeys lists the
 * Turkish keys. Each map is built with mapOf, which keeps entries in the order they are written,
 * so soundKeys follows the order of SoundEn. A key is found only by exact String equality. Callers
 * must therefore use the same characters as written here, including the curly quotes around “ooo”,
 * the ellipsis … and the arrow →. Three ASCII dots would not match the ellipsis. Values that
 * contain format specifiers keep the same specifiers in the same order as their keys.
 */
package com.dorviren.jointo

/**
 * Ses efektleri metinleri: Türkçe anahtar, her dilde karşılık.
 */
val SoundEn = mapOf(
    "Arayüz" to "Interface", "Doğa" to "Nature", "Komik" to "Comic",
    "Kalabalık" to "Crowd", "Kâğıt ve keçe" to "Paper & felt",
    "Pop" to "Pop", "Tık" to "Click", "Vınn" to "Whoosh", "Ta-da" to "Ta-da",
    "Ding" to "Ding", "Blup" to "Bloop", "Başarı çanı" to "Success chime",
    "Yükselen fışş" to "Rising swoosh",
    "Kayma" to "Slide", "Düşme" to "Fall", "Ayak sesleri (keçe)" to "Footsteps (felt)",
    "Yere konma" to "Landing", "Dönme" to "Spin", "Kuş cıvıltısı" to "Birdsong",
    "Ateş çıtırtısı" to "Crackling fire", "Dalga" to "Wave",
    "Gök gürültüsü" to "Thunder", "Su damlası" to "Water drop",
    "Cırcır böceği" to "Crickets",
    "Şaşkınlık “ooo”" to "Amazed “ooh”", "Boing" to "Boing", "Düdük" to "Whistle",
    "Kaydırmalı düdük" to "Slide whistle", "Korna" to "Honk",
    "Gıcırtı" to "Squeak", "Ba-dum-tıss" to "Ba-dum-tss",
    "Güm" to "Boom", "Titreme" to "Wobble", "Parıltı" to "Sparkle",
    "Büyü" to "Spell", "Puf" to "Poof", "Pırıltı" to "Twinkle",
    "Arp" to "Harp", "Işınlanma" to "Teleport",
    "Sevgi" to "Love", "Alkış" to "Applause", "Tezahürat" to "Cheering",
    "Yaşasın" to "Hooray", "Hayret" to "Gasp",
    "Kâğıt hışırtısı" to "Paper rustle", "Makas" to "Scissors", "Kumaş" to "Fabric",
    "Kâğıt yırtma" to "Paper tear", "Buruşturma" to "Crumple",
    "Sayfa çevirme" to "Page turn",
    "Ses efektleri" to "Sound effects", "Ses efekti" to "Sound effect",
    "Ses efekti ara: alkış, zıplama…" to "Search sound effects: applause, jump…",
    "Bu aramayla ses bulunamadı" to "No sounds match this search",
    "Ekle" to "Add",
    "Ritim" to "Rhythm",
    "Ritme hizalama için önce bir müzik seç." to "Pick a music track first to sync to the beat.",
    "Vuruşlar bulunuyor…" to "Finding the beats…",
    "Tempo: %.0f BPM · vuruş %.2f sn" to "Tempo: %.0f BPM · beat %.2f s",
    "Vuruşa yapış" to "Snap to beat",
    "Klipler, efektler ve oynatma başı müzik vuruşlarına yapışır (Shift: serbest)." to "Clips, effects and the playhead snap to the music's beats (Shift: free).",
    "Efektlere uygun ses" to "Matching sound for effects",
    "Efekt eklenince eşleşen ses de eklenir: Patlama → Pop, Konfeti → Alkış…" to "Adding an effect also adds its sound: Burst → Pop, Confetti → Applause…",
    "Tıkla: oynatma başına eklenir. Sürükle: zaman çizelgesinde istediğin ana bırak. Üzerine gel: dinle." to "Click: adds at the playhead. Drag: drop it anywhere on the timeline. Hover: listen.",
    "Tıkla: oynatma çubuğuna eklenir. Sürükle: Ses izinde istediğin yere bırak. Üzerine gel: dinle." to "Click: adds at the playhead. Drag: drop it anywhere on the Audio track. Hover: listen.",
    "Sahneleri ritme diz" to "Fit scenes to the beat",
    "Ritme diz" to "Fit to beat",
    "Mıknatıs açıkken klip uçları ve oynatma çubuğu vuruşlara yapışır." to "With Magnet on, clip edges and the playhead snap to the beats.",
    "Önce bir müzik seç: vuruşlar ondan bulunur" to "Pick a music track first: the beats come from it",
    "Kesimler zaten vuruşta" to "Cuts are already on the beat",
    "1 klip ritme dizildi" to "1 clip fitted to the beat",
    "%d klip ritme dizildi" to "%d clips fitted to the beat"
)

/**
 * German texts for the same Turkish keys. A value does not have to repeat its key even for sound
 * words: "Pop" becomes "Plopp" and "Ta-da" becomes "Tadaa". The rhythm entries are packed onto one
 * long source line, but mapOf reads them exactly as if they were on separate lines. If a key is
 * typed twice while editing such a line, mapOf keeps the later pair and drops the earlier one
 * without any error. The tempo value keeps both specifiers. Formatted with 120.0 and 0.5, it gives
 * "Tempo: 120 BPM · Schlag 0.50 s", because %.0f drops the decimals and %.2f keeps two.
 */
val SoundDe = mapOf(
    "Arayüz" to "Oberfläche", "Doğa" to "Natur", "Komik" to "Lustig",
    "Kalabalık" to "Publikum", "Kâğıt ve keçe" to "Papier & Filz",
    "Pop" to "Plopp", "Tık" to "Klick", "Vınn" to "Wusch", "Ta-da" to "Tadaa",
    "Ding" to "Ding", "Blup" to "Blubb", "Başarı çanı" to "Erfolgsglocke",
    "Yükselen fışş" to "Aufsteigendes Wusch",
    "Kayma" to "Rutschen", "Düşme" to "Fallen", "Ayak sesleri (keçe)" to "Schritte (Filz)",
    "Yere konma" to "Landung", "Dönme" to "Drehen", "Kuş cıvıltısı" to "Vogelgezwitscher",
    "Ateş çıtırtısı" to "Knisterndes Feuer", "Dalga" to "Welle",
    "Gök gürültüsü" to "Donner", "Su damlası" to "Wassertropfen",
    "Cırcır böceği" to "Grillen",
    "Şaşkınlık “ooo”" to "Staunendes „Ooh“", "Boing" to "Boing", "Düdük" to "Pfeife",
    "Kaydırmalı düdük" to "Lotospfeife", "Korna" to "Hupe",
    "Gıcırtı" to "Quietschen", "Ba-dum-tıss" to "Ba-dum-tss",
    "Güm" to "Bumm", "Titreme" to "Wackeln", "Parıltı" to "Funkeln",
    "Büyü" to "Zauber", "Puf" to "Puff", "Pırıltı" to "Glitzern",
    "Arp" to "Harfe", "Işınlanma" to "Teleport",
    "Sevgi" to "Liebe", "Alkış" to "Applaus", "Tezahürat" to "Jubel",
    "Yaşasın" to "Hurra", "Hayret" to "Staunen",
    "Kâğıt hışırtısı" to "Papierrascheln", "Makas" to "Schere", "Kumaş" to "Stoff",
    "Kâğıt yırtma" to "Papier reißen", "Buruşturma" to "Zerknüllen",
    "Sayfa çevirme" to "Umblättern",
    "Ses efektleri" to "Soundeffekte", "Ses efekti" to "Soundeffekt",
    "Ses efekti ara: alkış, zıplama…" to "Soundeffekte suchen: Applaus, Sprung…",
    "Bu aramayla ses bulunamadı" to "Keine Sounds zu dieser Suche",
    "Ekle" to "Hinzufügen",
    "Ritim" to "Rhythmus", "Ritme hizalama için önce bir müzik seç." to "Wähle zuerst eine Musik, um auf den Takt auszurichten.", "Vuruşlar bulunuyor…" to "Beats werden gesucht…", "Tempo: %.0f BPM · vuruş %.2f sn" to "Tempo: %.0f BPM · Schlag %.2f s", "Vuruşa yapış" to "Am Beat einrasten", "Klipler, efektler ve oynatma başı müzik vuruşlarına yapışır (Shift: serbest)." to "Clips, Effekte und Abspielkopf rasten an den Beats der Musik ein (Umschalt: frei).", "Efektlere uygun ses" to "Passender Sound zu Effekten", "Efekt eklenince eşleşen ses de eklenir: Patlama → Pop, Konfeti → Alkış…" to "Mit einem Effekt kommt auch sein Sound: Explosion → Plopp, Konfetti → Applaus…",
    "Tıkla: oynatma başına eklenir. Sürükle: zaman çizelgesinde istediğin ana bırak. Üzerine gel: dinle." to "Klicken: am Abspielkopf einfügen. Ziehen: an beliebiger Stelle der Zeitleiste ablegen. Darüberfahren: anhören.",
    "Tıkla: oynatma çubuğuna eklenir. Sürükle: Ses izinde istediğin yere bırak. Üzerine gel: dinle." to "Klicken: am Abspielkopf einfügen. Ziehen: an beliebiger Stelle der Tonspur ablegen. Darüberfahren: anhören.",
    "Sahneleri ritme diz" to "Szenen auf den Takt legen", "Ritme diz" to "Auf den Takt",
    "Mıknatıs açıkken klip uçları ve oynatma çubuğu vuruşlara yapışır." to "Mit Magnet rasten Clipränder und Abspielkopf an den Beats ein.",
    "Önce bir müzik seç: vuruşlar ondan bulunur" to "Wähle zuerst eine Musik: die Beats kommen von ihr",
    "Kesimler zaten vuruşta" to "Die Schnitte liegen schon auf dem Beat",
    "1 klip ritme dizildi" to "1 Clip auf den Takt gelegt", "%d klip ritme dizildi" to "%d Clips auf den Takt gelegt"
)

/**
 * French texts for the same Turkish keys. The count message comes as two entries. The "1 klip"
 * entry has no placeholder, so formatting it with a number leaves it unchanged. The "%d klip"
 * entry needs exactly one Int argument. With 3, "%d clips calés sur le rythme" becomes "3 clips
 * calés sur le rythme", with the plural agreement already in the text. Nothing in these maps picks
 * between the two entries. If the singular key is missing, a count of 1 would show "1 clips
 * calés". Values may use characters the keys lack, such as « » and the typographic apostrophe.
 */
val SoundFr = mapOf(
    "Arayüz" to "Interface", "Doğa" to "Nature", "Komik" to "Comique",
    "Kalabalık" to "Foule", "Kâğıt ve keçe" to "Papier et feutre",
    "Pop" to "Pop", "Tık" to "Clic", "Vınn" to "Whoosh", "Ta-da" to "Ta-da",
    "Ding" to "Ding", "Blup" to "Bloup", "Başarı çanı" to "Carillon de réussite",
    "Yükselen fışş" to "Souffle montant",
    "Kayma" to "Glissade", "Düşme" to "Chute", "Ayak sesleri (keçe)" to "Pas (feutre)",
    "Yere konma" to "Atterrissage", "Dönme" to "Tourbillon", "Kuş cıvıltısı" to "Chant d’oiseau",
    "Ateş çıtırtısı" to "Feu qui crépite", "Dalga" to "Vague",
    "Gök gürültüsü" to "Tonnerre", "Su damlası" to "Goutte d’eau",
    "Cırcır böceği" to "Grillons",
    "Şaşkınlık “ooo”" to "« Ooh » émerveillé", "Boing" to "Boing", "Düdük" to "Sifflet",
    "Kaydırmalı düdük" to "Sifflet à coulisse", "Korna" to "Klaxon",
    "Gıcırtı" to "Couinement", "Ba-dum-tıss" to "Ba-dum-tss",
    "Güm" to "Boum", "Titreme" to "Tremblote", "Parıltı" to "Scintillement",
    "Büyü" to "Sortilège", "Puf" to "Pouf", "Pırıltı" to "Étincelle",
    "Arp" to "Harpe", "Işınlanma" to "Téléportation",
    "Sevgi" to "Amour", "Alkış" to "Applaudissements", "Tezahürat" to "Acclamations",
    "Yaşasın" to "Hourra", "Hayret" to "Stupeur",
    "Kâğıt hışırtısı" to "Froissement de papier", "Makas" to "Ciseaux", "Kumaş" to "Tissu",
    "Kâğıt yırtma" to "Papier déchiré", "Buruşturma" to "Papier froissé",
    "Sayfa çevirme" to "Page tournée",
    "Ses efektleri" to "Effets sonores", "Ses efekti" to "Effet sonore",
    "Ses efekti ara: alkış, zıplama…" to "Chercher un effet : applaudissements, saut…",
    "Bu aramayla ses bulunamadı" to "Aucun son pour cette recherche",
    "Ekle" to "Ajouter",
    "Ritim" to "Rythme", "Ritme hizalama için önce bir müzik seç." to "Choisis d’abord une musique pour caler sur le rythme.", "Vuruşlar bulunuyor…" to "Recherche des temps…", "Tempo: %.0f BPM · vuruş %.2f sn" to "Tempo : %.0f BPM · temps %.2f s", "Vuruşa yapış" to "Aimanter aux temps", "Klipler, efektler ve oynatma başı müzik vuruşlarına yapışır (Shift: serbest)." to "Clips, effets et tête de lecture s’aimantent aux temps de la musique (Maj : libre).", "Efektlere uygun ses" to "Son assorti aux effets", "Efekt eklenince eşleşen ses de eklenir: Patlama → Pop, Konfeti → Alkış…" to "Ajouter un effet ajoute aussi son son : Explosion → Pop, Confettis → Applaudissements…",
    "Tıkla: oynatma başına eklenir. Sürükle: zaman çizelgesinde istediğin ana bırak. Üzerine gel: dinle." to "Clic : ajoute à la tête de lecture. Glisser : dépose où tu veux sur la timeline. Survol : écouter.",
    "Tıkla: oynatma çubuğuna eklenir. Sürükle: Ses izinde istediğin yere bırak. Üzerine gel: dinle." to "Clic : ajoute à la tête de lecture. Glisser : dépose où tu veux sur la piste Son. Survol : écouter.",
    "Sahneleri ritme diz" to "Caler les scènes sur le rythme", "Ritme diz" to "Caler sur le rythme",
    "Mıknatıs açıkken klip uçları ve oynatma çubuğu vuruşlara yapışır." to "Avec l’aimant, les bords des clips et la tête de lecture s’aimantent aux temps.",
    "Önce bir müzik seç: vuruşlar ondan bulunur" to "Choisis d’abord une musique : les temps en sont extraits",
    "Kesimler zaten vuruşta" to "Les coupes sont déjà sur le temps",
    "1 klip ritme dizildi" to "1 clip calé sur le rythme", "%d klip ritme dizildi" to "%d clips calés sur le rythme"
)

/**
 * Spanish texts for the same Turkish keys. The two hover hints are separate keys because their
 * Turkish wording differs: "oynatma başına" with "zaman çizelgesinde" in one, and "oynatma
 * çubuğuna" with "Ses izinde" in the other. Changing a word in either Turkish key creates a
 * different key, so that edit has to be repeated in SoundEn, SoundDe, SoundFr and here. The
 * Spanish values differ only in "línea de tiempo" versus "pista de Audio". Some values carry
 * punctuation their key lacks, such as "¡Hurra!" for "Yaşasın".
 */
val SoundEs = mapOf(
    "Arayüz" to "Interfaz", "Doğa" to "Naturaleza", "Komik" to "Cómico",
    "Kalabalık" to "Público", "Kâğıt ve keçe" to "Papel y fieltro",
    "Pop" to "Pop", "Tık" to "Clic", "Vınn" to "Zumbido", "Ta-da" to "Tachán",
    "Ding" to "Din", "Blup" to "Blup", "Başarı çanı" to "Campanita de éxito",
    "Yükselen fışş" to "Silbido ascendente",
    "Kayma" to "Deslizar", "Düşme" to "Caída", "Ayak sesleri (keçe)" to "Pasos (fieltro)",
    "Yere konma" to "Aterrizaje", "Dönme" to "Giro", "Kuş cıvıltısı" to "Canto de pájaro",
    "Ateş çıtırtısı" to "Fuego crepitante", "Dalga" to "Ola",
    "Gök gürültüsü" to "Trueno", "Su damlası" to "Gota de agua",
    "Cırcır böceği" to "Grillos",
    "Şaşkınlık “ooo”" to "«Ooh» asombrado", "Boing" to "Boing", "Düdük" to "Silbato",
    "Kaydırmalı düdük" to "Silbato de émbolo", "Korna" to "Bocina",
    "Gıcırtı" to "Chirrido", "Ba-dum-tıss" to "Ba-dum-tss",
    "Güm" to "Bum", "Titreme" to "Tembleque", "Parıltı" to "Destello",
    "Büyü" to "Hechizo", "Puf" to "Puf", "Pırıltı" to "Centelleo",
    "Arp" to "Arpa", "Işınlanma" to "Teletransporte",
    "Sevgi" to "Amor", "Alkış" to "Aplausos", "Tezahürat" to "Vítores",
    "Yaşasın" to "¡Hurra!", "Hayret" to "Asombro",
    "Kâğıt hışırtısı" to "Crujido de papel", "Makas" to "Tijeras", "Kumaş" to "Tela",
    "Kâğıt yırtma" to "Papel rasgado", "Buruşturma" to "Arrugar papel",
    "Sayfa çevirme" to "Pasar página",
    "Ses efektleri" to "Efectos de sonido", "Ses efekti" to "Efecto de sonido",
    "Ses efekti ara: alkış, zıplama…" to "Buscar efectos: aplausos, salto…",
    "Bu aramayla ses bulunamadı" to "Ningún sonido coincide con la búsqueda",
    "Ekle" to "Añadir",
    "Ritim" to "Ritmo", "Ritme hizalama için önce bir müzik seç." to "Elige primero una música para sincronizar con el ritmo.", "Vuruşlar bulunuyor…" to "Buscando los pulsos…", "Tempo: %.0f BPM · vuruş %.2f sn" to "Tempo: %.0f BPM · pulso %.2f s", "Vuruşa yapış" to "Ajustar al pulso", "Klipler, efektler ve oynatma başı müzik vuruşlarına yapışır (Shift: serbest)." to "Clips, efectos y cabezal se ajustan a los pulsos de la música (Mayús: libre).", "Efektlere uygun ses" to "Sonido a juego con los efectos", "Efekt eklenince eşleşen ses de eklenir: Patlama → Pop, Konfeti → Alkış…" to "Al añadir un efecto se añade su sonido: Explosión → Pop, Confeti → Aplausos…",
    "Tıkla: oynatma başına eklenir. Sürükle: zaman çizelgesinde istediğin ana bırak. Üzerine gel: dinle." to "Clic: se añade en el cabezal. Arrastra: suéltalo en cualquier punto de la línea de tiempo. Pasa el ratón: escuchar.",
    "Tıkla: oynatma çubuğuna eklenir. Sürükle: Ses izinde istediğin yere bırak. Üzerine gel: dinle." to "Clic: se añade en el cabezal. Arrastra: suéltalo en cualquier punto de la pista de Audio. Pasa el ratón: escuchar.",
    "Sahneleri ritme diz" to "Ajustar escenas al ritmo", "Ritme diz" to "Al ritmo",
    "Mıknatıs açıkken klip uçları ve oynatma çubuğu vuruşlara yapışır." to "Con el imán activo, los bordes de los clips y el cabezal se ajustan a los pulsos.",
    "Önce bir müzik seç: vuruşlar ondan bulunur" to "Elige primero una música: los pulsos salen de ella",
    "Kesimler zaten vuruşta" to "Los cortes ya están en el pulso",
    "1 klip ritme dizildi" to "1 clip ajustado al ritmo", "%d klip ritme dizildi" to "%d clips ajustados al ritmo"
)

/**
 * The getter runs on every read, and each call to toList builds a new List from SoundEn.keys.
 * Callers therefore get a list in SoundEn's written order that later reads do not change. Only
 * SoundEn supplies the keys, so a key added only to SoundDe, SoundFr or SoundEs never appears
 * here. The list holds every Turkish key in SoundEn. That includes interface labels such as
 * "Ekle", "Ritim" and the formatted tempo and count messages, not only sound names.
 */
val soundKeys: List<String>
    get() = SoundEn.keys.toList()
