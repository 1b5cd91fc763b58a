/*
 * Keeps one RSA key pair in Android Keystore, exports its public half as PEM, and uses the private
 * half to unwrap content keys with RSA-OAEP. An unwrapped key then decrypts AES-GCM data laid out
 * as IV then ciphertext and tag. Until ensureKeyPairGenerated has run, the PEM is empty and
 * unwrapping throws. Each call reloads the keystore instead of caching it.
 */
package uts.sdk.modules.secureLocalServer

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object KeystoreHelper {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "secure_pkg_rsa_v2"

    fun ensureKeyPairGenerated(): Boolean {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // Returning early keeps the same public key across calls, so keys wrapped earlier still
        // unwrap.
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return true
        }

        // 生成新密钥对前，清理旧 alias 的条目。
        keyStore.deleteEntry("secure_pkg_rsa")

        val keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEYSTORE)
        val purposes = KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        // Listing DIGEST_SHA1 is what allows unwrapCEK's OAEPWithSHA-1 transformation to use this
        // key.
        val spec = KeyGenParameterSpec.Builder(KEY_ALIAS, purposes)
            .setKeySize(2048)
            .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
            .setDigests(
                KeyProperties.DIGEST_SHA1,
                KeyProperties.DIGEST_SHA256,
                KeyProperties.DIGEST_SHA512,
            )
            .build()
        keyPairGenerator.initialize(spec)
        keyPairGenerator.generateKeyPair()
        return true
    }

    fun getPublicKeyPem(): String {
        val publicKey = getPublicKey() ?: return ""
        val base64 = Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP)
        // A 2048-bit key encodes to 294 bytes, which is 392 Base64 characters, giving six
        // 64-character lines plus one of 8.
        val body = base64.chunked(64).joinToString("\n")
        return "-----BEGIN PUBLIC KEY-----\n$body\n-----END PUBLIC KEY-----"
    }

    fun unwrapCEK(wrappedCek: ByteArray): ByteArray {
        val privateKey = getPrivateKey() ?: throw IllegalStateException("Keystore 私钥不可用")
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
        cipher.init(Cipher.DECRYPT_MODE, privateKey)
        return cipher.doFinal(wrappedCek)
    }

    fun aesGcmDecrypt(input: ByteArray, cek: ByteArray): ByteArray {
        if (input.size < 28) {
            throw IllegalArgumentException("AES-GCM 密文太短，至少需要 28 字节（12 IV + 16 tag）")
        }
        val iv = input.copyOfRange(0, 12)
        // The slice after the IV still holds the 16-byte tag that doFinal checks; a 40-byte input
        // yields 12 plaintext bytes, and a wrong key or altered data throws.
        val cipherText = input.copyOfRange(12, input.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val key = SecretKeySpec(cek, "AES")
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, key, spec)
        return cipher.doFinal(cipherText)
    }

    private fun getPublicKey(): PublicKey? {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // 读取密钥对对应证书中的公钥。
        return keyStore.getCertificate(KEY_ALIAS)?.publicKey
    }

    private fun getPrivateKey(): PrivateKey? {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // A missing entry makes the cast yield null, which unwrapCEK turns into
        // IllegalStateException.
        return keyStore.getKey(KEY_ALIAS, null) as? PrivateKey
    }
}
