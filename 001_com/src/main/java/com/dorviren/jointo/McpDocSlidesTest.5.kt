package com.dorviren.jointo

internal class McpDocSlidesTest {
    companion object {
        private val docs = mutableListOf<String>()
    }

    // ── Step: business documents ─────────────────────────────────────
    private fun business(): String {
        val s = session()

        // Both the tax ID and the IBAN here are expected to draw one warning each, so the check
        // requires exactly two.
        c(s, "set_company_profile", j(
            "name" to "Güneş Işık Yazılım A.Ş.", "taxId" to "1234567891",
            "iban" to "TR00 1234"))
            .let { check(it.getJSONArray("warnings").length() == 2) { "uyarılar: $it" } }
        c(s, "set_company_profile", j(
            "taxId" to "1234567890", "iban" to "TR330006100519786457841326",
            "address" to "Kızılay, Çankaya / Ankara", "taxOffice" to "Çankaya"))
        // The name comes from the first call, so updates keep fields they don't resend, and the
        // valid values leave no warnings.
        c(s, "get_company_profile").also { firm ->
            check(firm.getString("name") == "Güneş Işık Yazılım A.Ş." &&
                !firm.has("warnings") &&
                BusinessProfile.company().taxOffice == "Çankaya") { "firma: $firm" }
        }
        check(f(s, "set_company_profile").contains("no field")) { "boş firma" }

        val cu = c(s, "save_customer", j("customer" to j(
            "name" to "Çiçek Bahçe Ürünleri Ltd. Şti.", "taxOffice" to "Üsküdar",
            "address" to "Çiçek Sok. No: 4, İstanbul", "contact" to "Ece Aydın")))
        val cid = cu.getString("id")
        val a = c(s, "list_customers").getJSONArray("customers")
        check((0 until a.length()).any { a.getJSONObject(it).getString("id") == cid }) {
            "müşteri listesi"
        }

        val id = call(s, "create_document", j("template" to "proforma", "lang" to "tr"))
            .getString("id").also { docs += it }!!
        // The number is read before the action so the check can prove it changed.
        val n0 = doc(id).data.optString("number")
        val r = c(s, "doc_business", j(
            "customer_id" to cid, "new_number" to true, "apply_company" to true))
        val d = doc(id)
        check(r.getString("number") != n0 && r.getString("number").startsWith("PRF-") &&
            d.data.getJSONObject("customer").getString("name") == "Çiçek Bahçe Ürünleri Ltd. Şti."
        ) { "belge eylemi: $r" }
        // The IBAN was sent without spaces, so a space shows that the applied value is stored
        // grouped.
        check(d.data.getJSONObject("company").getString("name") == "Güneş Işık Yazılım A.Ş." &&
            d.data.getJSONObject("company").getString("iban").contains(" ")) { "firma uygulanmadı" }

        // the filled side flows back: the now-filled doc saves to the known customer
        call(s, "fill_template", j("data" to j(
            "customer" to j("phone" to "+90 216 000 00 00"))))
        // No customer ID is given here; the phone must land on the customer linked above.
        c(s, "doc_business", j("save_customer" to true))
        check(BusinessCustomers.all().first { it.id == cid }.phone ==
            "+90 216 000 00 00") { "müşteriyi kaydet" }
        c(s, "save_customer", j("from_document" to true))

        check(f(s, "doc_business").contains("no action")) { "boş eylem" }
        check(f(s, "doc_business",
            j("customer_id" to "yok")).contains("not found")) { "bilinmeyen müşteri" }
        // The plain document is not built from a business template, so the action is refused.
        check(f(s, "doc_business", j(
            "new_number" to true, "document" to newDoc(s, "Boş"))).contains("not a business")) {
            "şablon dışı"
        }
        return "numara ${r.getString("number")}, müşteri $cid"
    }

}
