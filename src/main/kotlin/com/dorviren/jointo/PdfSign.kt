/*
 * Signs PDFs with a detached CMS SignedData assembled from DER pieces through Der, checks the
 * signatures already in a PDF, and creates a self-signed RSA identity saved as PKCS#12. For
 * signing, load or createId produces an Identity. sign registers a PDSignature and a callback;
 * PDFBox calls the callback with the byte-range content during saveIncremental, and cms hashes and
 * signs that content. An optional visible seal comes from visual, which builds a one-page template
 * PDF drawn by drawAppearance. For checking, verify hands each signature's content and CMS bytes
 * to verifyCms, which checks digest and signature and then walks the chain to the lazily loaded
 * system roots in trustAnchors.
 */
package com.dorviren.jointo

import java.awt.geom.AffineTransform
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import javax.naming.ldap.LdapName
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.PDResources
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField
import org.apache.pdfbox.util.Matrix
import org.json.JSONObject

/**
 * PAdES-uyumlu (CMS detached, /adbe.pkcs7.detached) dijital imza — BouncyCastle YOK,
 * yalnız platformun kendi SHA256withRSA/ECDSA + DER'i.
 *
 * İşlevler: PFX yükle, CMS oluştur, belgeyi imzala (görünür mühür isteğe
 * bağlı), imzaları doğrula, kendi imzalı kimlik üret.
 */
internal object PdfSign {

    // ---- OID'ler ----------------------------------------------------------
    const val OID_DATA = "1.2.840.113549.1.7.1"
    const val OID_SIGNED = "1.2.840.113549.1.7.2"
    const val OID_SHA256 = "2.16.840.1.101.3.4.2.1"
    private const val OID_CT = "1.2.840.113549.1.9.3"   // contentType
    private const val OID_MD = "1.2.840.113549.1.9.4"   // messageDigest
    private const val OID_TIME = "1.2.840.113549.1.9.5"
    /**
     * Signing-certificate-v2 attribute; cms puts a hash of the signer certificate in it, so that
     * certificate is bound into the signed attributes.
     */
    private const val OID_SCV2 = "1.2.840.113549.1.9.16.2.47"
    /**
     * Bare RSA key OID, written as the RSA signatureAlgorithm by cms; verifyCms builds the JCA
     * name for it from the digest algorithm.
     */
    private const val OID_RSA = "1.2.840.113549.1.1.1"
    private const val OID_ECDSA_SHA256 = "1.2.840.10045.4.3.2"

    /**
     * Looked up by the SignerInfo digestAlgorithm OID in verifyCms; an OID not listed makes
     * verifyCms throw.
     */
    private val DIGESTS = mapOf(
        "1.3.14.3.2.26" to "SHA-1",
        OID_SHA256 to "SHA-256",
        "2.16.840.1.101.3.4.2.2" to "SHA-384",
        "2.16.840.1.101.3.4.2.3" to "SHA-512",
    )
    /**
     * Signature OIDs that name their own hash; key-only OIDs miss this map and fall through to the
     * when in verifyCms.
     */
    private val SIGALGS = mapOf(
        "1.2.840.113549.1.1.5" to "SHA1withRSA",
        "1.2.840.113549.1.1.11" to "SHA256withRSA",
        "1.2.840.113549.1.1.12" to "SHA384withRSA",
        "1.2.840.113549.1.1.13" to "SHA512withRSA",
        "1.2.840.10045.4.1" to "SHA1withECDSA",
        OID_ECDSA_SHA256 to "SHA256withECDSA",
        "1.2.840.10045.4.3.3" to "SHA384withECDSA",
        "1.2.840.10045.4.3.4" to "SHA512withECDSA",
    )

    // ---- Kimlik -----------------------------------------------------------
    class Identity(val key: PrivateKey, val chain: List<X509Certificate>) {
        // The leaf is the first chain entry, so the chain must not be empty or first() throws
        // NoSuchElementException.
        val cert: X509Certificate get() = chain.first()
        val name: String get() = cn(cert)
    }

    /**
     * Takes the value of the last CN entry in LdapName's rdns order, so "CN=Signer,O=Org" gives
     * "Signer"; a parse failure or a subject with no CN falls back to the full subject string.
     */
    fun cn(c: X509Certificate): String =
        runCatching {
            LdapName(c.subjectX500Principal.getName("RFC2253")).rdns
                .lastOrNull { it.type.equals("CN", ignoreCase = true) }?.value?.toString()
        }.getOrNull() ?: c.subjectX500Principal.name

    // Kimlik parolası yalnızca yazdırılabilir ASCII karakterlerden oluşabilir.
    fun asciiPassword(p: CharArray): Boolean = p.all { it >= ' ' && it < '\u007f' }

    /** PKCS#12'ı (.pfx/.p12) yükler — ilk özel anahtarlı girdi. */
    fun load(f: File, password: CharArray): Identity {
        // Checked before the keystore is opened, so a non-ASCII password fails with
        // IllegalArgumentException instead of a keystore error.
        require(asciiPassword(password)) {
            td("Kimlik parolası Türkçe karakter içeremez (yalnızca İngilizce harf, rakam ve simge)")
        }
        val ks = KeyStore.getInstance("PKCS12")
        f.inputStream().use { ks.load(it, password) }
        // Takes the first alias that is a key entry, in the order aliases() returns them; aliases
        // that hold only certificates are skipped.
        val alias = ks.aliases().toList().firstOrNull { ks.isKeyEntry(it) }
            ?: throw IllegalStateException("kimlikte özel anahtar yok")
        // The store password also unlocks the key, the same rule createId uses when it writes the
        // file.
        val key = (ks.getKey(alias, password) as? PrivateKey)
            ?: throw IllegalStateException("özel anahtar okunamadı")
        // A chain entry that is not X.509 throws ClassCastException here.
        val chain = ks.getCertificateChain(alias)?.map { it as X509Certificate }
            ?: throw IllegalStateException("sertifika yok")
        return Identity(key, chain)
    }

    /**
     * Builds an AlgorithmIdentifier; parameters are NULL by default, and nullParam=false leaves
     * them out, which cms does for ECDSA.
     */
    private fun algId(oid: String, nullParam: Boolean = true): ByteArray =
        if (nullParam) Der.seq(Der.oid(oid), Der.nul()) else Der.seq(Der.oid(oid))

    /** detached CMS/PKCS#7 SignedData (SHA-256/RSA|ECDSA, imza zamanı +
     *  signing-certificate-v2). @return ContentInfo bayt dizisi. */
    fun cms(id: Identity, content: ByteArray, time: Date = Date()): ByteArray {
        // Hash of the byte-range content handed in by PDFBox; it becomes the messageDigest
        // attribute.
        val digest = MessageDigest.getInstance("SHA-256").digest(content)
        // Hash of the leaf certificate's DER; the ESSCertIDv2 below carries no algorithm, so the
        // SHA-256 default applies.
        val certHash = MessageDigest.getInstance("SHA-256").digest(id.cert.encoded)

        // These exact bytes are signed, and a verifier re-hashes the same bytes, so the attribute
        // order written here is the order that gets checked.
        val attrs = Der.set(
            Der.seq(Der.oid(OID_CT), Der.set(Der.oid(OID_DATA))),
            Der.seq(Der.oid(OID_TIME), Der.set(Der.time(time))),
            Der.seq(Der.oid(OID_MD), Der.set(Der.octets(digest))),
            Der.seq(
                Der.oid(OID_SCV2),
                Der.set(
                    Der.seq(               // signingCertificateV2
                        Der.seq(           // ESSCertIDv2 dizisi
                            Der.seq(       // ESSCertIDv2 (varsayılan SHA-256)
                                Der.octets(certHash),  // certHash
                            ),
                        ),
                    ),
                ),
            ),
        )
        // Only a key whose algorithm is "EC" takes the ECDSA path; every other key is treated as
        // RSA.
        val ec = id.key.algorithm.equals("EC", ignoreCase = true)
        // The signature covers the encoded attribute SET, not the content itself; the content is
        // tied in only through messageDigest.
        val sig = Signature.getInstance(if (ec) "SHA256withECDSA" else "SHA256withRSA").apply {
            initSign(id.key); update(attrs)
        }.sign()

        // imzalı öznitelikler IMZALANANDA etiket 31 (SET); SignerInfo'da [0]
        val signedAttrs = byteArrayOf(0xA0.toByte()) + attrs.copyOfRange(1, attrs.size)
        // SignerInfo version 1 with IssuerAndSerialNumber; the issuer's encoded name is inserted
        // as raw bytes, and the fields follow SignerInfo order: version, sid, digest algorithm,
        // signed attributes, signature algorithm, signature.
        val signer = Der.seq(
            Der.int(1),
            Der.seq(id.cert.issuerX500Principal.encoded, Der.int(id.cert.serialNumber)),
            algId(OID_SHA256),
            signedAttrs,
            if (ec) algId(OID_ECDSA_SHA256, nullParam = false) else algId(OID_RSA),
            Der.octets(sig),
        )
        // Certificates go into [0] as the concatenated DER of every chain entry, in chain order
        // with the leaf first.
        val certs = Der.ctx(0, id.chain.fold(ByteArray(0)) { acc, c -> acc + c.encoded })
        // SignedData version 1: digest algorithms, an encapContentInfo with only its type,
        // certificates, and signer infos; no CRLs are written.
        val sd = Der.seq(
            Der.int(1),
            Der.set(algId(OID_SHA256)),
            Der.seq(Der.oid(OID_DATA)),         // ayrık: içerik YOK
            certs,
            Der.set(signer),
        )
        // ContentInfo wraps the SignedData in an explicit [0].
        return Der.seq(Der.oid(OID_SIGNED), Der.ctx(0, sd))
    }

    // ---- Görünür mühür ----------------------------------------------------
    class Appearance(
        val page: Int,             // 0-tabanlı hedef sayfa
        val x: Float, val y: Float, val w: Float, val h: Float, // milimetre
        val strokes: List<FloatArray> = emptyList(),            // el imzası [x,y,x,y,...]
        val inkColor: Int = 0xFF1A237E.toInt(),
    )

    /**
     * The single time value is used for the dictionary signDate, the CMS signingTime and the date
     * printed on the seal, so all three agree; blank reason, location or contact are not written.
     */
    class Opts(
        val reason: String = "",
        val location: String = "",
        val contact: String = "",
        val appearance: Appearance? = null,
        val time: Date = Date(),
    )

    /** Belgeyi (detached PAdES) imzalar. Yeni dosya döner. */
    fun sign(src: File, out: File, id: Identity, opts: Opts = Opts()): File {
        /**
         * Saves into a sibling ".part" file and moves it into place afterwards, so out is not
         * replaced if the save fails.
         */
        val tmp = File(out.parentFile ?: File("."), out.name + ".part")
        out.parentFile?.mkdirs()
        Loader.loadPDF(src).use { pd ->
            // Şifreli belge reddedilir; kullanıcı önce belge parolasını kaldırmalı.
            require(!pd.isEncrypted) { "şifreli PDF imzalanamaz: önce parolayı kaldırın" }

            val sig = PDSignature().apply {
                setFilter(PDSignature.FILTER_ADOBE_PPKLITE)
                setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED)
                // The signer name shown by readers is the certificate CN from Identity.name.
                name = id.name
                if (opts.reason.isNotBlank()) reason = opts.reason
                if (opts.location.isNotBlank()) location = opts.location
                if (opts.contact.isNotBlank()) contactInfo = opts.contact
                signDate = Calendar.getInstance().apply { time = opts.time }
            }
            // PDFBox calls this while saving, passing a stream of the byte ranges with the
            // Contents placeholder left out; the CMS returned fills that placeholder.
            val iface = SignatureInterface { content ->
                cms(id, content.readAllBytes(), opts.time)
            }
            val so = SignatureOptions().apply {
                // İmza alanında sertifika zincirine yer aç.
                val certBytes = id.chain.sumOf { it.encoded.size }
                // Reserves 18000 bytes plus the DER size of every chain certificate, since cms
                // embeds the whole chain; for example, certificates of 1200 and 1500 bytes give
                // 20700.
                setPreferredSignatureSize(18000 + certBytes)
                // The seal is placed on a page clamped into range, so page 7 in a 3-page file goes
                // to index 2; with zero pages coerceIn gets an empty range and throws.
                opts.appearance?.let { a ->
                    setVisualSignature(ByteArrayInputStream(visual(pd, a, id, opts)))
                    setPage(a.page.coerceIn(0, pd.numberOfPages - 1))
                }
            }
            // Closing the options also releases the visual template; addSignature must run before
            // saveIncremental, which is where PDFBox calls iface.
            so.use {
                pd.addSignature(sig, iface, so)
                // Artımlı kayıt: mevcut revizyon olduğu gibi korunur.
                FileOutputStream(tmp).use { pd.saveIncremental(it) }
            }
        }
        if (out.exists()) out.delete()
        /**
         * If the rename fails, for example across file systems, the temp file is copied over out
         * and then removed.
         */
        if (!tmp.renameTo(out)) { tmp.copyTo(out, overwrite = true); tmp.delete() }
        return out
    }

    /**
     * Builds a one-page PDF whose only content is a signature widget with its appearance stream;
     * sign passes these bytes to PDFBox as the visual template.
     */
    private fun visual(src: PDDocument, a: Appearance, id: Identity, opts: Opts): ByteArray {
        // Uses the same clamping as sign, so the template page and the signed page match.
        val target = src.getPage(a.page.coerceIn(0, src.numberOfPages - 1))
        val m = PdfExport.displayMatrix(target)
        // mm → PDF puanı
        val W = a.w * 2.8346457f
        val H = a.h * 2.8346457f
        // r is read below as two corners [x1, y1, x2, y2] in the page's user space, derived from
        // the box given in display coordinates.
        val r = PdfExport.userRect(
            m,
            floatArrayOf(a.x * 2.8346457f, a.y * 2.8346457f, W, H),
        )

        PDDocument().use { doc ->
            val page = PDPage(target.mediaBox)
            doc.addPage(page)
            val form = PDAcroForm(doc)
            doc.documentCatalog.acroForm = form
            form.setSignaturesExist(true)
            form.setAppendOnly(true)
            val field = PDSignatureField(form)
            val widget = field.widgets[0]
            // Converts corners to origin plus size: width is r[2]-r[0] and height is r[3]-r[1].
            widget.setRectangle(PDRectangle(r[0], r[1], r[2] - r[0], r[3] - r[1]))
            widget.setPage(page)
            widget.setPrinted(true)
            val ap = PDAppearanceStream(doc)
            // The BBox stays W×H in unrotated units; the matrix set next turns the drawing to
            // match the page's display orientation.
            ap.setBBox(PDRectangle(0f, 0f, W, H))
            ap.setResources(PDResources())
            // Görünüm akışını sayfanın görüntü yönüne döndür
            ap.setMatrix(
                AffineTransform(
                    m.scaleX.toDouble(), m.shearY.toDouble(),
                    -m.shearX.toDouble(), -m.scaleY.toDouble(), 0.0, 0.0,
                ),
            )
            val sink = PdfSink(doc, false)
            PDPageContentStream(doc, ap).use { cs ->
                // y ekseni aşağı bakan çizim koordinatları
                cs.transform(Matrix(1f, 0f, 0f, -1f, 0f, H))
                // The sink starts with an identity matrix because the y flip is already applied on
                // cs; drawAppearance then works in a W×H box with y pointing down.
                sink.begin(cs, page, Matrix())
                sink.push()
                drawAppearance(sink, a, id, opts, W, H)
                sink.pop()
            }
            // The widget needs a normal appearance, must be on the page's annotations and must be
            // in the form's fields for PDFBox to take it as the visual signature.
            widget.setAppearance(PDAppearanceDictionary().also { it.setNormalAppearance(ap) })
            page.annotations.add(widget)
            form.fields.add(field)
            // The template is saved into memory; doc is closed by use once the bytes are taken.
            return ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
        }
    }

    /** Görünür mühür görselini çizer. */
    fun drawAppearance(
        s: DocSink, a: Appearance, id: Identity?, opts: Opts, W: Float, H: Float,
    ) {
        // Text starts 4 pt from the left; with a handwritten signature it moves to 48% of the
        // width, leaving the left part for the ink.
        var tx = 4f
        if (a.strokes.isNotEmpty()) {
            tx = W * 0.48f
            // Stroke coordinates are scaled as fractions of a 44%-wide ink area; with W=150 and
            // H=60, iw=66 and ih=52, so the point (0.5, 0.5) lands at (37, 30).
            val iw = W * 0.44f; val ih = H - 8f
            for (st in a.strokes) {
                // A stroke with fewer than four floats has fewer than two points and is skipped.
                if (st.size >= 4) {
                    val pts = FloatArray(st.size) { i ->
                        if (i % 2 == 0) 4f + st[i] * iw else 4f + st[i] * ih
                    }
                    // Line width grows with the box height: H=60 gives 1.5 pt, and small boxes
                    // never go below 0.8 pt.
                    s.poly(pts, false, null, a.inkColor, maxOf(0.8f, H / 40f), true)
                }
            }
        }
        val hv = "jakarta:600"   // isim — yarı-kalın
        val bd = "jakarta:400"   // diğer satırlar — normal ağırlık
        // With no identity the signer line is still drawn, but empty.
        val signer = id?.name ?: ""
        val reason = opts.reason; val location = opts.location
        // Blank reason or location lines are dropped, so between 3 and 5 lines remain.
        val lines = listOfNotNull(
            td("Dijital olarak imzalayan:") to bd,
            signer to hv,
            (td("Tarih:") + " " +
                SimpleDateFormat("dd.MM.yyyy HH:mm:ss Z").format(opts.time)) to bd,
            reason.takeIf { it.isNotBlank() }?.let { td("Neden:") + " $it" to bd },
            location.takeIf { it.isNotBlank() }?.let { td("Yer:") + " $it" to bd },
        )
        // Yazı boyu kutu yüksekliğinden alınır; sığmayan satır varsa tüm satırlar küçülür.
        val avail = W - tx - 4f
        // Starting size fills the height at 1.25 line spacing, clamped to 4..11; with H=60 and 3
        // lines, 54/3.75 = 14.4 becomes 11.
        var size = ((H - 6f) / (lines.size * 1.25f)).coerceIn(4f, 11f)
        // size is shared and only shrinks, so later lines are measured at the already reduced
        // size, and all lines are drawn at the final size.
        val sized = lines.map { (t, k) ->
            val w = DocFonts.width(k, size, DocFonts.sanitize(k, t))
            if (w > avail && w > 0f) {
                // Shrinks in proportion to the overflow: a 100-pt line in 70 pt of space at size
                // 11 gives 7.7, never below 3.5.
                size = maxOf(3.5f, size * avail / w)   // tüm satırlar küçülsün
            }
            t to k
        }
        // Centres the block vertically; y is a baseline in y-down coordinates, so H=60, 3 lines at
        // 11 give (60-41.25)/2+11 = 20.375.
        var y = (H - lines.size * size * 1.25f) / 2 + size
        for ((t, k) in sized) {
            s.text(tx, y, DocFonts.sanitize(k, t), k, size, 0xFF1F1B2E.toInt())
            y += size * 1.25f
        }
    }

    // ---- Doğrulama --------------------------------------------------------
    /** Güven çapaları: cihazdaki sistem kökleri. */
    private val trustAnchors: List<X509Certificate> by lazy {
        // A null keystore makes the default TrustManagerFactory use the platform trust store; its
        // accepted issuers become the anchors. Any failure leaves the list empty, and then no
        // chain is trusted. The list is computed once, on first use.
        runCatching {
            val tmf = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(null as KeyStore?)
            tmf.trustManagers.filterIsInstance<X509TrustManager>()
                .flatMap { it.acceptedIssuers.toList() }
        }.getOrElse { emptyList() }
    }

    /** Zinciri sistem köküne kadar düz crypto ile (parent.verify child) dener —
     *  imzacı sistem köküne bağlı mı? */
    private fun trustedChain(leaf: X509Certificate, pool: List<X509Certificate>): Boolean {
        // Walks at most eight issuer steps; for leaf → intermediate → root with the root in the
        // anchors, step one moves to the intermediate and step two finds the anchor that signed
        // it.
        var cur = leaf
        repeat(8) {
            // Doğrudan bir sistem kökü tarafından imzalanmış mı?
            val root = trustAnchors.firstOrNull { a ->
                a.subjectX500Principal == cur.issuerX500Principal &&
                    runCatching { cur.verify(a.publicKey); true }.getOrDefault(false)
            }
            // An anchor counts only if its subject matches the issuer name and its key verifies
            // cur's signature.
            if (root != null) return true
            // The issuer name is matched among CA certificates allowed to sign certificates, and
            // the first candidate wins. Excluding cur stops a self-signed certificate from being
            // picked as its own parent.
            val next = pool.firstOrNull {
                it != cur && it.subjectX500Principal == cur.issuerX500Principal &&
                    it.basicConstraints >= 0 && (it.keyUsage?.getOrNull(5) ?: true)
            }
                ?: return false
            // A candidate parent whose key does not verify cur ends the walk as untrusted; no
            // other candidate is tried.
            if (!runCatching { cur.verify(next.publicKey); true }.getOrDefault(false)) return false
            // Zincirdeki öz-imzalı kök ancak sistem köklerinden biriyse güvenilir
            if (next.subjectX500Principal == next.issuerX500Principal)
                // Compared by certificate equality, so a root embedded in the CMS is trusted only
                // if it is the same certificate as an anchor.
                return trustAnchors.any { it == next }
            cur = next
        }
        // A chain longer than eight steps is reported as untrusted.
        return false
    }

    class Check(
        val name: String, val signer: String, val time: String, val reason: String,
        val subFilter: String, val valid: Boolean, val coversWhole: Boolean,
        val trusted: Boolean, val selfSigned: Boolean, val certValid: Boolean,
        val error: String?, val page: Int, val visible: Boolean,
    ) {
        /**
         * Page is written 1-based, and -1 (no page found) becomes JSON null; the error key appears
         * only when there is an error.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("field", name).put("signer", signer).put("time", time)
            .put("reason", reason).put("sub_filter", subFilter).put("valid", valid)
            .put("covers_whole_document", coversWhole).put("trusted", trusted)
            .put("self_signed", selfSigned).put("cert_valid_at_signing", certValid)
            .put("page", if (page >= 0) page + 1 else JSONObject.NULL)
            .put("visible", visible)
            .apply { error?.let { put("error", it) } }
    }

    /** Belgedeki tüm imzaları doğrular. */
    fun verify(f: File): List<Check> {
        // The same bytes feed the parser and the ByteRange and Contents extraction, so the offsets
        // refer to exactly what was read.
        val bytes = f.readBytes()
        return Loader.loadPDF(bytes).use { doc ->
            val fields = doc.signatureFields   // alan/sayfa ayrıntısı için
            doc.signatureDictionaries.map { sig ->
                val fld = fields.firstOrNull {
                    // The field is matched by identity of the underlying COS object; with no match
                    // the name falls back to the dictionary name and the page is -1.
                    it.signature?.cosObject == sig.cosObject
                }
                val w = fld?.widgets?.firstOrNull()
                val pageIdx = w?.page?.let { doc.pages.indexOf(it) } ?: -1
                // A widget counts as visible only if it is wider and taller than 1 pt.
                val visible = w?.rectangle?.let { it.width > 1f && it.height > 1f } ?: false
                val br = sig.byteRange
                // The signature covers the whole file when the first range starts at 0 and the
                // second ends at the file end: [0, 1000, 19000, 500] on a 19500-byte file is true,
                // and any revision appended later makes it false.
                val whole = br != null && br.size == 4 && br[0] == 0 &&
                    br[2] + br[3] == bytes.size
                // The displayed time comes from the signature dictionary, not from the CMS
                // signingTime.
                val time = sig.signDate?.let {
                    SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(it.time)
                } ?: ""
                try {
                    val sf = sig.subFilter ?: ""
                    // Other sub-filters throw here and are reported by the catch below as invalid.
                    require(
                        sf == "adbe.pkcs7.detached" || sf == "ETSI.CAdES.detached" ||
                            sf == "adbe.pkcs7.sha1",
                    ) { "desteklenmeyen imza türü: $sf" }
                    val content = sig.getSignedContent(bytes)
                    val cmsBytes = sig.getContents(bytes)
                    // The dictionary sign date is passed so that certificate validity is judged at
                    // signing time.
                    val r = verifyCms(
                        cmsBytes,
                        content,
                        sha1Content = sf == "adbe.pkcs7.sha1",
                        at = sig.signDate?.time,
                    )
                    Check(
                        fld?.fullyQualifiedName ?: sig.name ?: "", r.signer, time,
                        sig.reason ?: "", sf, r.ok, whole, r.trusted, r.selfSigned, r.certValid,
                        r.error, pageIdx, visible,
                    )
                } catch (e: Exception) {
                    // Any exception still gives one result for this signature, with valid, trusted
                    // and certValid false and the exception message as the error.
                    Check(
                        fld?.fullyQualifiedName ?: "", sig.name ?: "", time,
                        sig.reason ?: "", sig.subFilter ?: "", false, whole,
                        false, false, false, e.message ?: e.toString(), pageIdx, visible,
                    )
                }
            }
        }
    }

    class CmsResult(
        val ok: Boolean, val signer: String, val trusted: Boolean,
        val selfSigned: Boolean, val certValid: Boolean, val error: String?,
    )

    /** CMS içindeki imza + sertifika zincirini doğrular.
     *  [sha1Content]: adbe.pkcs7.sha1 — eContent belge özetini taşır; önce belge
     *  özeti denetlenir, imza eContent'a karşı doğrulanır.
     *  @param at imzanın atıldığı an (null ⇒ şimdi). */
    fun verifyCms(
        cmsBytes: ByteArray, content: ByteArray, sha1Content: Boolean = false, at: Date? = null,
    ): CmsResult {
        /**
         * Expects ContentInfo(OID, [0] SignedData); get(1).get(0) unwraps the explicit tag.
         */
        val ci = Der.parse(cmsBytes)
        require(ci.get(0).oid() == OID_SIGNED) { "SignedData değil" }
        val sd = ci.get(1).get(0)
        /**
         * SignedData children 0..2 are version, digest algorithms and encapContentInfo; optional
         * [0] certificates and [1] CRLs may follow before signerInfos.
         */
        var i = 3
        // gömülü sertifikalar ([0] IMPLICIT)
        val certs = mutableListOf<X509Certificate>()
        val cf = CertificateFactory.getInstance("X.509")
        // eContent (alt 1) — sha1 kipinde belge özetini taşır
        val encap = sd.get(2)
        /**
         * Certificates that fail to parse are skipped without error.
         */
        if (sd.children.getOrNull(i)?.tag == 0xA0) {
            sd.get(i).children.forEach { c ->
                runCatching { certs += cf.generateCertificate(c.enc.inputStream()) as X509Certificate }
            }
            i++
        }
        if (sd.children.getOrNull(i)?.tag == 0xA1) i++   // crl
        val si = sd.get(i).get(0)
        // imzacı: IssuerAndSerialNumber eşleşmesi
        val sid = si.get(1)
        /**
         * A SEQUENCE sid is IssuerAndSerialNumber: the issuer bytes and serial are matched first,
         * then the serial alone; any other sid form takes the first embedded certificate.
         */
        val cert = (if (sid.tag == 0x30) {
            val serial = sid.get(1).int()
            certs.firstOrNull { it.serialNumber == serial &&
                it.issuerX500Principal.encoded.contentEquals(sid.get(0).enc) }
                ?: certs.firstOrNull { it.serialNumber == serial }
        } else certs.firstOrNull())
            ?: throw IllegalStateException("imzalayan sertifika yok")

        /**
         * Only the first SignerInfo is checked; its digest algorithm must be listed in DIGESTS.
         */
        val digName = DIGESTS[si.get(2).get(0).oid()]
            ?: throw IllegalStateException("bilinmeyen özet: ${si.get(2).get(0).oid()}")
        var k = 3
        var attrs: Der.Node? = null
        /**
         * Signed attributes are optional, so the index of the signature algorithm and value shifts
         * by one when they are present.
         */
        if (si.children.getOrNull(k)?.tag == 0xA0) { attrs = si.get(k); k++ }
        val sigAlg = si.get(k).get(0).oid()
        val sigVal = si.get(k + 1).content

        var data = content
        if (sha1Content) {
            // In adbe.pkcs7.sha1 mode the eContent ([0] inside encapContentInfo) holds the SHA-1
            // of the byte ranges; once that matches, the digest itself is what was signed.
            val emb = encap.children.getOrNull(1)?.children?.firstOrNull()?.content
                ?: throw IllegalStateException("gömülü özet yok")
            require(MessageDigest.getInstance("SHA-1").digest(content).contentEquals(emb)) {
                "belge özeti tutmuyor"
            }
            data = emb
        }

        val toVerify: ByteArray
        if (attrs != null) {
            // Each attribute is SEQUENCE(type, SET(values)); the first value of messageDigest is
            // compared with the hash of data.
            val md = attrs.children.firstOrNull { it.get(0).oid() == OID_MD }
                ?.get(1)?.get(0)?.content ?: throw IllegalStateException("ileti özeti yok")
            if (!MessageDigest.getInstance(digName).digest(data).contentEquals(md)) {
                // A digest mismatch returns early as a failed result, before the signature or
                // chain is checked.
                return CmsResult(false, cn(cert), false, false, false,
                    td("Belge imzadan sonra değiştirilmiş (özet tutmuyor)"))
            }
            // imzalı öznitelikler etiket 31 ile imzalanır
            toVerify = byteArrayOf(0x31) + attrs.enc.copyOfRange(1, attrs.enc.size)
        } else {
            // Without signed attributes the signature is over the content (or the embedded digest)
            // directly.
            toVerify = data
        }

        /**
         * A bare key OID is joined with the digest name, so RSA with "SHA-256" becomes
         * "SHA256withRSA".
         */
        val jalg = SIGALGS[sigAlg] ?: when (sigAlg) {
            OID_RSA -> digName.replace("-", "") + "withRSA"
            "1.2.840.10045.2.1" -> digName.replace("-", "") + "withECDSA"
            else -> throw IllegalStateException("desteklenmeyen imza algoritması: $sigAlg")
        }
        val ok = Signature.getInstance(jalg).apply { initVerify(cert.publicKey); update(toVerify) }
            .verify(sigVal)
        return CmsResult(
            ok = ok, signer = cn(cert),
            trusted = trustedChain(cert, certs),
            selfSigned = cert.subjectX500Principal == cert.issuerX500Principal,
            certValid = runCatching { cert.checkValidity(at ?: Date()); true }.getOrDefault(false),
            error = if (ok) null else td("İmza doğrulanamadı"),
        )
    }

    // ---- Kendi imzalı kimlik -----------------------------------------------
    /** RSA-2048 üretir, dijital imza + inkâr edilemezlik kullanımlı öz-imzalı
     *  sertifikayı PKCS#12 olarak yazar. BouncyCastle yok: X.509 DER elle inşa. */
    fun createId(
        out: File, name: String, email: String, org: String,
        password: CharArray, years: Int = 5,
    ): Identity {
        require(asciiPassword(password)) {
            td("Kimlik parolası Türkçe karakter içeremez (yalnızca İngilizce harf, rakam ve simge)")
        }
        // At least six characters, after the ASCII check above.
        require(password.size >= 6) { td("Kimlik parolası en az 6 karakter olmalı") }
        val kpg = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
        val kp = kpg.generateKeyPair()

        // X.500 ad: O, CN, e-posta
        fun rdn(oid: String, v: ByteArray) =
            Der.set(Der.seq(Der.oid(oid), v))
        // The same name is used as issuer and subject, which makes the certificate self-signed;
        // the CN defaults to "Jointo", and the e-mail is included only when it is ASCII, since it
        // is written as IA5String.
        val dn = Der.seq(
            *listOfNotNull(
                (if (org.isNotBlank()) rdn("2.5.4.10", Der.utf8(org)) else null),
                rdn("2.5.4.3", Der.utf8(name.ifBlank { "Jointo" })),
                (if (email.isNotBlank() && email.all { it.code < 0x80 })
                    rdn("1.2.840.113549.1.9.1", Der.ia5(email)) else null),
            ).toTypedArray(),
        )
        // notBefore is set one minute in the past, so the certificate already counts as valid for
        // a verifier whose clock is slightly behind.
        val now = Date(System.currentTimeMillis() - 60_000)
        // Counts 365-day years without leap days: 5 years is 1825 days.
        val until = Date(now.time + years.toLong() * 365L * 86_400_000L)
        // The same identifier must appear inside tbs and in the outer certificate, so one value is
        // reused for both.
        val sigAlg = Der.seq(Der.oid("1.2.840.113549.1.1.11"), Der.nul())

        // Marked critical; with 6 unused bits only the top two bits of 0xC0 count.
        val ku = Der.seq(           // keyUsage: digitalSignature | nonRepudiation
            Der.oid("2.5.29.15"), Der.bool(true), Der.octets(Der.bits(byteArrayOf(0xC0.toByte()), 6)),
        )
        // No critical flag is written, so this extension is non-critical.
        val eku = Der.seq(          // EKU: emailProtection + adobeAuthenticDocuments
            Der.oid("2.5.29.37"), Der.octets(Der.seq(
                Der.oid("1.3.6.1.5.5.7.3.4"), Der.oid("1.2.840.113583.1.1.5"))),
        )

        // 63 random bits plus one give a positive, non-zero serial below 2^63 + 1.
        val serial = BigInteger(63, SecureRandom())
            .add(BigInteger.ONE)
        // Fields in TBSCertificate order: version v3 as [0] 2, serial, algorithm, issuer,
        // validity, subject, the key's SubjectPublicKeyInfo DER, and extensions in [3].
        val tbs = Der.seq(
            Der.ctx(0, Der.int(2)), Der.int(serial), sigAlg, dn,
            Der.seq(Der.time(now), Der.time(until)), dn, kp.public.encoded,
            Der.ctx(3, Der.seq(ku, eku)),
        )
        val sig = Signature.getInstance("SHA256withRSA").apply {
            initSign(kp.private); update(tbs)
        }.sign()
        // The certificate is tbs, the algorithm again, and the signature as a BIT STRING.
        val certDer = Der.seq(tbs, sigAlg, Der.bits(sig))
        // Parsing the bytes back and verifying them with the new public key throws on malformed
        // DER or a bad signature, before any file is written.
        val cert = CertificateFactory.getInstance("X.509")
            .generateCertificate(certDer.inputStream()) as X509Certificate
        cert.verify(kp.public)   // imzayı doğrula

        out.parentFile?.mkdirs()
        val ks = KeyStore.getInstance("PKCS12").apply {
            // A single key entry under a fixed alias, with one password for both store and key,
            // which is what load expects.
            load(null, null); setKeyEntry("jointo", kp.private, password, arrayOf(cert))
        }
        FileOutputStream(out).use { ks.store(it, password) }
        return Identity(kp.private, listOf(cert))
    }
}
