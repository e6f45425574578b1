/*
 * Keeps one session token in app-private preferences, encrypted with AES-GCM under a key held in
 * the Android Keystore. write encrypts the UTF-8 token and stores the IV and ciphertext as Base64.
 * read reverses this and returns an empty string when nothing is stored or decryption fails,
 * wiping storage in the failure case. The three public methods synchronize on the instance, and
 * every encrypt or decrypt fetches the key, creating it on first use.
 */
package com.ralvero.app.data.local

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SecureTokenStore @Inject constructor(
    @ApplicationContext context: Context
) {
    private val preferences = context.getSharedPreferences("qcm_secure_session", Context.MODE_PRIVATE)
    /**
     * Keystore alias; a key generated under it is reused for every later read and write.
     */
    private val alias = "qcm_session_token_key_v1"

    @Synchronized
    fun write(token: String) {
        // A blank token is not encrypted; it erases whatever is stored, as clear() does.
        if (token.isBlank()) {
            clear()
            return
        }

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied, because the key requires randomized encryption; the cipher makes a
        // fresh IV, which is then read from cipher.iv and stored.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())

        val ciphertext = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
        preferences.edit()
            .putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .apply()
    }

    @Synchronized
    fun read(): String {
        // Either entry missing means there is no token, so an empty string is returned without
        // touching storage.
        val ivText = preferences.getString("iv", null) ?: return ""
        val ciphertextText = preferences.getString("ciphertext", null) ?: return ""

        return runCatching {
            val iv = Base64.decode(ivText, Base64.NO_WRAP)
            val ciphertext = Base64.decode(ciphertextText, Base64.NO_WRAP)
            require(iv.isNotEmpty() && ciphertext.isNotEmpty())

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // Uses a 128-bit tag with the stored IV; tampered data or a different key makes
            // doFinal throw, which leads to the clear below.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(128, iv))
            cipher.doFinal(ciphertext).toString(Charsets.UTF_8)
        }.getOrElse {
            // Stored data that cannot be decrypted is discarded
            clear()
            ""
        }
    }

    @Synchronized
    fun clear() {
        // Removes every entry in this preferences file, not only iv and ciphertext.
        preferences.edit().clear().apply()
    }

    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Returns the existing key when the alias is present; otherwise falls through to generate
        // one.
        val existing = keyStore.getKey(alias, null) as? SecretKey
        if (existing != null) return existing

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()

        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }
}
