/*
 * Shows the PDF tool dialogs and runs the chosen tool. The password sheet appears whenever
 * PdfUi.prompt is set, and clearing PdfUi.prompt or PdfUi.dialog is how each sheet closes.
 * toolFields gives a tool sheet its inputs and default values. ToolSheet keeps those inputs as
 * strings in a state map, where on/off chips hold "true" or "false". For the page tools,
 * ToolPreview renders a preview on one page. Apply first opens any file chooser the tool needs,
 * then runs runTool in a coroutine, and the message runTool returns, or the failure text, is
 * passed to PdfUi.notify.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.pdfbox.pdmodel.PDDocument

/**
 * The PDF tools' dialogs: the password prompt of [PdfUi.prompt] and the sheet of the tool that
 * [PdfUi.open] chose ([PdfMenus] ids, "split" and "range"); a page tool's sheet previews its result. Tools that change the pages of an open
 * document are written through [PdfTools.prepare] and [PdfTools.attach] as one undo step; the
 * others write a new file beside the source file (for a document, into the export folder) and
 * reveal it.
 */
@Composable
fun PdfDialogHost() {
    // The prompt pair is split into the file and its callback. The prompt is drawn first and does
    // not return early, so the password sheet and a tool sheet can be on screen together.
    PdfUi.prompt?.let { (f, then) -> PasswordSheet(f, then) }
    // With no tool chosen, the composable stops here and draws only the prompt, if there is one.
    val (kind, target) = PdfUi.dialog ?: return
    ToolSheet(kind, target)
}

/** One input of a tool sheet; [flag] makes it an on/off chip. */
internal class ToolField(val key: String, val label: String, val def: String = "", val flag: Boolean = false)

/** The page tools that rewrite the pages themselves. */
private val PAGE_TOOLS = setOf("watermark", "headerfooter", "bates", "background", "crop", "pagesize")

internal fun toolFields(kind: String, t: PdfTarget): List<ToolField> {
    /**
     * This shared field defaults to blank. The tools then pass null to PdfTools.pageSet, which the
     * field's own label describes as all pages.
     */
    val pages = ToolField("pages", td("Sayfalar (boş: tümü, örn. 1-3,5)"))
    return when (kind) {
        "watermark" -> listOf(ToolField("text", td("Filigran metni"), td("TASLAK")), ToolField("opacity", td("Saydamlık (0–1)"), "0.25"), pages)
        "headerfooter" -> listOf(ToolField("header", td("Üst bilgi"), "{title}"), ToolField("footer", td("Alt bilgi"), "{page} / {pages}"), pages)
        "bates" -> listOf(ToolField("prefix", td("Önek")), ToolField("start", td("Başlangıç"), "1"), ToolField("digits", td("Basamak"), "6"),
            ToolField("position", td("Konum"), "bottom-right"), pages)
        "background" -> listOf(ToolField("color", td("Renk (#RRGGBB)"), "#FFF8E1"), pages)
        "crop" -> listOf(ToolField("left", td("Sol (mm)"), "10"), ToolField("top", td("Üst (mm)"), "10"),
            ToolField("right", td("Sağ (mm)"), "10"), ToolField("bottom", td("Alt (mm)"), "10"), pages)
        "pagesize" -> listOf(ToolField("width", td("Genişlik (mm)"), "210"), ToolField("height", td("Yükseklik (mm)"), "297"), pages)
        "compress" -> listOf(ToolField("dpi", td("Görsel çözünürlüğü (dpi)"), "150"), ToolField("quality", td("JPEG kalitesi (0–1)"), "0.72"))
        "properties" -> {
            // For an open document, the defaults come from its current metadata. For a file, d is
            // null, so the title falls back to the target's name and the other fields start empty.
            val d = (t as? PdfTarget.Doc)?.st?.doc
            listOf(ToolField("title", td("Başlık"), d?.name ?: t.name), ToolField("author", td("Yazar"), d?.author ?: ""),
                ToolField("subject", td("Konu"), d?.subject ?: ""), ToolField("keywords", td("Anahtar sözcükler"), d?.keywords ?: ""))
        }
        "toimages" -> listOf(ToolField("format", td("Biçim (png / jpg)"), "png"), ToolField("dpi", td("Çözünürlük (dpi)"), "150"), pages)
        "imagestopdf" -> listOf(ToolField("size", td("Sayfa (a4 / letter / image)"), "a4"), ToolField("margin", td("Kenar boşluğu (mm)"), "10"))
        "encrypt" -> listOf(ToolField("user", td("Açma parolası")), ToolField("owner", td("Yetki parolası (boş: aynı)")),
            ToolField("print", td("Yazdırmaya izin ver"), "true", flag = true), ToolField("copy", td("Kopyalamaya izin ver"), "true", flag = true))
        "decrypt" -> listOf(ToolField("password", td("Parola"), (t as? PdfTarget.FileIn)?.password ?: ""))
        "sign" -> listOf(ToolField("password", td("Kimlik parolası")), ToolField("reason", td("Neden")), ToolField("location", td("Yer")))
        "createid" -> listOf(ToolField("name", td("Ad soyad")), ToolField("email", td("E-posta")), ToolField("org", td("Kurum")),
            ToolField("password", td("Kimlik parolası (en az 6)")))
        "split" -> listOf(ToolField("ranges", td("Aralıklar (boş: her sayfa ayrı, örn. 1-3,4-6)")), ToolField("every", td("Kaç sayfada bir"), "1"))
        "range" -> listOf(ToolField("ranges", td("Eklenecek sayfalar (örn. 1-3)"), "1"))
        else -> emptyList()
    }
}

/**
 * The title is the label of the first matching menu item across the four menu groups. When no item
 * matches, "split" and "range" get fixed titles and any other kind shows the raw kind string.
 */
private fun toolTitle(kind: String): String =
    listOf("tools", "convert", "protect", "sign").flatMap { PdfMenus.items(it) }.firstOrNull { it.first == kind }?.second
        ?: when (kind) {
            "split" -> td("Belgeyi böl")
            "range" -> td("Sayfa aralığı ekle…")
            else -> kind
        }

@Composable
private fun PasswordSheet(f: File, then: (String) -> Unit) {
    // Keyed on the file, so prompting for a different file starts with an empty field and no
    // error.
    var pw by remember(f) { mutableStateOf("") }
    var wrong by remember(f) { mutableStateOf(false) }
    // An exception thrown by PdfSecurity.check counts as a wrong password. The prompt is cleared
    // before then runs, so a callback that sets a new prompt keeps it.
    val ok: () -> Unit = {
        // The prompt closes only for a password that opens the file.
        if (runCatching { PdfSecurity.check(f, pw) }.getOrDefault(false)) { PdfUi.prompt = null; then(pw) } else { wrong = true }
    }
    JSheet(title = td("Parola gerekli"), subtitle = f.name, onDismiss = { PdfUi.prompt = null }) {
        // Any edit hides the wrong-password note, and Enter runs the same check as the button.
        MiniField(pw, { pw = it; wrong = false }, Modifier.fillMaxWidth(), td("Parola"), onDone = ok)
        if (wrong) Text(td("Parola yanlış"), color = DocUi.danger, fontSize = 12.sp)
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.End) {
            Chip(td("Vazgeç"), false) { PdfUi.prompt = null }
            Spacer(Modifier.width(8.dp))
            GradientButton(td("Aç"), enabled = pw.isNotEmpty(), height = 38.dp, onClick = ok)
        }
    }
}

@Composable
private fun ToolSheet(kind: String, t: PdfTarget) {
    // Keyed on kind and target, so opening another tool or another target rebuilds the fields,
    // resets every value to its default and clears busy.
    val fs = remember(kind, t) { toolFields(kind, t) }
    val v = remember(kind, t) { mutableStateMapOf<String, String>().apply { fs.forEach { put(it.key, it.def) } } }
    var busy by remember(kind, t) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Clearing PdfUi.dialog makes PdfDialogHost return before drawing the sheet.
    val close = { PdfUi.dialog = null }
    // Dismissing is ignored while a tool runs, so the sheet stays open until runTool has finished.
    JSheet(title = toolTitle(kind), subtitle = t.name, onDismiss = { if (!busy) close() }) {
        for (f in fs) {
            // Any value other than "true" counts as off, and a click on it stores "true".
            if (f.flag) Chip(f.label, v[f.key] == "true") { v[f.key] = if (v[f.key] == "true") "false" else "true" }
            else {
                Text(f.label, color = DocUi.muted, fontSize = 11.sp)
                MiniField(v[f.key].orEmpty(), { v[f.key] = it }, Modifier.fillMaxWidth())
            }
        }
        // HashMap(v) takes a plain snapshot of the inputs. HashMap compares by content, so the
        // preview effect restarts only when some value actually changes, not on every
        // recomposition.
        if (kind in PAGE_TOOLS) ToolPreview(kind, t, HashMap(v))
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.End) {
            Chip(td("Vazgeç"), false) { if (!busy) close() }
            Spacer(Modifier.width(8.dp))
            GradientButton(if (busy) td("Çalışıyor…") else td("Uygula"), enabled = !busy, height = 38.dp) {
                // File choosers open here on the UI thread, before the work moves off it.
                val picked: List<File> = when (kind) {
                    "compare" -> listOfNotNull(FileDialogs.open(td("Karşılaştırılacak PDF"), listOf("pdf")))
                    "imagestopdf" -> FileDialogs.openMany(td("Görseller"), FileDialogs.IMAGES)
                    "sign" -> listOfNotNull(FileDialogs.open(td("Dijital kimlik (.p12)"), listOf("p12", "pfx")))
                    "range" -> listOfNotNull(FileDialogs.open(td("Sayfaların alınacağı PDF"), listOf("pdf")))
                    "createid" -> listOfNotNull(FileDialogs.save(td("Dijital kimliği kaydet"), v["name"].orEmpty().ifBlank { "kimlik" }, "p12"))
                    else -> emptyList()
                }
                // If a tool needs a chosen file and the chooser was cancelled, nothing runs. busy
                // stays false and the sheet stays open.
                if (kind in setOf("compare", "imagestopdf", "sign", "range", "createid") && picked.isEmpty()) return@GradientButton
                busy = true
                scope.launch {
                    // Any Throwable, including require and error failures inside the tools,
                    // becomes the failure message, so the sheet closes the same way on success and
                    // on failure.
                    val msg = try {
                        runTool(kind, t, HashMap(v), picked)
                    } catch (e: Throwable) {
                        td("İşlem yapılamadı") + ": " + friendlyError(e)
                    }
                    busy = false
                    close()
                    PdfUi.notify(t, msg)
                }
            }
        }
    }
}

/** A page tool's result on one page (the document's current page, or the file's first), drawn again
 *  a moment after its inputs change ([renderToolPreview]). */
@Composable
private fun ToolPreview(kind: String, t: PdfTarget, v: Map<String, String>) {
    // Keyed only on kind and target, so the last image stays visible while new inputs are
    // rendered.
    var img by remember(kind, t) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(kind, t) { mutableStateOf(false) }
    LaunchedEffect(kind, t, v) {
        // A change to v cancels this effect, including during the delay. With keystrokes 100 ms
        // apart, only the last one leads to a render, 250 ms after it.
        delay(250)
        val st = (t as? PdfTarget.Doc)?.st
        // The preview works on a copy of the document, so the live document is never touched. A
        // file target passes null and page 0.
        val copy = st?.doc?.copy()
        val r = withContext(Dispatchers.IO) {
            // Uses the same page operation as runTool and ignores the lambda's second argument.
            renderToolPreview(copy, st?.modelPage() ?: 0, t) { pd, _ -> toolPageOp(kind, v)(pd) }
        }
        // On failure, img becomes null, which switches the box to the "no preview" text.
        img = r.getOrNull(); failed = r.isFailure
    }
    Box(Modifier.fillMaxWidth().height(280.dp), contentAlignment = Alignment.Center) {
        val i = img
        if (i != null) Image(i, td("Önizleme"), Modifier.fillMaxSize())
        else Text(if (failed) td("Önizleme yok") else td("Önizleme hazırlanıyor…"), color = DocUi.muted, fontSize = 12.sp)
    }
}

/** Where a tool's new file goes: beside the source file, or the export folder for a document. */
private fun toolOut(t: PdfTarget, suffix: String, ext: String = "pdf"): File {
    // A file target writes into its own folder. A document, or a file with no parent folder,
    // writes into AppDirs.output.
    val dir = (t as? PdfTarget.FileIn)?.file?.parentFile ?: AppDirs.output
    // For example, safeName "report" with suffix "kucuk" gives "report-kucuk.pdf".
    return File(dir, "${t.safeName}-$suffix.$ext")
}

/**
 * Trims the value and accepts a comma as the decimal mark, so "0,5" gives 0.5. A missing or
 * unparsable value, such as "abc", gives d.
 */
private fun toolNum(v: Map<String, String>, k: String, d: Float): Float = v[k]?.trim()?.replace(',', '.')?.toFloatOrNull() ?: d

/** The page operation of a page tool; it returns how many pages it changed. */
private fun toolPageOp(kind: String, v: Map<String, String>): (PDDocument) -> Int = { pd ->
    val pages = PdfTools.pageSet(v["pages"]?.takeIf { it.isNotBlank() }, pd.numberOfPages)
    when (kind) {
        "watermark" -> PdfTools.watermark(pd, PdfTools.Watermark(text = v["text"].orEmpty(), opacity = toolNum(v, "opacity", 0.25f), pages = pages))
        "headerfooter" -> PdfTools.headerFooter(pd, PdfTools.HeaderFooter(headerCenter = v["header"].orEmpty(),
            footerCenter = v["footer"].orEmpty(), pages = pages))
        "bates" -> {
            // The numbers are parsed as Float and truncated, so "6.9" digits becomes 6.
            PdfTools.bates(pd, PdfTools.Bates(prefix = v["prefix"].orEmpty(), start = toolNum(v, "start", 1f).toInt(),
                digits = toolNum(v, "digits", 6f).toInt(), position = v["position"].orEmpty().ifBlank { "bottom-right" }, pages = pages))
            // For bates, the result of PdfTools.bates is not used. The count is the size of the
            // page set, or every page when pageSet returns null.
            pages?.size ?: pd.numberOfPages
        }
        "background" -> PdfTools.background(pd, BrandKitData.parseHex(v["color"].orEmpty()) ?: error(td("Renk #RRGGBB biçiminde olmalı")), pages)
        "crop" -> PdfTools.crop(pd, toolNum(v, "left", 0f), toolNum(v, "top", 0f), toolNum(v, "right", 0f), toolNum(v, "bottom", 0f), pages)
        else -> PdfTools.pageSize(pd, toolNum(v, "width", 210f), toolNum(v, "height", 297f), pages)
    }
}

/** The Validate message: how many signatures, and how many of them are valid and cover the whole file. */
private fun signatureCount(checks: List<PdfSign.Check>): String =
    if (checks.isEmpty()) td("Bu belgede dijital imza yok.")
    else tdf("%d imza, %d geçerli", checks.size, checks.count { it.valid && it.coversWhole })

/** Runs the tool off the UI thread; document changes are applied back on it. Returns the message shown. */
internal suspend fun runTool(kind: String, t: PdfTarget, v: Map<String, String>, picked: List<File>): String {
    // st is non-null only when the target is an open document.
    val st = (t as? PdfTarget.Doc)?.st
    if (kind in PAGE_TOOLS) {
        val op = toolPageOp(kind, v)
        if (st != null) {
            // The operation runs on a copy, off the UI thread. The live document changes only
            // inside st.change, when attach applies the prepared result.
            val copy = st.doc.copy()
            // The crop shift is measured on the copy before op crops it, and it is then handed to
            // attach along with the prepared result.
            val shift = if (kind == "crop")
                PdfTools.cropShift(copy, toolNum(v, "left", 0f), toolNum(v, "top", 0f), PdfTools.pageSet(v["pages"]?.takeIf { it.isNotBlank() }, copy.pages.size))
            else emptyMap()
            var n = 0
            // n is assigned inside the lambda on the IO thread and read only after withContext
            // returns.
            val f = withContext(Dispatchers.IO) { PdfTools.prepare(copy) { n = op(it) } }
            st.change { PdfTools.attach(st.doc, f, shift) }
            return tdf("%d sayfa değişti", n)
        }
        // The cast takes any target that is not a document to be a file.
        val fi = t as PdfTarget.FileIn
        val out = toolOut(t, kind)
        // The file's stored password is passed so that a protected source can be opened. The page
        // count comes from op.
        val n = withContext(Dispatchers.IO) { PdfTools.onFile(fi.file, out, fi.password) { op(it) } }
        Shell.reveal(out)
        return tdf("%d sayfa değişti", n) + " · " + out.name
    }
    // An open document gets its metadata set in place as one change. A file target falls through
    // to the generic branch below, which writes an "-ozellik" copy.
    if (kind == "properties" && st != null) {
        st.change {
            st.doc.name = v["title"].orEmpty(); st.doc.author = v["author"].orEmpty()
            st.doc.subject = v["subject"].orEmpty(); st.doc.keywords = v["keywords"].orEmpty()
        }
        return td("Belge özellikleri kaydedildi")
    }
    if (kind == "range") {
        // ToolSheet only calls this after a file was picked, so picked.first() has an element.
        val ed = st ?: return td("Sayfa eklemek için belge açık olmalı")
        val src = picked.first()
        val count = withContext(Dispatchers.IO) { PdfOps.pageCount(src) }
        // The parsed ranges are flattened into a set of indices. These are matched against
        // filterIndexed positions, which start at 0, in the inserted pages.
        val keep = PdfOps.parseRanges(v["ranges"].orEmpty(), count).flatMap { it.toList() }.toSet()
        // require throws with this text, which ToolSheet shows as the failure message.
        require(keep.isNotEmpty()) { td("Geçerli bir sayfa aralığı yazın") }
        ed.change {
            // Pages go in after the current page, capped at the page count. On page index 4 of 5
            // pages, at is 5, the end.
            val at = (ed.modelPage() + 1).coerceAtMost(ed.doc.pages.size)
            val added = PdfPages.insertFile(ed.doc, src, at)
            // Every page of the file comes in; those outside the range are taken out again.
            PdfPages.delete(ed.doc, added.filterIndexed { i, _ -> i !in keep })
        }
        // The count reported is the kept pages, not every page that was inserted.
        return tdf("%d sayfa eklendi", keep.size)
    }
    if (kind == "split" && st != null) {
        val copy = st.doc.copy()
        val dir = File(AppDirs.output, "${t.safeName}-" + td("sayfalar"))
        val out = withContext(Dispatchers.IO) {
            // every is raised to at least 1, so 0 or a negative number splits one page per file.
            PdfPages.split(copy, dir, t.safeName, toolNum(v, "every", 1f).toInt().coerceAtLeast(1), v["ranges"]?.takeIf { it.isNotBlank() })
        }
        // Only the first output file is revealed, and an empty result reveals nothing.
        out.firstOrNull()?.let { Shell.reveal(it) }
        return tdf("%d PDF kaydedildi", out.size)
    }
    if (kind == "createid") {
        val out = picked.first()
        withContext(Dispatchers.IO) {
            PdfSign.createId(out, v["name"].orEmpty(), v["email"].orEmpty(), v["org"].orEmpty(), v["password"].orEmpty().toCharArray())
        }
        Shell.reveal(out)
        return td("Dijital kimlik oluşturuldu") + ": " + out.name
    }
    if (kind == "imagestopdf") {
        val out = toolOut(t, "gorseller")
        withContext(Dispatchers.IO) { PdfConvert.imagesToPdf(picked, out, v["size"].orEmpty().ifBlank { "a4" }, toolNum(v, "margin", 10f)) }
        Shell.reveal(out)
        return tdf("%d görsel PDF oldu", picked.size) + " · " + out.name
    }
    // An open document returns this message without running anything.
    if (kind == "decrypt" && st != null) return td("Belge zaten parolasız")
    // An open document is checked in its own source files, as the signatures tab does; its
    // export carries no signature.
    if (kind == "verify" && st != null) return signatureCount(withContext(Dispatchers.IO) { verifySignatures(st.doc.sources) }.map { it.second })

    // The rest read the target as one PDF file: the document exported, or the file decrypted.
    return withContext(Dispatchers.IO) {
        // src is the target read as one PDF file. The finally block always passes it to
        // PdfUi.cleanup, whether the tool succeeded or threw.
        val src = PdfUi.pdfOf(t)
        try {
            when (kind) {
                "compress" -> {
                    val out = toolOut(t, "kucuk")
                    val r = PdfTools.compressFile(src, out, toolNum(v, "dpi", 150f).toInt(), toolNum(v, "quality", 0.72f))
                    Shell.reveal(out)
                    // Sizes use whole-KB integer division, so 1536000 bytes shows as 1500 KB.
                    tdf("%d KB → %d KB", r.before / 1024, r.after / 1024)
                }
                "flatten" -> {
                    val out = toolOut(t, "duz")
                    // No password is passed, because src is the file that pdfOf produced.
                    PdfTools.onFile(src, out) { PdfAnnots.flatten(it, true) }
                    Shell.reveal(out); td("Düzleştirildi") + " · " + out.name
                }
                "properties" -> {
                    val out = toolOut(t, "ozellik")
                    PdfTools.onFile(src, out) { PdfTools.properties(it, v["title"], v["author"], v["subject"], v["keywords"]) }
                    Shell.reveal(out); td("Belge özellikleri kaydedildi") + " · " + out.name
                }
                "compare" -> {
                    val r = PdfCompare.compare(src, picked.first())
                    val del = r.left.count { it.kind == PdfCompare.Kind.DEL }
                    val ins = r.right.count { it.kind == PdfCompare.Kind.INS }
                    // A block counts as deleted on the left and as inserted on the right. When
                    // both counts are 0, the texts are reported as the same.
                    if (del == 0 && ins == 0) td("Metinler aynı") else tdf("%d silinen, %d eklenen bölüm", del, ins)
                }
                "toimages" -> {
                    val fmt = v["format"].orEmpty().ifBlank { "png" }
                    // toolOut is called only for its parent folder, and the "x" extension is never
                    // used. The images go into a "<safeName>-görseller" folder there.
                    val dir = File(toolOut(t, "gorseller", "x").parentFile, "${t.safeName}-" + td("görseller"))
                    val files = PdfConvert.toImages(src, dir, fmt, toolNum(v, "dpi", 150f).toInt(),
                        PdfTools.pageSet(v["pages"]?.takeIf { it.isNotBlank() }, PdfOps.pageCount(src)), base = t.safeName)
                    files.firstOrNull()?.let { Shell.reveal(it) }
                    tdf("%d görsel kaydedildi", files.size)
                }
                "todocx" -> {
                    val r = PdfConvert.toDocx(src, toolOut(t, "word", "docx"))
                    Shell.reveal(r.file); td("Word belgesi kaydedildi") + " · " + r.file.name
                }
                "totext" -> {
                    val out = toolOut(t, "metin", "txt")
                    PdfConvert.toText(src, out)
                    Shell.reveal(out); td("Metin kaydedildi") + " · " + out.name
                }
                "encrypt" -> {
                    val user = v["user"].orEmpty()
                    require(user.isNotEmpty()) { td("Açma parolası gerekli") }
                    val out = toolOut(t, "korumali")
                    // An empty owner password falls back to the open password. ifEmpty is used, so
                    // a value made only of spaces is kept as given.
                    PdfSecurity.encryptFile(src, out, user, v["owner"].orEmpty().ifEmpty { user },
                        PdfSecurity.Perms(print = v["print"] == "true", copy = v["copy"] == "true"))
                    Shell.reveal(out); td("Parolayla korundu") + " · " + out.name
                }
                "decrypt" -> {
                    // Decrypting reads the original file with the typed password, not src. Only a
                    // file target can reach this point, because the document case returned
                    // earlier.
                    val fi = t as PdfTarget.FileIn
                    val out = toolOut(t, "acik")
                    PdfSecurity.decryptFile(fi.file, out, v["password"].orEmpty())
                    Shell.reveal(out); td("Parola kaldırıldı") + " · " + out.name
                }
                "sign" -> {
                    val id = PdfSign.load(picked.first(), v["password"].orEmpty().toCharArray())
                    val out = toolOut(t, "imzali")
                    PdfSign.sign(src, out, id, PdfSign.Opts(v["reason"].orEmpty(), v["location"].orEmpty()))
                    Shell.reveal(out); td("İmzalandı") + " · " + out.name
                }
                "verify" -> signatureCount(PdfSign.verify(src))
                "split" -> {
                    val n = PdfOps.pageCount(src)
                    // Blank ranges fall back to 0-based chunks of every pages. With n = 7 and
                    // every = 3, this gives 0..2, 3..5 and 6..6.
                    val ranges = v["ranges"]?.takeIf { it.isNotBlank() }?.let { PdfOps.parseRanges(it, n) }
                        ?: (0 until n).chunked(toolNum(v, "every", 1f).toInt().coerceAtLeast(1)).map { it.first()..it.last() }
                    val dir = File(toolOut(t, "x").parentFile, "${t.safeName}-" + td("sayfalar"))
                    val out = PdfOps.split(src, ranges, dir, t.safeName)
                    out.firstOrNull()?.let { Shell.reveal(it) }
                    tdf("%d PDF kaydedildi", out.size)
                }
                else -> td("Bilinmeyen araç") + ": " + kind
            }
        } finally {
            // Runs after every branch, including ones that threw, before the message or the
            // exception leaves withContext.
            PdfUi.cleanup(t, src)
        }
    }
}
