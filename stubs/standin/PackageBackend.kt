// Stand-in for the content backend that issues encrypted packages: it packs a folder into a .cpkg
// and wraps the package's content key (CEK) for a device's PEM public key, in the format that
// secureLocalServer reads.
package standin

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object PackageBackend {
    /**
     * Writes every file under [folder] to [pkg] as: a 4-byte big-endian index length, the JSON index
     * {"entries":[{"fileName","offset","length"}]}, then each file as a 12-byte IV and its AES-GCM
     * ciphertext with tag. Returns the CEK wrapped with RSA-OAEP (SHA-1) for [publicKeyPem], in Base64.
     */
    fun pack(folder: File, pkg: File, publicKeyPem: String): String {
        val random = SecureRandom()
        val cek = ByteArray(32).also(random::nextBytes)
        val entries = JSONArray()
        val data = ByteArrayOutputStream()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        folder.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach { file ->
            val iv = ByteArray(12).also(random::nextBytes)
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(cek, "AES"), GCMParameterSpec(128, iv))
            val sealed = iv + cipher.doFinal(file.readBytes())
            entries.put(
                JSONObject().put("fileName", file.relativeTo(folder).invariantSeparatorsPath)
                    .put("offset", data.size()).put("length", sealed.size)
            )
            data.write(sealed)
        }
        val index = JSONObject().put("entries", entries).toString().toByteArray(Charsets.UTF_8)
        DataOutputStream(pkg.outputStream()).use {
            it.writeInt(index.size)
            it.write(index)
            data.writeTo(it)
        }
        val der = Base64.getMimeDecoder().decode(publicKeyPem.lines().filterNot { it.startsWith("-----") }.joinToString(""))
        val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der)))
        return Base64.getEncoder().encodeToString(rsa.doFinal(cek))
    }
}
