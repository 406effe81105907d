/*
 * Checks that AmountWords spells integers and currency amounts in Turkish, English, German, French
 * and Spanish. say builds the whole sentence from a lead word, the spelled whole units and the
 * spelled cents. The per-language functions spell a bare integer.
 */
package com.dorviren.jointo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.math.BigDecimal

class AmountWordsTest {
    @Test
    fun spellsAnInvoiceTotalWithItsCurrency() {
        assertEquals("Yalnız bin yüz TL beş Kr", AmountWords.say(BigDecimal("1100.05"), DocCurrency.TRY, "tr"))
        assertEquals("Only forty-two euros and one cent", AmountWords.say(BigDecimal("42.01"), DocCurrency.EUR, "en"))
    }

    @Test
    fun followsEachLanguagesNumberRules() {
        // These cases depend on each language's own number rules: German compounds, French
        // counting by twenties, and Spanish shortened forms such as cien and veintiún.
        assertEquals("bir milyon beş", AmountWords.tr(1_000_005))
        assertEquals("zwei Millionen eintausend", AmountWords.de(2_001_000))
        assertEquals("einundzwanzig", AmountWords.de(21))
        assertEquals("quatre-vingts", AmountWords.fr(80))
        assertEquals("deux cent mille", AmountWords.fr(200_000))
        assertEquals("soixante et onze", AmountWords.fr(71))
        assertEquals("veintiún mil", AmountWords.es(21_000))
        assertEquals("cien", AmountWords.es(100))
    }

    @Test
    fun agreesOneWithAFeminineCurrency() {
        assertEquals("Seulement une livre sterling", AmountWords.say(BigDecimal("1"), DocCurrency.GBP, "fr"))
        assertEquals("Son una lira turca con cincuenta kuruş", AmountWords.say(BigDecimal("1.50"), DocCurrency.TRY, "es"))
    }
}
