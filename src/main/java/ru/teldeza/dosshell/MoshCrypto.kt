package ru.teldeza.dosshell

import java.nio.ByteBuffer
import java.util.Base64
import org.bouncycastle.crypto.BlockCipher
import org.bouncycastle.crypto.CipherParameters
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.modes.OCBBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * mosh transport crypto — AES-OCB with a 16-byte tag.
 * Nonce (12 B) = 4 zero bytes + big-endian 64-bit seq; the direction bit (bit 63) is
 * clear for packets we send and set for received ones. Wire: nonce8 ‖ E‖tag.
 */
class MoshCrypto(base64Key: String) {
    /**
     * Padding lets an unpadded key decode; e.g. 22 Base64 chars become 24 and decode to 16 bytes,
     * an AES-128 key.
     */
    private val key = KeyParameter(Base64.getDecoder().decode(base64Key.padEnd(24, '=')))

    private fun cipher(encrypt: Boolean, nonce: ByteArray): OCBBlockCipher =
        OCBBlockCipher(AESEngine.newInstance(), AESEngine.newInstance()).apply {
            // 128 is the tag length in bits, the 16 bytes appended to every ciphertext.
            init(encrypt, AEADParameters(key, 128, nonce))
        }

    /** Encrypt plaintext for outgoing packet seq → nonce8-prefixed wire bytes. */
    fun seal(seq: Long, plain: ByteArray): ByteArray {
        // seq must stay below 2^63; a set top bit would mark the packet as server-sent.
        val nonce = ByteBuffer.allocate(12).putInt(0).putLong(seq).array() // bit63 clear = from client
        val c = cipher(true, nonce)
        val out = ByteArray(c.getOutputSize(plain.size))
        val n = c.processBytes(plain, 0, plain.size, out, 0)
        c.doFinal(out, n)
        // Wire length is 8 + plaintext + 16, e.g. 5 plaintext bytes give 29.
        return nonce.copyOfRange(4, 12) + out // strip the 4-byte 0-pad; keep the 8-byte suffix
    }

    /** Decrypt the first [length] bytes of [wire]; null if too short, on auth failure or wrong direction. */
    fun open(wire: ByteArray, length: Int): ByteArray? {
        // 24 is the minimum: 8 nonce bytes plus a 16-byte tag. The high bit of byte 0 is bit 63 of
        // seq.
        if (length < 8 + 16 || (wire[0].toInt() and 0x80) == 0) return null // need server→client bit
        // Restores the 12-byte nonce by putting back the 4 zero bytes stripped on send.
        val nonce = ByteArray(4) + wire.copyOfRange(0, 8)
        val c = cipher(false, nonce)
        val body = length - 8
        val out = ByteArray(c.getOutputSize(body))
        // doFinal throws on tag mismatch; that and any other failure return null.
        return try {
            c.doFinal(out, c.processBytes(wire, 8, body, out, 0)); out
        } catch (e: Exception) { null }
    }
}
