/*
 * Exposes the company profile, saved customers and business-document actions as MCP tools, each a
 * McpTool whose handler takes the session and the argument object. Write paths share one flow:
 * resolve or build a Party, merge arguments through patch, store it via OpsHub.onUi, then answer
 * with partyJson so validation warnings come back with the data. doc_business is the only tool
 * that edits a document, and it runs its steps in a fixed order inside one McpDoc.edit call.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/**
 * MCP tools for the business-document domain (company profile, saved
 * customers, document actions): a thin layer over [BusinessProfile] /
 * [BusinessCustomers] / [BusinessTemplates].
 */
object McpBusiness {
    val TOOLS = setOf(
        "get_company_profile", "set_company_profile",
        "list_customers", "save_customer", "doc_business",
    )

    /**
     * doc_business is absent; its new_number calls DocNumbers.next on every call.
     */
    val IDEMPOTENT = setOf("set_company_profile", "save_customer")

    /**
     * Each Party field becomes an empty-description string property, spread into the
     * set_company_profile schema and the nested customer schema of save_customer.
     */
    private val partyProps =
        Party.FIELDS.map { it to S.str("") }.toTypedArray()

    /**
     * The party's own JSON plus a "warnings" array that is added only when a check fails, so a
     * valid party has no "warnings" key at all.
     */
    private fun partyJson(p: Party): JSONObject {
        val o = p.toJson()
        val warn = JSONArray()
        if (!BusinessProfile.taxIdOk(p.taxId)) {
            warn.put("taxId fails the VKN (10 digits) / TCKN (11 digits) check")
        }
        if (!BusinessProfile.ibanOk(p.iban)) {
            warn.put("iban fails the IBAN (mod-97 / TR 26 characters) check")
        }
        if (warn.length() > 0) o.put("warnings", warn)
        return o
    }

    /** Merges only the provided fields into the party; rejects unknown keys. */
    private fun patch(p: Party, a: JSONObject): Party {
        for (k in a.keySet()) {
            // Skipped so a customer object may carry its id without failing the unknown-field
            // check, and the stored id is never overwritten.
            if (k == "id") continue
            if (k !in Party.FIELDS) {
                throw OpsError("unknown field '$k' " +
                    "(valid: ${Party.FIELDS.joinToString()})")
            }
            // Non-string JSON values are turned into their string form; only keys present in the
            // arguments are touched, so {"phone":"1"} leaves every other field as it was.
            val v = a.optString(k)
            // The else branch takes every listed field not matched above.
            when (k) {
                "name" -> p.name = v
                "taxId" -> p.taxId = v
                "taxOffice" -> p.taxOffice = v
                "address" -> p.address = v
                "phone" -> p.phone = v
                "email" -> p.email = v
                "web" -> p.web = v
                "mersis" -> p.mersis = v
                "iban" -> p.iban = v
                "bank" -> p.bank = v
                else -> p.contact = v
            }
        }
        return p
    }

    fun tools(): List<McpTool> = listOf(
        McpTool("get_company_profile", "Get company profile",
            "\"My company\" card of the active company (list_companies) " +
                "used by proforma, quote, order, waybill and receipt " +
                "templates (warnings if tax id / IBAN fail validation).",
            S.obj(), readOnly = true
        ) { _, _ -> McpResult.json(partyJson(BusinessProfile.company())) },

        McpTool("set_company_profile", "Set company profile",
            "Save \"My company\" fields (only those given change): " +
                "name, taxOffice, taxId (VKN/TCKN), mersis, address, phone, " +
                "email, web, iban, bank, contact. New business documents " +
                "use it; doc_business apply_company refreshes an existing " +
                "one. Returns validation warnings.",
            S.obj(*partyProps)
        ) { _, a ->
            if (a.length() == 0) throw OpsError("no field given " +
                "(valid: ${Party.FIELDS.joinToString()})")
            // The response re-reads the profile after the save, so it shows what was stored rather
            // than the patched object.
            val p = patch(BusinessProfile.company(), a)
            OpsHub.onUi { BusinessProfile.saveCompany(p) }
            McpResult.json(partyJson(BusinessProfile.company())
                .put("ok", true))
        },

        McpTool("list_customers", "List saved customers",
            "Saved customers (id, name, tax office / id, address, " +
                "contact…) for business documents.",
            S.obj(), readOnly = true
        ) { _, _ ->
            McpResult.json(JSONObject().put("customers", JSONArray(
                BusinessCustomers.all().map { partyJson(it) })))
        },

        McpTool("save_customer", "Save customer",
            "Add or update a saved customer (same id or same name " +
                "updates): customer {name, taxOffice, taxId, address, " +
                "phone, email, contact…}; or from_document=true saves " +
                "the selected business document's customer.",
            S.obj(
                "customer" to S.obj(
                    *partyProps, "id" to S.str("existing id " +
                        "to update")),
                "from_document" to S.bool(""),
                "document" to S.str("id")
            )
        ) { s, a ->
            val p = if (A.bool(a, "from_document") == true) {
                // In this path the customer argument is ignored and the document's customer is
                // taken unchanged.
                Party.fromJson(McpDoc.read(McpDoc.docOf(s, a)).data
                    .optJSONObject("customer"))
            } else {
                val c = a.optJSONObject("customer")
                    ?: throw OpsError("give customer {…} or from_document=true")
                // A non-blank id must match a saved customer or the call fails; without one a
                // fresh Party is patched, e.g. {"id":"c7","phone":"5"} changes only c7's phone.
                patch(c.optString("id").takeIf { it.isNotBlank() }?.let { cid ->
                    BusinessCustomers.all().find { it.id == cid }
                        ?: throw OpsError("customer '$cid' not found")
                } ?: Party(), c)
            }
            // Checked after either path, so a document without a customer name cannot be saved
            // either.
            if (p.name.isBlank()) throw OpsError("customer name is required")
            // The JSON answer is built from the value upsert returns.
            val saved = OpsHub.onUi { BusinessCustomers.upsert(p) }
            McpResult.json(partyJson(saved).put("ok", true))
        },

        McpTool("doc_business", "Business document actions",
            "Business document panel actions on the selected proforma / " +
                "quote / order / waybill / receipt: new_number (next " +
                "PRF-2026-0001 style number from the counter), customer_id " +
                "(pick a saved customer, list_customers), save_customer " +
                "(store the document's customer), apply_company (re-apply " +
                "\"My company\" and the customer to the document). Other " +
                "data: fill_template.",
            S.obj(
                "new_number" to S.bool(""),
                "customer_id" to S.str(""),
                "save_customer" to S.bool(""),
                "apply_company" to S.bool(""),
                "document" to S.str("id")
            )
        ) { s, a ->
            val id = McpDoc.docOf(s, a)
            // Only key presence is tested, so {"new_number":false} passes this check yet performs
            // no action.
            if (listOf("new_number", "customer_id", "save_customer",
                    "apply_company").none { a.has(it) }) {
                throw OpsError("no action given (new_number, customer_id, " +
                    "save_customer, apply_company)")
            }
            // Resolved before the edit so an unknown customer fails without touching the document;
            // the first entry matching the id or the name, ignoring case, wins.
            val cust = A.str(a, "customer_id")?.let { arg ->
                BusinessCustomers.all().find {
                    it.id == arg || it.name.equals(arg, ignoreCase = true)
                } ?: throw OpsError("customer '$arg' not found " +
                    "(list_customers)")
            }
            // r is the summary object built at the end of the edit block.
            val r = McpDoc.edit(id) { d ->
                val tpl = BusinessTemplates.byId(d.kind)
                    ?: throw OpsError("'${d.kind}' is not a business " +
                        "template document")
                // The number is replaced before the customer steps, and refreshDerived is called
                // only after a number change.
                if (A.bool(a, "new_number") == true) {
                    val prefix = tpl.prefix
                        ?: throw OpsError("this template has no document " +
                            "number")
                    d.data.put("number", DocNumbers.next(prefix))
                    BusinessTemplates.refreshDerived(d)
                }
                if (cust != null) {
                    d.data.put("customer", cust.toJson())
                }
                // Runs after the customer_id step, so it applies the customer chosen in this same
                // call.
                if (A.bool(a, "apply_company") == true) {
                    BusinessTemplates.partyData(d, Party.fromJson(
                        d.data.optJSONObject("customer")))
                }
                JSONObject()
                    .put("number", d.data.optString("number"))
                    .put("customer", d.data.optJSONObject("customer")
                        ?.optString("name") ?: "")
                    .put("company", d.data.optJSONObject("company")
                        ?.optString("name") ?: "")
            }
            // Runs after the edit and re-reads the document, so customer_id and save_customer
            // together store the newly chosen customer.
            if (A.bool(a, "save_customer") == true) {
                val p = Party.fromJson(
                    McpDoc.read(id).data.optJSONObject("customer"))
                if (p.name.isBlank()) {
                    throw OpsError("the document has no customer name")
                }
                OpsHub.onUi { BusinessCustomers.upsert(p) }
                r.put("customer_saved", true)
            }
            McpResult.json(r.put("ok", true))
        }
    )
}
