/*
 * Holds four read-only lookup tables that turn the Turkish interface texts for aligning,
 * distributing, grouping, locking, copying and pasting style, and smart guides into English,
 * German, French and Spanish. Each table is a plain `mapOf`, so lookup is an exact, case-sensitive
 * string match on the whole Turkish sentence, including its dotted and undotted letters and any
 * trailing period. All four tables list the same forty Turkish keys in the same order. A text
 * added to or reworded in one table must be changed identically in all four to stay translated.
 */
package com.dorviren.jointo

/**
 * Düzenleme (hizalama / gruplama) + stil tutturma metinleri.
 *
 * - Anahtarlar TR metinleridir; EN/DE/FR/ES karşılıkları burada.
 */
val ArrangeEn = mapOf(
    "Sola hizala" to "Align left",
    "Yatay ortala" to "Align centre",
    "Sağa hizala" to "Align right",
    "Üste hizala" to "Align top",
    "Dikey ortala" to "Align middle",
    "Alta hizala" to "Align bottom",
    "Hizala" to "Align",
    "Dağıt" to "Distribute",
    "Düzen" to "Arrange",
    "Yatay eşit dağıt" to "Distribute horizontally",
    "Dikey eşit dağıt" to "Distribute vertically",
    "Tuvale göre" to "Relative to canvas",
    "Tek nesne tuvale göre hizalanır." to "A single object aligns to the canvas.",
    "Birden çok nesne seçimin kutusuna göre hizalanır; dağıtmak için en az üç nesne gerekir." to "Several objects align to the selection box; distributing needs at least three objects.",
    "Grupla" to "Group",
    "Grubu çöz" to "Ungroup",
    "Grup" to "Group",
    "Gruplandı" to "Grouped",
    "Grup çözüldü" to "Ungrouped",
    "Seçimde grup yok" to "No group in the selection",
    "Gruplamak için en az iki nesne seç" to "Select at least two objects to group",
    "Kukla parçaları gruplanamaz" to "Puppet parts can't be grouped",
    "Önce bir nesne seç" to "Select an object first",
    "Kilitlendi. Açmak için sağ tıkla." to "Locked. Right-click to unlock.",
    "Kilit açıldı" to "Unlocked",
    "Kilitli nesne yok" to "No locked objects",
    "Tüm kilitler açıldı" to "All objects unlocked",
    "Tüm kilitleri aç" to "Unlock all",
    "Dağıtmak için en az iki nesne seç" to "Select at least two objects to distribute",
    "Dağıtmak için en az üç nesne seç" to "Select at least three objects to distribute",
    "Zaten hizalı" to "Already aligned",
    "Stili kopyala" to "Copy style",
    "Stili yapıştır" to "Paste style",
    "Stil kopyalandı" to "Style copied",
    "Önce stilini kopyalayacağın nesneyi seç" to "Select the object whose style you want to copy",
    "Önce bir stil kopyala" to "Copy a style first",
    "Bu nesneye uygun stil alanı yok" to "No matching style for this object",
    "Stil bir nesneye yapıştırıldı" to "Style pasted to one object",
    "Stil %d nesneye yapıştırıldı" to "Style pasted to %d objects",
    "Akıllı kılavuzlar" to "Smart guides"
)

/**
 * German table. `mapOf` keeps only the last value when a key repeats, with no error, so a pasted
 * duplicate line would silently replace an earlier translation. "Grupla" (verb) and "Grup" (noun)
 * are separate keys: English gives "Group" for both, German splits them into "Gruppieren" and
 * "Gruppe". Values may repeat; only keys must be unique. The `%d` in "Stil %d nesneye
 * yapıştırıldı" is kept in the value so the count can be filled in the same way as in the Turkish
 * text. For example, 5 gives "Stil auf 5 Objekte übertragen". The one-object message is its own
 * key and does not use `%d` with 1.
 */
val ArrangeDe = mapOf(
    "Sola hizala" to "Links ausrichten",
    "Yatay ortala" to "Horizontal zentrieren",
    "Sağa hizala" to "Rechts ausrichten",
    "Üste hizala" to "Oben ausrichten",
    "Dikey ortala" to "Vertikal zentrieren",
    "Alta hizala" to "Unten ausrichten",
    "Hizala" to "Ausrichten",
    "Dağıt" to "Verteilen",
    "Düzen" to "Anordnen",
    "Yatay eşit dağıt" to "Horizontal verteilen",
    "Dikey eşit dağıt" to "Vertikal verteilen",
    "Tuvale göre" to "An Leinwand",
    "Tek nesne tuvale göre hizalanır." to "Ein einzelnes Objekt wird an der Leinwand ausgerichtet.",
    "Birden çok nesne seçimin kutusuna göre hizalanır; dağıtmak için en az üç nesne gerekir." to "Mehrere Objekte richten sich am Auswahlrahmen aus; zum Verteilen sind mindestens drei Objekte nötig.",
    "Grupla" to "Gruppieren",
    "Grubu çöz" to "Gruppierung aufheben",
    "Grup" to "Gruppe",
    "Gruplandı" to "Gruppiert",
    "Grup çözüldü" to "Gruppierung aufgehoben",
    "Seçimde grup yok" to "Keine Gruppe in der Auswahl",
    "Gruplamak için en az iki nesne seç" to "Wähle mindestens zwei Objekte zum Gruppieren",
    "Kukla parçaları gruplanamaz" to "Puppenteile können nicht gruppiert werden",
    "Önce bir nesne seç" to "Wähle zuerst ein Objekt",
    "Kilitlendi. Açmak için sağ tıkla." to "Gesperrt. Zum Entsperren rechtsklicken.",
    "Kilit açıldı" to "Entsperrt",
    "Kilitli nesne yok" to "Keine gesperrten Objekte",
    "Tüm kilitler açıldı" to "Alle Objekte entsperrt",
    "Tüm kilitleri aç" to "Alle entsperren",
    "Dağıtmak için en az iki nesne seç" to "Wähle mindestens zwei Objekte zum Verteilen",
    "Dağıtmak için en az üç nesne seç" to "Wähle mindestens drei Objekte zum Verteilen",
    "Zaten hizalı" to "Bereits ausgerichtet",
    "Stili kopyala" to "Stil kopieren",
    "Stili yapıştır" to "Stil einfügen",
    "Stil kopyalandı" to "Stil kopiert",
    "Önce stilini kopyalayacağın nesneyi seç" to "Wähle das Objekt, dessen Stil du kopieren willst",
    "Önce bir stil kopyala" to "Kopiere zuerst einen Stil",
    "Bu nesneye uygun stil alanı yok" to "Kein passender Stil für dieses Objekt",
    "Stil bir nesneye yapıştırıldı" to "Stil auf ein Objekt übertragen",
    "Stil %d nesneye yapıştırıldı" to "Stil auf %d Objekte übertragen",
    "Akıllı kılavuzlar" to "Intelligente Hilfslinien"
)

/**
 * French table. Some values use the typographic apostrophe (’) and a space before the semicolon.
 * Those characters appear only in values; the Turkish keys are unchanged, so matching is not
 * affected. "Tek nesne tuvale göre hizalanır." keeps its final period in the key, so a lookup
 * without the period finds nothing. The two distribution warnings, one asking for at least two
 * objects and one for at least three, are different keys. Both must stay in every table, because
 * either sentence may be the one being translated.
 */
val ArrangeFr = mapOf(
    "Sola hizala" to "Aligner à gauche",
    "Yatay ortala" to "Centrer horizontalement",
    "Sağa hizala" to "Aligner à droite",
    "Üste hizala" to "Aligner en haut",
    "Dikey ortala" to "Centrer verticalement",
    "Alta hizala" to "Aligner en bas",
    "Hizala" to "Aligner",
    "Dağıt" to "Répartir",
    "Düzen" to "Disposition",
    "Yatay eşit dağıt" to "Répartir horizontalement",
    "Dikey eşit dağıt" to "Répartir verticalement",
    "Tuvale göre" to "Par rapport au canevas",
    "Tek nesne tuvale göre hizalanır." to "Un objet seul s’aligne sur le canevas.",
    "Birden çok nesne seçimin kutusuna göre hizalanır; dağıtmak için en az üç nesne gerekir." to "Plusieurs objets s’alignent sur le cadre de la sélection ; il faut au moins trois objets pour répartir.",
    "Grupla" to "Grouper",
    "Grubu çöz" to "Dissocier",
    "Grup" to "Groupe",
    "Gruplandı" to "Groupé",
    "Grup çözüldü" to "Groupe dissocié",
    "Seçimde grup yok" to "Aucun groupe dans la sélection",
    "Gruplamak için en az iki nesne seç" to "Sélectionne au moins deux objets à grouper",
    "Kukla parçaları gruplanamaz" to "Les parties de marionnette ne peuvent pas être groupées",
    "Önce bir nesne seç" to "Sélectionne d’abord un objet",
    "Kilitlendi. Açmak için sağ tıkla." to "Verrouillé. Clic droit pour déverrouiller.",
    "Kilit açıldı" to "Déverrouillé",
    "Kilitli nesne yok" to "Aucun objet verrouillé",
    "Tüm kilitler açıldı" to "Tous les objets déverrouillés",
    "Tüm kilitleri aç" to "Tout déverrouiller",
    "Dağıtmak için en az iki nesne seç" to "Sélectionne au moins deux objets à répartir",
    "Dağıtmak için en az üç nesne seç" to "Sélectionne au moins trois objets à répartir",
    "Zaten hizalı" to "Déjà aligné",
    "Stili kopyala" to "Copier le style",
    "Stili yapıştır" to "Coller le style",
    "Stil kopyalandı" to "Style copié",
    "Önce stilini kopyalayacağın nesneyi seç" to "Sélectionne l’objet dont tu veux copier le style",
    "Önce bir stil kopyala" to "Copie d’abord un style",
    "Bu nesneye uygun stil alanı yok" to "Aucun style compatible avec cet objet",
    "Stil bir nesneye yapıştırıldı" to "Style collé sur un objet",
    "Stil %d nesneye yapıştırıldı" to "Style collé sur %d objets",
    "Akıllı kılavuzlar" to "Repères intelligents"
)

/**
 * Spanish table. `Map.get` returns null for a Turkish key this map lacks, so every key added to
 * the other tables needs an entry here as well. "Stil %d nesneye yapıştırıldı" maps to "Estilo
 * pegado en %d objetos", which keeps exactly one `%d`. A count of 2 would give "Estilo pegado en 2
 * objetos". The long alignment hint shortens "tres objetos" to "tres", since "objetos" already
 * appears earlier in the same sentence. The meaning matches the other tables: one object aligns to
 * the canvas, and distributing needs three.
 */
val ArrangeEs = mapOf(
    "Sola hizala" to "Alinear a la izquierda",
    "Yatay ortala" to "Centrar horizontalmente",
    "Sağa hizala" to "Alinear a la derecha",
    "Üste hizala" to "Alinear arriba",
    "Dikey ortala" to "Centrar verticalmente",
    "Alta hizala" to "Alinear abajo",
    "Hizala" to "Alinear",
    "Dağıt" to "Distribuir",
    "Düzen" to "Organizar",
    "Yatay eşit dağıt" to "Distribuir horizontalmente",
    "Dikey eşit dağıt" to "Distribuir verticalmente",
    "Tuvale göre" to "Respecto al lienzo",
    "Tek nesne tuvale göre hizalanır." to "Un objeto solo se alinea con el lienzo.",
    "Birden çok nesne seçimin kutusuna göre hizalanır; dağıtmak için en az üç nesne gerekir." to "Varios objetos se alinean con el cuadro de la selección; para distribuir hacen falta al menos tres.",
    "Grupla" to "Agrupar",
    "Grubu çöz" to "Desagrupar",
    "Grup" to "Grupo",
    "Gruplandı" to "Agrupado",
    "Grup çözüldü" to "Desagrupado",
    "Seçimde grup yok" to "No hay ningún grupo en la selección",
    "Gruplamak için en az iki nesne seç" to "Selecciona al menos dos objetos para agrupar",
    "Kukla parçaları gruplanamaz" to "Las partes de una marioneta no se pueden agrupar",
    "Önce bir nesne seç" to "Selecciona primero un objeto",
    "Kilitlendi. Açmak için sağ tıkla." to "Bloqueado. Haz clic derecho para desbloquear.",
    "Kilit açıldı" to "Desbloqueado",
    "Kilitli nesne yok" to "No hay objetos bloqueados",
    "Tüm kilitler açıldı" to "Todos los objetos desbloqueados",
    "Tüm kilitleri aç" to "Desbloquear todo",
    "Dağıtmak için en az iki nesne seç" to "Selecciona al menos dos objetos para distribuir",
    "Dağıtmak için en az üç nesne seç" to "Selecciona al menos tres objetos para distribuir",
    "Zaten hizalı" to "Ya está alineado",
    "Stili kopyala" to "Copiar estilo",
    "Stili yapıştır" to "Pegar estilo",
    "Stil kopyalandı" to "Estilo copiado",
    "Önce stilini kopyalayacağın nesneyi seç" to "Selecciona el objeto cuyo estilo quieres copiar",
    "Önce bir stil kopyala" to "Copia primero un estilo",
    "Bu nesneye uygun stil alanı yok" to "No hay un estilo compatible con este objeto",
    "Stil bir nesneye yapıştırıldı" to "Estilo pegado en un objeto",
    "Stil %d nesneye yapıştırıldı" to "Estilo pegado en %d objetos",
    "Akıllı kılavuzlar" to "Guías inteligentes"
)
