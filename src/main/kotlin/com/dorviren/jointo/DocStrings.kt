/*
 * Looks up a Turkish source string and returns its English, German, French or Spanish text, or
 * null when nothing matches. It checks its own table first, then a lazily merged map of the other
 * string tables. Every row of the table is an array with four entries, and the position of each
 * entry is fixed by the language-to-column map. The `get` operator ties these together: it turns
 * the language into a column, picks the row from the first map that has the key, and reads that
 * one entry. No step of the lookup writes any state, so callers can use `get` in any order.
 */
package com.dorviren.jointo

/**
 * UI string table for Documents: Turkish key to EN / DE / FR / ES translations for screen chrome
 * (blank / templates / tools, editor + PDF tool), table column headers, business-template labels +
 * descriptions, plus common content chrome (document number prefixes). Missing = [get] null.
 */
object DocStrings {

    /**
     * Keys are matched exactly and are case-sensitive, so "Belge no" and "Makbuz no" are separate
     * rows, and "MERSİS" and "MERSİS no" both need their own entries. Each array must keep the
     * order English, German, French, Spanish, because `get` reads entries only by position through
     * `col`. A short array does not throw; `getOrNull` turns a missing position into null. If the
     * same key is written twice in this `mapOf` literal, the later pair silently replaces the
     * earlier one. Identity rows such as "#" or "IBAN" still need all four entries, or those
     * languages come back null.
     */
    val table: Map<String, Array<String>> = mapOf(
        // ---- menu chrome ----
        "Belgeler" to arrayOf("Documents", "Dokumente", "Documents", "Documentos"),
        "Belge" to arrayOf("Document", "Dokument", "Document", "Documento"),
        "Yeni belge" to arrayOf("New document", "Neues Dokument", "Nouveau document", "Nuevo documento"),
        "Boş belge" to arrayOf("Blank document", "Leeres Dokument", "Document vierge", "Documento en blanco"),
        "Şablondan" to arrayOf("From a template", "Aus Vorlage", "À partir d’un modèle", "Desde plantilla"),
        "Son belgeler" to arrayOf("Recent documents", "Letzte Dokumente", "Documents récents", "Documentos recientes"),
        "Kurumsal şablonlar" to arrayOf("Business templates", "Geschäftsvorlagen", "Modèles professionnels", "Plantillas de empresa"),
        "Ofis ve pazarlama" to arrayOf("Office & marketing", "Büro & Marketing", "Bureau et marketing", "Oficina y marketing"),
        "PDF aç / düzenle" to arrayOf("Open / edit PDF", "PDF öffnen / bearbeiten", "Ouvrir / modifier un PDF", "Abrir / editar PDF"),
        "PDF birleştir" to arrayOf("Merge PDFs", "PDFs zusammenführen", "Fusionner des PDF", "Unir PDF"),
        "PDF böl" to arrayOf("Split PDF", "PDF teilen", "Diviser un PDF", "Dividir PDF"),
        "kopya" to arrayOf("copy", "Kopie", "copie", "copia"),
        // ---- editor / blocks ----
        "Metin yazın" to arrayOf("Type text", "Text eingeben", "Saisissez du texte", "Escribe texto"),
        "Görsel" to arrayOf("Image", "Bild", "Image", "Imagen"),
        "Çizelge" to arrayOf("Chart", "Diagramm", "Graphique", "Gráfico"),
        "Başlık" to arrayOf("Heading", "Überschrift", "Titre", "Título"),
        "Gövde metni" to arrayOf("Body text", "Fließtext", "Corps de texte", "Texto normal"),
        "Başlık 1" to arrayOf("Heading 1", "Überschrift 1", "Titre 1", "Título 1"),
        "Başlık 2" to arrayOf("Heading 2", "Überschrift 2", "Titre 2", "Título 2"),
        "Başlık 3" to arrayOf("Heading 3", "Überschrift 3", "Titre 3", "Título 3"),
        "Küçük metin" to arrayOf("Small text", "Kleiner Text", "Petit texte", "Texto pequeño"),
        "Kartvizit" to arrayOf("Business card", "Visitenkarte", "Carte de visite", "Tarjeta de visita"),
        "Sunum 16:9" to arrayOf("Slide 16:9", "Folie 16:9", "Diapositive 16:9", "Diapositiva 16:9"),
        "Özel" to arrayOf("Custom", "Benutzerdefiniert", "Personnalisé", "Personalizado"),
        "Dikdörtgen" to arrayOf("Rectangle", "Rechteck", "Rectangle", "Rectángulo"),
        "Yuvarlak köşe" to arrayOf("Rounded rectangle", "Abgerundetes Rechteck", "Rectangle arrondi", "Rectángulo redondeado"),
        "Elips" to arrayOf("Ellipse", "Ellipse", "Ellipse", "Elipse"),
        "Üçgen" to arrayOf("Triangle", "Dreieck", "Triangle", "Triángulo"),
        "Çizgi" to arrayOf("Line", "Linie", "Ligne", "Línea"),
        "Ok" to arrayOf("Arrow", "Pfeil", "Flèche", "Flecha"),
        "Yıldız" to arrayOf("Star", "Stern", "Étoile", "Estrella"),
        "Vurgu" to arrayOf("Highlight", "Hervorhebung", "Surlignage", "Resaltado"),
        "Beyaz örtü" to arrayOf("White-out", "Abdeckung", "Masquage blanc", "Corrector blanco"),
        "Metin" to arrayOf("Text", "Text", "Texte", "Texto"),
        "Sayı" to arrayOf("Number", "Zahl", "Nombre", "Número"),
        "Para" to arrayOf("Currency", "Währung", "Montant", "Moneda"),
        "Yüzde" to arrayOf("Percent", "Prozent", "Pourcentage", "Porcentaje"),
        "Tarih" to arrayOf("Date", "Datum", "Date", "Fecha"),
        // page numbering
        "Yok" to arrayOf("None", "Keine", "Aucune", "Ninguno"),
        "Altta ortada" to arrayOf("Bottom centre", "Unten mittig", "En bas au centre", "Abajo al centro"),
        "Altta sağda" to arrayOf("Bottom right", "Unten rechts", "En bas à droite", "Abajo a la derecha"),
        "Üstte sağda" to arrayOf("Top right", "Oben rechts", "En haut à droite", "Arriba a la derecha"),
        // ---- fixed invoice document content ----
        "Bu belge resmî e-Fatura yerine geçmez." to arrayOf("This document is not an official e-invoice.", "Dieses Dokument ersetzt keine offizielle E-Rechnung.", "Ce document ne remplace pas une facture électronique officielle.", "Este documento no sustituye a una factura electrónica oficial."),
        "Ara toplam" to arrayOf("Subtotal", "Zwischensumme", "Sous-total", "Subtotal"),
        "İskonto" to arrayOf("Discount", "Rabatt", "Remise", "Descuento"),
        "KDV matrahı" to arrayOf("Taxable amount", "Nettobetrag", "Base HT", "Base imponible"),
        "KDV" to arrayOf("VAT", "MwSt.", "TVA", "IVA"),
        "Toplam KDV" to arrayOf("Total VAT", "MwSt. gesamt", "Total TVA", "IVA total"),
        "GENEL TOPLAM" to arrayOf("GRAND TOTAL", "GESAMTBETRAG", "TOTAL TTC", "TOTAL"),
        "PROFORMA FATURA" to arrayOf("PROFORMA INVOICE", "PROFORMARECHNUNG", "FACTURE PROFORMA", "FACTURA PROFORMA"),
        "FİYAT TEKLİFİ" to arrayOf("PRICE QUOTATION", "ANGEBOT", "DEVIS", "PRESUPUESTO"),
        "SİPARİŞ FORMU" to arrayOf("PURCHASE ORDER", "BESTELLUNG", "BON DE COMMANDE", "ORDEN DE COMPRA"),
        "SEVK İRSALİYESİ" to arrayOf("DELIVERY NOTE", "LIEFERSCHEIN", "BON DE LIVRAISON", "ALBARÁN"),
        "TAHSİLAT MAKBUZU" to arrayOf("PAYMENT RECEIPT", "ZAHLUNGSBELEG", "REÇU DE PAIEMENT", "RECIBO DE PAGO"),
        // template labels + descriptions
        "Proforma fatura" to arrayOf("Proforma invoice", "Proformarechnung", "Facture proforma", "Factura proforma"),
        "Fiyat teklifi" to arrayOf("Price quotation", "Angebot", "Devis", "Presupuesto"),
        "Sipariş formu" to arrayOf("Purchase order", "Bestellformular", "Bon de commande", "Orden de compra"),
        "İrsaliye" to arrayOf("Delivery note", "Lieferschein", "Bon de livraison", "Albarán"),
        "Tahsilat makbuzu" to arrayOf("Payment receipt", "Zahlungsbeleg", "Reçu de paiement", "Recibo de pago"),
        "Formüllü kalemler, KDV ayrıntısı, yazıyla tutar" to arrayOf("Line items with formulas, VAT breakdown, amount in words", "Positionen mit Formeln, MwSt.-Aufschlüsselung, Betrag in Worten", "Lignes calculées, détail de la TVA, montant en lettres", "Partidas con fórmulas, desglose de IVA, importe en letras"),
        "Geçerlilik tarihli teklif, iskonto ve şartlar" to arrayOf("Quotation with validity date, discount and terms", "Angebot mit Gültigkeit, Rabatt und Bedingungen", "Devis avec validité, remise et conditions", "Presupuesto con validez, descuento y condiciones"),
        "Tedarikçiye sipariş, teslim tarihi" to arrayOf("Order to a supplier with delivery date", "Bestellung beim Lieferanten mit Liefertermin", "Commande fournisseur avec date de livraison", "Pedido a proveedor con fecha de entrega"),
        "Sevk edilen malzemeler, teslim imzaları" to arrayOf("Shipped goods and delivery signatures", "Gelieferte Waren und Unterschriften", "Marchandises expédiées et signatures", "Mercancía enviada y firmas de entrega"),
        "Ödeyen, tutar, yazıyla tutar" to arrayOf("Payer, amount, amount in words", "Zahler, Betrag, Betrag in Worten", "Payeur, montant, montant en lettres", "Pagador, importe, importe en letras"),
        // content field labels
        "Belge no" to arrayOf("Document no.", "Beleg-Nr.", "N° de document", "N.º de documento"),
        "Makbuz no" to arrayOf("Receipt no.", "Beleg-Nr.", "N° de reçu", "N.º de recibo"),
        "Geçerlilik" to arrayOf("Valid until", "Gültig bis", "Valable jusqu’au", "Válido hasta"),
        "Teslim tarihi" to arrayOf("Delivery date", "Liefertermin", "Date de livraison", "Fecha de entrega"),
        "Sevk tarihi" to arrayOf("Dispatch date", "Versanddatum", "Date d’expédition", "Fecha de envío"),
        "Vergi dairesi" to arrayOf("Tax office", "Finanzamt", "Centre des impôts", "Oficina tributaria"),
        "VKN/TCKN" to arrayOf("Tax ID", "Steuernummer", "N° fiscal", "NIF"),
        "MERSİS" to arrayOf("MERSIS no.", "MERSIS-Nr.", "N° MERSIS", "N.º MERSIS"),
        "SAYIN" to arrayOf("BILL TO", "RECHNUNGSEMPFÄNGER", "DESTINATAIRE", "CLIENTE"),
        "TEDARİKÇİ" to arrayOf("SUPPLIER", "LIEFERANT", "FOURNISSEUR", "PROVEEDOR"),
        "ALICI" to arrayOf("CONSIGNEE", "EMPFÄNGER", "DESTINATAIRE", "DESTINATARIO"),
        "Yetkili" to arrayOf("Contact", "Ansprechpartner", "Contact", "Contacto"),
        "#" to arrayOf("#", "#", "#", "#"),
        // tables
        "Açıklama" to arrayOf("Description", "Beschreibung", "Désignation", "Descripción"),
        "Miktar" to arrayOf("Qty", "Menge", "Qté", "Cant."),
        "Birim" to arrayOf("Unit", "Einheit", "Unité", "Unidad"),
        "Birim fiyat" to arrayOf("Unit price", "Einzelpreis", "Prix unitaire", "Precio unitario"),
        "İsk." to arrayOf("Disc.", "Rabatt", "Rem.", "Dto."),
        "Tutar" to arrayOf("Amount", "Betrag", "Montant", "Importe"),
        "Stok kodu" to arrayOf("Item code", "Artikelnr.", "Référence", "Código"),
        "Yazıyla" to arrayOf("In words", "In Worten", "En lettres", "En letras"),
        "Banka bilgileri" to arrayOf("Bank details", "Bankverbindung", "Coordonnées bancaires", "Datos bancarios"),
        "Hesap sahibi" to arrayOf("Account holder", "Kontoinhaber", "Titulaire du compte", "Titular de la cuenta"),
        "Notlar" to arrayOf("Notes", "Hinweise", "Remarques", "Notas"),
        "Şartlar" to arrayOf("Terms", "Bedingungen", "Conditions", "Condiciones"),
        "Hazırlayan" to arrayOf("Prepared by", "Erstellt von", "Établi par", "Preparado por"),
        "Kaşe / İmza" to arrayOf("Stamp / signature", "Stempel / Unterschrift", "Cachet / signature", "Sello / firma"),
        "Teslim eden" to arrayOf("Delivered by", "Geliefert von", "Livré par", "Entregado por"),
        "Teslim alan" to arrayOf("Received by", "Empfangen von", "Reçu par", "Recibido por"),
        "Teslim alan (kaşe / imza)" to arrayOf("Received by (stamp / signature)", "Empfangen (Stempel / Unterschrift)", "Reçu par (cachet / signature)", "Recibido por (sello / firma)"),
        "Sevk bilgileri" to arrayOf("Shipping details", "Versanddaten", "Informations d’expédition", "Datos de envío"),
        "Sevk adresi" to arrayOf("Delivery address", "Lieferadresse", "Adresse de livraison", "Dirección de entrega"),
        "Taşıyıcı / plaka" to arrayOf("Carrier / plate", "Spediteur / Kennzeichen", "Transporteur / immatriculation", "Transportista / matrícula"),
        "Ödeyen" to arrayOf("Received from", "Zahler", "Reçu de", "Recibido de"),
        "Ödeme şekli" to arrayOf("Payment method", "Zahlungsart", "Mode de paiement", "Forma de pago"),
        "Nakit" to arrayOf("Cash", "Bar", "Espèces", "Efectivo"),
        "Hizmet bedeli" to arrayOf("Service fee", "Dienstleistungsgebühr", "Frais de service", "Honorarios"),
        "Yukarıda yazılı tutar tarafımızca tahsil edilmiştir." to arrayOf("We confirm receipt of the amount stated above.", "Der oben genannte Betrag wurde von uns vereinnahmt.", "Nous confirmons avoir reçu le montant ci-dessus.", "Confirmamos haber recibido el importe indicado."),
        // business sample product/service names + unit + terms
        "Kurumsal web sitesi tasarımı" to arrayOf("Corporate website design", "Gestaltung der Unternehmenswebsite", "Conception du site web d’entreprise", "Diseño de sitio web corporativo"),
        "Barındırma ve bakım (12 ay)" to arrayOf("Hosting and maintenance (12 months)", "Hosting und Wartung (12 Monate)", "Hébergement et maintenance (12 mois)", "Alojamiento y mantenimiento (12 meses)"),
        "Kullanıcı eğitimi" to arrayOf("User training", "Anwenderschulung", "Formation des utilisateurs", "Formación de usuarios"),
        "Basılı katalog" to arrayOf("Printed catalogue", "Gedruckter Katalog", "Catalogue imprimé", "Catálogo impreso"),
        "adet" to arrayOf("pcs", "Stk.", "pce", "ud."),
        "ay" to arrayOf("month", "Monat", "mois", "mes"),
        "saat" to arrayOf("hour", "Std.", "heure", "hora"),
        "Fiyatlarımıza KDV dahil değildir; KDV ayrıca gösterilmiştir." to arrayOf("Prices exclude VAT; VAT is shown separately.", "Preise ohne MwSt.; die MwSt. ist gesondert ausgewiesen.", "Prix hors TVA ; la TVA est indiquée séparément.", "Precios sin IVA; el IVA se indica por separado."),
        "Malzemeler eksiksiz ve hasarsız teslim edilmiştir." to arrayOf("Goods delivered complete and undamaged.", "Ware vollständig und unbeschädigt geliefert.", "Marchandises livrées complètes et intactes.", "Mercancía entregada completa y sin daños."),
        "Teklif, geçerlilik tarihine kadar geçerlidir. Teslim süresi sipariş onayından itibaren 15 iş günüdür." to arrayOf("This quotation is valid until the date shown. Delivery within 15 working days of order confirmation.", "Das Angebot gilt bis zum angegebenen Datum. Lieferung innerhalb von 15 Werktagen nach Auftragsbestätigung.", "Ce devis est valable jusqu’à la date indiquée. Livraison sous 15 jours ouvrés après confirmation.", "El presupuesto es válido hasta la fecha indicada. Entrega en 15 días laborables desde la confirmación."),
        "Lütfen sipariş onayını ve teslim tarihini e-posta ile bildiriniz." to arrayOf("Please confirm the order and delivery date by e-mail.", "Bitte bestätigen Sie Bestellung und Liefertermin per E-Mail.", "Merci de confirmer la commande et la date de livraison par e-mail.", "Confirme el pedido y la fecha de entrega por correo electrónico."),
        "Teslim alan, malzemeyi kontrol ederek teslim aldığını kabul eder." to arrayOf("The recipient confirms having checked and received the goods.", "Der Empfänger bestätigt die Prüfung und den Erhalt der Ware.", "Le destinataire confirme avoir vérifié et reçu la marchandise.", "El destinatario confirma haber revisado y recibido la mercancía."),
        "Ödeme: sipariş onayında %50, teslimde %50. Banka havalesi ile ödenir." to arrayOf("Payment: 50% on order confirmation, 50% on delivery, by bank transfer.", "Zahlung: 50 % bei Auftragsbestätigung, 50 % bei Lieferung per Überweisung.", "Paiement : 50 % à la commande, 50 % à la livraison, par virement.", "Pago: 50 % al confirmar el pedido y 50 % a la entrega, por transferencia."),
        // company fields
        "Unvan" to arrayOf("Company name", "Firmenname", "Raison sociale", "Razón social"),
        "MERSİS no" to arrayOf("MERSIS no.", "MERSIS-Nr.", "N° MERSIS", "N.º MERSIS"),
        "VKN / TCKN" to arrayOf("Tax ID / national ID", "Steuer-ID", "N° fiscal / identité", "NIF / DNI"),
        "Adres" to arrayOf("Address", "Adresse", "Adresse", "Dirección"),
        "Telefon" to arrayOf("Phone", "Telefon", "Téléphone", "Teléfono"),
        "E-posta" to arrayOf("E-mail", "E-Mail", "E-mail", "Correo electrónico"),
        "Web sitesi" to arrayOf("Website", "Website", "Site web", "Sitio web"),
        "IBAN" to arrayOf("IBAN", "IBAN", "IBAN", "IBAN"),
        "Banka" to arrayOf("Bank", "Bank", "Banque", "Banco"),
        "Yetkili kişi" to arrayOf("Contact person", "Ansprechpartner", "Personne de contact", "Persona de contacto"),
    )

    /**
     * Gives the array position for each supported language, for example `Lang.DE` to 1 and
     * `Lang.ES` to 3. Any `Lang` value not listed here makes `get` return null before any table is
     * read. So adding a language means adding a key here and a new entry at that position in every
     * row of every table that `get` searches.
     */
    private val col = mapOf(Lang.EN to 0, Lang.DE to 1, Lang.FR to 2, Lang.ES to 3)

    // Companion tables merge in so one get() covers them all.
    val extra: Map<String, Array<String>> by lazy {
        // `+` on maps builds a new read-only map, and when two maps share a key the right-hand one
        // wins. For example, a key present in both `FontsIconsStrings.table` and
        // `MusicStrings.table` resolves to the `MusicStrings` row. Because `get` checks `table`
        // before `extra`, a key in this object's own table always shadows the same key in any of
        // these tables. With `by lazy`, the merge runs once, on the first access to `extra`, which
        // is the first `get` whose key is not in `table`. The default lazy mode synchronizes that
        // first computation, and every later access reuses the same merged map.
        FontsIconsStrings.table + SlideStrings.content + SlideStrings.table + DocStrings2.table +
            DocStrings3.table + DocStrings4.table + PdfToolStrings.table + MusicStrings.table
    }

    /**
     * The lookup runs in three steps, and each step can end it with null: the language must be in
     * `col`, the key must be in `table` or else in `extra`, and the row must be long enough for
     * the column. Example: `get(Lang.DE, "Tutar")` gives column 1, finds the row in `table`, and
     * returns "Betrag". `get(Lang.FR, "kopya")` gives column 2 and returns "copie". A key found in
     * neither map returns null without an exception. The elvis operator only falls through to
     * `extra` when the key is absent from `table`. So a key that is present in `table` but whose
     * array is too short returns null, and `extra` is not tried for that key.
     */
    operator fun get(lang: Lang, s: String): String? =
        col[lang]?.let { c -> (table[s] ?: extra[s])?.getOrNull(c) }
}
