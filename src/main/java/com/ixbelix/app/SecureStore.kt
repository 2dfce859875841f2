/*
 * Stores string values in private SharedPreferences, encrypted with AES-GCM under a key kept in
 * the Android Keystore. write encrypts with a fresh cipher IV, puts the IV in front of the
 * ciphertext and saves the result as Base64. read reverses this, taking the first 12 bytes as the
 * IV. Both get the key through key(), which creates it on first use and reuses it after that.
 */
package com.ixbelix.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("ixbelix_secure", Context.MODE_PRIVATE)
    
    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val existing = keyStore.getKey("ixbelix", null)
        
        if (existing is SecretKey) {
            return existing
        }
        
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            "ixbelix",
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
        spec.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        spec.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        gen.init(spec.build())
        
        return gen.generateKey()
    }
    
    fun read(name: String): String {
        return try {
            // A missing name decodes to an empty array, so copyOfRange fails. Any failure,
            // including a GCM tag mismatch in doFinal, makes read return an empty string.
            val stored = Base64.decode(prefs.getString(name, "") ?: "", Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val key = key()
            val iv = stored.copyOfRange(0, 12)
            val encrypted = stored.copyOfRange(12, stored.size)
            
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            String(cipher.doFinal(encrypted), Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }
    
    fun write(name: String, value: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // read expects the IV first and 12 bytes long, so the IV goes ahead of the ciphertext and
        // GCM tag.
        val encrypted = cipher.iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        prefs.edit().putString(name, Base64.encodeToString(encrypted, Base64.NO_WRAP)).apply()
    }
}
