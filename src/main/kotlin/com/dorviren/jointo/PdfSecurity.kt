/*
 * Encrypts, decrypts and inspects PDF password protection with PDFBox. Perms carries six
 * permission flags in both directions: encrypt turns it into an AccessPermission, and Perms.of
 * reads one back. encryptFile and decryptFile load a file, change its security and save to the
 * output. needsPassword, check and info probe a file by loading it, first without a password and
 * then with the given one, and close every document they load.
 */
package com.dorviren.jointo

import java.io.File
import java.util.UUID
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.json.JSONObject

/**
 * PDF şifreleme / şifre kaldırma / izin bilgisi. PDFBox'ın
 * `StandardProtectionPolicy`'ı ile AES-256 şifreleme yapar.
 */
object PdfSecurity {

    /** @param print/copy/... Hangi işlemlerin izinli olduğu (varsayılan: hepsi). */
    class Perms(val print: Boolean = true, val copy: Boolean = true,
                val modify: Boolean = true, val annotate: Boolean = true,
                val fillForms: Boolean = true, val assemble: Boolean = true) {
        fun toJson(): JSONObject = JSONObject().put("print", print).put("copy", copy)
            .put("modify", modify).put("annotate", annotate)
            .put("fill_forms", fillForms).put("assemble", assemble)
        companion object {
            fun of(ap: AccessPermission) = Perms(
                print = ap.canPrint(), copy = ap.canExtractContent(),
                modify = ap.canModify(), annotate = ap.canModifyAnnotations(),
                fillForms = ap.canFillInForm(), assemble = ap.canAssembleDocument())
        }
    }

    /** [user] açılış (kullanıcı) parolası, [owner] yönetici parolası. En az biri
     *  verilmelidir; [owner] boşsa rastgele bir owner parolası üretilir. */
    fun encrypt(pd: PDDocument, user: String, owner: String, perms: Perms) {
        // At least one password must be non-empty, otherwise require throws
        // IllegalArgumentException before the document is changed.
        require(user.isNotEmpty() || owner.isNotEmpty()) { "parola gerekli" }
        val ap = AccessPermission()
        // One print flag drives both normal and faithful printing, while extraction for
        // accessibility stays allowed whatever copy is.
        ap.setCanPrint(perms.print); ap.setCanPrintFaithful(perms.print)
        ap.setCanExtractContent(perms.copy); ap.setCanExtractForAccessibility(true)
        ap.setCanModify(perms.modify); ap.setCanModifyAnnotations(perms.annotate)
        ap.setCanFillInForm(perms.fillForms); ap.setCanAssembleDocument(perms.assemble)
        // An empty owner becomes two joined random UUIDs (72 characters), so the caller never
        // learns the owner password.
        val own = if (owner.isEmpty()) UUID.randomUUID().toString() + UUID.randomUUID() else owner
        val spp = StandardProtectionPolicy(own, user, ap)
        spp.setEncryptionKeyLength(256)   // AES-256
        spp.setPreferAES(true)
        // protect only attaches the policy; the content is encrypted when the document is saved.
        pd.protect(spp)
    }

    fun encryptFile(src: File, out: File, user: String, owner: String, perms: Perms,
                    srcPassword: String? = null): File {
        // A null srcPassword loads with an empty string, which opens plain files and files whose
        // user password is empty.
        Loader.loadPDF(src, srcPassword ?: "").use { pd ->
            // Zaten şifreliyse önce mevcut korumayı kaldır.
            if (pd.isEncrypted) pd.setAllSecurityToBeRemoved(true)
            encrypt(pd, user, owner, perms)
            out.parentFile?.mkdirs()
            // Önce geçici dosyaya yaz, sonra hedefin yerine koy.
            val tmp = File(out.parentFile, out.name + ".part")
            pd.save(tmp)
            if (out.exists()) out.delete()
            // If the rename fails, the temporary file is copied over the target and then deleted.
            if (!tmp.renameTo(out)) { tmp.copyTo(out, overwrite = true); tmp.delete() }
        }
        return out
    }

    /** Belge parolasız açılamıyor mu? */
    fun needsPassword(f: File): Boolean = try {
        // Only InvalidPasswordException means true; other load errors such as IOException reach
        // the caller.
        Loader.loadPDF(f).close(); false
    } catch (e: org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException) { true }

    fun check(f: File, password: String): Boolean = try {
        Loader.loadPDF(f, password).close(); true
    } catch (e: org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException) { false }

    /** Şifreyi kaldırıp açık (şifresiz) PDF üretir. Yanlış parolada
     *  InvalidPasswordException fırlatır. */
    fun decryptFile(src: File, out: File, password: String): File {
        Loader.loadPDF(src, password).use { pd ->
            pd.setAllSecurityToBeRemoved(true)
            PdfTools.save(pd, out)
        }
        return out
    }

    class Info(val encrypted: Boolean, val needsPassword: Boolean,
               val keyLength: Int, val perms: Perms?)

    fun info(f: File, password: String? = null): Info {
        val needs = needsPassword(f)
        /**
         * A protected file with no password returns Info(true, true, 0, null) without trying to
         * open it.
         */
        if (needs && password == null) return Info(true, true, 0, null)
        Loader.loadPDF(f, password ?: "").use { pd ->
            val enc = pd.isEncrypted
            val needs2 = needsPassword(f)
            val e = pd.encryption
            // The key length comes from the encryption dictionary and is 0 for an unencrypted
            // document.
            val keyLen = e?.length ?: 0
            // İzinler yalnızca şifreli belgede okunur.
            val p = if (pd.isEncrypted) Perms.of(pd.currentAccessPermission) else null
            return Info(enc, needs2, keyLen, p)
        }
    }
}
