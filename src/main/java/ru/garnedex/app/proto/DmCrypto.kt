/*
 * Builds end-to-end keys for direct messages on P-256. generateKeyPair makes a key pair.
 * encodePublic sends the public key as a 65-byte uncompressed point, and decodePublic rebuilds it
 * on the other side, rejecting points that are off the curve. decodePrivate restores the own
 * private key from PKCS#8 storage. dmKey combines the own private key, the peer public key and
 * both addresses into a session key that both sides compute identically. fingerprint turns the two
 * encoded public keys into a short code that both sides can compare out of band.
 */
package ru.garnedex.app.proto

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec

import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Личные сообщения «точка-точка» (E2E) и фингерпринт ключа.
 * ECDH по кривой secp256r1 (P-256): из ECDH-секрета и пары
 * адресов (lo|hi) выводится 32-байтный ключ сеанса.
 */
object DmCrypto {

    /**
     * The same curve name drives key generation and, through the generated key's parameters,
     * decoding.
     */
    private const val CURVE = "secp256r1"

    /** Длина публичного ключа в пакете: 0x04 + X + Y. */
    const val PUBLIC_KEY_BYTES = 1 + 32 + 32

    fun generateKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec(CURVE))
        }.generateKeyPair()

    /** Публичный ключ → 65 байт (0x04 | X | Y, по 32 байта big-endian). */
    fun encodePublic(key: PublicKey): ByteArray {
        // A non-EC key fails the cast with ClassCastException; X and Y are written big-endian at
        // offsets 1 and 33.
        val w = (key as ECPublicKey).w
        val out = ByteArray(PUBLIC_KEY_BYTES)
        out[0] = 0x04
        put32(w.affineX, out, 1)
        put32(w.affineY, out, 33)
        return out
    }

    /** 65 байт → публичный ключ; null, если это не точка нужной кривой. */
    fun decodePublic(raw: ByteArray): PublicKey? {
        // Only the uncompressed form is accepted, so compressed points or any other length return
        // null before parsing.
        if (raw.size != PUBLIC_KEY_BYTES || raw[0] != 0x04.toByte()) return null
        return runCatching {
            // Signum 1 reads the bytes as unsigned, so a first byte of 0x80 or more does not give
            // a negative coordinate.
            val x = BigInteger(1, raw.copyOfRange(1, 33))
            val y = BigInteger(1, raw.copyOfRange(33, 65))
            // Curve parameters come from a freshly generated P-256 key, so they always match
            // generateKeyPair.
            val params = (generateKeyPair().public as ECPublicKey).params
            // Не каждый провайдер сам проверяет, что точка лежит на кривой: y² = x³ + ax + b (mod p).
            val c = params.curve; val p = (c.field as ECFieldFp).p
            // A failed require throws IllegalArgumentException, which runCatching turns into null,
            // as it does any exception from generatePublic.
            require(y.pow(2).mod(p) == (x.pow(3) + c.a * x + c.b).mod(p))
            KeyFactory.getInstance("EC").generatePublic(
                ECPublicKeySpec(ECPoint(x, y), params),
            )
        }.getOrNull() // точка не на кривой → спецификация/ключ не созданы
    }

    /** PKCS#8-байты → закрытый ключ (свой, из хранилища). */
    fun decodePrivate(pkcs8: ByteArray): PrivateKey? = runCatching {
        // Malformed or non-EC PKCS#8 input yields null instead of throwing.
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(pkcs8))
    }.getOrNull()

    /**
     * Общий DM-ключ сеанса: HMAC-SHA256(ECDH-секрет, "GARNEDEX/DM|lo|hi"),
     * где lo/hi — младший и старший из двух 32-битных адресов (беззнаково),
     * так обе стороны получают одинаковый ключ.
     */
    fun dmKey(myPrivate: PrivateKey, peerPublic: PublicKey, idA: Int, idB: Int): ByteArray {
        // Both keys must be on the same curve; exceptions from init or doPhase are not caught and
        // leave dmKey.
        val shared = KeyAgreement.getInstance("ECDH").run {
            init(myPrivate)
            doPhase(peerPublic, true)
            generateSecret()                      // 32 байта для P-256
        }
        // Masking reads each address as unsigned: with idA = -1 and idB = 5, lo = 5 and hi =
        // 4294967295, so both sides build the label GARNEDEX/DM|5|4294967295 whatever argument
        // order each uses.
        val lo = minOf(idA.toLong() and 0xFFFF_FFFFL, idB.toLong() and 0xFFFF_FFFFL)
        val hi = maxOf(idA.toLong() and 0xFFFF_FFFFL, idB.toLong() and 0xFFFF_FFFFL)
        // The ECDH secret is the HMAC key and the label is the message, which gives a 32-byte
        // session key.
        return Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(shared, "HmacSHA256"))
            doFinal("GARNEDEX/DM|$lo|$hi".toByteArray(Charsets.UTF_8))
        }
    }

    /**
     * Фингерпринт пары ключей — шесть пятизначных групп. Считается от меньшего
     * к большему ключу, чтобы у обеих сторон получалось ОДНО число: сверили его
     * по голосу/вживую — значит, собеседник тот, за кого себя выдаёт (защита от MITM).
     */
    fun fingerprint(pubA: ByteArray, pubB: ByteArray): String {
        // Ordering by unsigned byte comparison makes fingerprint(a, b) equal fingerprint(b, a);
        // equal keys take the same branch on both lines.
        val first = if (compare(pubA, pubB) <= 0) pubA else pubB
        val second = if (compare(pubA, pubB) <= 0) pubB else pubA
        // Each group is a big-endian 16-bit value from 0 to 65535, so n % 100000 leaves it
        // unchanged and %05d pads it to five digits: bytes 0x01 0x02 give 258, printed as 00258.
        val digest = MessageDigest.getInstance("SHA-256").digest(first + second)
        // 12 байт → 6 пар байт → пятизначные числа.
        return (0 until 6).joinToString(" ") { i ->
            val n = ((digest[i * 2].toInt() and 0xFF) shl 8) or
                (digest[i * 2 + 1].toInt() and 0xFF)
            "%05d".format(n % 100000)
        }
    }

    /** Лексикографическое сравнение двух байтовых массивов как беззнаковых. */
    private fun compare(a: ByteArray, b: ByteArray): Int {
        // Bytes are compared as 0..255; if one array is a prefix of the other, the size difference
        // puts the shorter first.
        for (i in 0 until minOf(a.size, b.size)) {
            val d = (a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)
            if (d != 0) return d
        }
        return a.size - b.size
    }

    /**
     * Writes v as exactly 32 big-endian bytes at out[off, off+32); only the low 32 bytes of the
     * two's-complement form are kept, so v must fit in 256 bits.
     */
    private fun put32(v: BigInteger, out: ByteArray, off: Int) {
        var bytes = v.toByteArray()               // может прийти со знаковым нулём/длиной 33
        if (bytes.size > 32) bytes = bytes.copyOfRange(bytes.size - 32, bytes.size)
        out.fill(0, off, off + 32)                // слева нули, если компонента короче 32
        bytes.copyInto(out, destinationOffset = off + 32 - bytes.size)
    }
}
