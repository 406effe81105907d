/*
 * Builds the company and customer sheet over two editable string maps: each Party is turned into a
 * snapshot map through its JSON form, and `party` turns a map back into a Party. The company map
 * starts from the saved profile and the customer map from the document's "customer" object. The
 * tab picks which map the field list edits, and a saved customer can be copied into the customer
 * map. Uygula is the step that persists the company and writes both parties into the document,
 * then closes the sheet.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** A party's fields (id included) as the sheet edits them. */
private fun Party.fields(): SnapshotStateMap<String, String> =
    mutableStateMapOf<String, String>().also { m -> toJson().let { o -> o.keySet().forEach { m[it] = o.optString(it) } } }

/**
 * The map goes into a JSONObject with every value as a string, so this round trip depends on
 * Party.fromJson reading back the keys that toJson wrote.
 */
private fun party(m: Map<String, String>): Party = Party.fromJson(JSONObject(m))

/**
 * The document editor's company and customer sheet: the saved company ([BusinessProfile]) and the
 * customer, typed or picked from the saved list ([BusinessCustomers]), field by field
 * ([Party.FIELDS], [Party.label]). Uygula saves the company and writes both into the document's
 * `{{company.*}}` and `{{customer.*}}` data ([BusinessTemplates.partyData]); "Kalemleri düzenle"
 * opens the table sheet on the document's line items.
 */
@Composable
internal fun BusinessSheet(st: DocEditorState) {
    // Neither remember call has keys, so both maps are built once and hold their edits across tab
    // switches while the sheet stays composed.
    val company = remember { BusinessProfile.company().fields() }
    val customer = remember { Party.fromJson(st.doc.data.optJSONObject("customer")).fields() }
    var tab by remember { mutableIntStateOf(0) }
    var pick by remember { mutableStateOf(false) }
    JSheet(td("Firma bilgilerim"), null, { st.sheet = null }) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Chip(td("Firma bilgilerim"), tab == 0) { tab = 0 }
            Chip(td("Müşteri"), tab == 1) { tab = 1 }
            Spacer(Modifier.weight(1f))
            if (tab == 1) Box {
                Chip(td("Kayıtlı müşteriden seç") + " ▾", pick) { pick = true }
                DropdownMenu(pick, onDismissRequest = { pick = false }) {
                    // The saved list is read again each time the menu content composes.
                    val saved = BusinessCustomers.all()
                    if (saved.isEmpty()) DropdownMenuItem(text = { Text(td("Kayıtlı müşteri yok")) }, onClick = {}, enabled = false)
                    saved.forEach { p ->
                        DropdownMenuItem(text = { Text(p.name.ifBlank { p.id }) },
                            onClick = { pick = false; customer.putAll(p.fields()) })
                    }
                }
            }
        }
        val m = if (tab == 0) company else customer
        for (k in Party.FIELDS) {
            Text(Party.label(k), color = DocUi.muted, fontSize = 11.sp)
            // Only the "address" field allows multiple lines.
            MiniField(m[k].orEmpty(), { m[k] = it }, Modifier.fillMaxWidth(), singleLine = k != "address")
        }
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (tab == 1) Chip(td("Müşteriyi kaydet"), false) {
                // The id that upsert returns is written back, so later saves and Uygula carry that
                // id.
                customer["id"] = BusinessCustomers.upsert(party(customer)).id
                st.message = td("Müşteri kaydedildi")
            }
            (st.doc.byRole("items") as? DocTable)?.let { t ->
                Chip(td("Kalemleri düzenle"), false) { st.select(t.id); st.sheet = "table" }
            }
            Spacer(Modifier.weight(1f))
            // Uygula never adds the customer to the saved list; it only writes the customer into
            // the document.
            GradientButton(td("Uygula"), height = 38.dp) {
                BusinessProfile.saveCompany(party(company))
                st.change { BusinessTemplates.partyData(st.doc, party(customer)) }
                st.sheet = null
            }
        }
    }
}
