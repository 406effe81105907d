package com.dorviren.jointo

import java.io.File
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Checks that a PPTX file is a sound OOXML package, the way [PptxWriter] writes it: every XML part
 * parses, every part has a content type, every internal relationship points at a part that exists,
 * and the presentation lists its slides through its relationships.
 */
object PptxCheck {

    /** The problems found in [f], one line each; an empty list means the package is sound. */
    fun validate(f: File): List<String> {
        val out = ArrayList<String>()
        val zip = runCatching { ZipFile(f) }.getOrElse { return listOf("zip değil: ${it.message}") }
        zip.use { z ->
            val names = z.entries().asSequence().filter { !it.isDirectory }.map { it.name }.toSet()
            val xml = HashMap<String, Element>()
            for (n in names) if (n.endsWith(".xml") || n.endsWith(".rels")) {
                runCatching { parse(z.getInputStream(z.getEntry(n)).use { it.readBytes() }) }
                    .onSuccess { xml[n] = it }
                    .onFailure { out += "$n: XML bozuk (${it.message})" }
            }

            // Content types: a default per extension or an override per part.
            val ct = xml["[Content_Types].xml"]
            if (ct == null) out += "[Content_Types].xml yok"
            else {
                val defaults = children(ct, "Default").map { it.getAttribute("Extension").lowercase() }.toSet()
                val overrides = children(ct, "Override").map { it.getAttribute("PartName").removePrefix("/") }.toSet()
                for (o in overrides) if (o !in names) out += "içerik türü olan parça yok: $o"
                for (n in names) {
                    if (n == "[Content_Types].xml") continue
                    if (n !in overrides && n.substringAfterLast('.').lowercase() !in defaults) out += "içerik türü yok: $n"
                }
            }

            // Relationships: every internal target must exist.
            for ((n, r) in xml) if (n.endsWith(".rels")) {
                val base = relsBase(n)
                for (rel in children(r, "Relationship")) {
                    if (rel.getAttribute("TargetMode") == "External") continue
                    val target = resolve(base, rel.getAttribute("Target"))
                    if (target !in names) out += "$n: ${rel.getAttribute("Id")} hedefi yok: $target"
                }
            }

            // The package's main part and its slide list.
            val root = xml["_rels/.rels"]
            val main = root?.let { r -> children(r, "Relationship").firstOrNull { it.getAttribute("Type").endsWith("/officeDocument") } }
                ?.let { resolve("", it.getAttribute("Target")) }
            if (main == null) out += "_rels/.rels: officeDocument ilişkisi yok"
            // A main part that is missing or broken is already reported above.
            else xml[main]?.let { pres ->
                val rels = xml["${main.substringBeforeLast('/', "")}/_rels/${main.substringAfterLast('/')}.rels"]
                    ?.let { r -> children(r, "Relationship").associateBy { it.getAttribute("Id") } } ?: emptyMap()
                val ids = descendants(pres, "p:sldId")
                if (ids.isEmpty()) out += "$main: slayt yok"
                val seen = HashSet<String>()
                for (s in ids) {
                    val id = s.getAttribute("id")
                    if (!seen.add(id)) out += "$main: yinelenen slayt kimliği $id"
                    if ((id.toLongOrNull() ?: 0L) < 256) out += "$main: geçersiz slayt kimliği $id"
                    val rel = rels[s.getAttribute("r:id")]
                    if (rel == null || !rel.getAttribute("Type").endsWith("/slide")) out += "$main: ${s.getAttribute("r:id")} bir slayda bağlı değil"
                }
            }
        }
        return out
    }

    private fun parse(b: ByteArray): Element {
        val f = DocumentBuilderFactory.newInstance()
        // Not namespace-aware: names keep their prefix, as in PptxReader.
        f.isNamespaceAware = false
        runCatching { f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        return f.newDocumentBuilder().parse(b.inputStream()).documentElement
    }

    private fun children(e: Element, tag: String): List<Element> {
        val l = e.childNodes
        return (0 until l.length).mapNotNull { l.item(it) as? Element }.filter { it.tagName == tag }
    }

    private fun descendants(e: Element, tag: String): List<Element> {
        val l = e.getElementsByTagName(tag)
        return (0 until l.length).map { l.item(it) as Element }
    }

    /** "ppt/slides/_rels/slide1.xml.rels" gives "ppt/slides"; "_rels/.rels" gives "". */
    private fun relsBase(rels: String): String = rels.substringBeforeLast("/_rels/", "").let {
        if (rels.startsWith("_rels/")) "" else it
    }

    /** Resolves a relative or absolute target against the folder [dir], folding "." and "..". */
    private fun resolve(dir: String, target: String): String {
        val parts = ArrayList<String>()
        val full = if (target.startsWith("/")) target else if (dir.isEmpty()) target else "$dir/$target"
        for (p in full.split('/')) when (p) {
            "", "." -> {}
            ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.size - 1)
            else -> parts += p
        }
        return parts.joinToString("/")
    }
}
