/*
 * Holds one party's name, tax, contact and bank details and converts them to and from a JSON
 * object. toJson and fromJson use the same keys, and FIELDS plus label give those keys in order
 * with their display labels.
 */
package com.dorviren.jointo

import org.json.JSONObject

class Party(
    var name: String = "",
    var taxOffice: String = "",
    var taxId: String = "",
    var mersis: String = "",
    var address: String = "",
    var phone: String = "",
    var email: String = "",
    var web: String = "",
    var iban: String = "",
    var bank: String = "",
    var contact: String = "",
    var id: String = docId("c"),
) {
    /**
     * Only name, address and taxId are checked, so a party with just a phone or email still counts
     * as empty.
     */
    fun isEmpty(): Boolean = name.isBlank() && address.isBlank() && taxId.isBlank()

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("taxOffice", taxOffice).put("taxId", taxId)
        .put("mersis", mersis).put("address", address).put("phone", phone).put("email", email)
        .put("web", web).put("iban", iban).put("bank", bank).put("contact", contact)

    companion object {
        /** Party field keys in their fixed order. */
        val FIELDS = listOf("name", "taxOffice", "taxId", "mersis", "address", "phone", "email", "web", "iban", "bank", "contact")

        // Any key not listed, including contact and unknown keys, gets the contact-person label.
        fun label(k: String): String = td(when (k) {
            "name" -> "Unvan"; "taxOffice" -> "Vergi dairesi"; "taxId" -> "VKN / TCKN"
            "mersis" -> "MERSİS no"; "address" -> "Adres"; "phone" -> "Telefon"
            "email" -> "E-posta"; "web" -> "Web sitesi"; "iban" -> "IBAN"
            "bank" -> "Banka"; else -> "Yetkili kişi"
        })

        // A null object yields a default Party; a missing key reads as an empty string, and a
        // missing id falls back to docId("c").
        fun fromJson(o: JSONObject?): Party = if (o == null) Party() else Party(
            o.optString("name"), o.optString("taxOffice"), o.optString("taxId"),
            o.optString("mersis"), o.optString("address"), o.optString("phone"),
            o.optString("email"), o.optString("web"), o.optString("iban"), o.optString("bank"),
            o.optString("contact"), o.optString("id", docId("c"))
        )
    }
}
