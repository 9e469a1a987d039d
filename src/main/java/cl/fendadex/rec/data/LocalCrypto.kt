package cl.fendadex.rec.data

import android.content.Context
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Cifrado local con AES-GCM. La clave es aleatoria y vive en los archivos privados de la app
 * (sin respaldo). Cada sellado lleva su propio IV de 12 bytes al inicio; abrir un contenido
 * alterado lanza una excepción.
 */
class LocalCrypto(context: Context) {
    private val keyFile = File(context.noBackupFilesDir, "rec.key")
    private val tokenFile = File(context.filesDir, "account.token")
    private val random = SecureRandom()

    private val key: SecretKey by lazy {
        if (!keyFile.exists()) {
            keyFile.writeBytes(ByteArray(32).also(random::nextBytes))
        }
        SecretKeySpec(keyFile.readBytes(), "AES")
    }

    fun seal(plain: ByteArray): ByteArray {
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        return iv + cipher.doFinal(plain)
    }

    fun open(sealed: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, sealed, 0, IV_BYTES))
        return cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES)
    }

    /** Token de la cuenta, o null si no hay sesión o el archivo no se puede abrir. */
    fun readToken(): String? =
        if (!tokenFile.exists()) null else runCatching { open(tokenFile.readBytes()).decodeToString() }.getOrNull()

    /** Guarda el token cifrado; null lo borra. */
    fun saveToken(token: String?) {
        if (token == null) {
            RecordingRepository.wipe(tokenFile)
        } else {
            tokenFile.writeBytes(seal(token.encodeToByteArray()))
        }
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}
