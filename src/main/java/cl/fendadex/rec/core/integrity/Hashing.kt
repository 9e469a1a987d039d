/*
 * Hashes bytes with SHA-256 into lowercase hex, and checks that hash against an expected hex
 * string after lowercasing it.
 */
package cl.fendadex.rec.core.integrity

import java.security.MessageDigest

/** SHA-256 en hex minúsculas. */
fun sha256Hex(data: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(data)
    val out = CharArray(digest.size * 2)
    val alphabet = "0123456789abcdef"
    for (i in digest.indices) {
        // Masking with 0xFF turns the signed byte into 0..255, so byte -1 becomes 255 and maps to
        // "ff".
        val v = digest[i].toInt() and 0xFF
        out[i * 2] = alphabet[v ushr 4]
        out[i * 2 + 1] = alphabet[v and 0x0F]
    }
    return String(out)
}

/** Compara en tiempo constante un SHA-256 esperado contra el de [data]. */
fun sha256Matches(data: ByteArray, expectedHex: String): Boolean {
    val actual = sha256Hex(data)
    val expected = expectedHex.lowercase()
    if (actual.length != expected.length) return false
    var diff = 0
    // XOR differences are ORed across every character with no early exit, so diff stays 0 only if
    // all characters match.
    for (i in actual.indices) diff = diff or (actual[i].code xor expected[i].code)
    return diff == 0
}
