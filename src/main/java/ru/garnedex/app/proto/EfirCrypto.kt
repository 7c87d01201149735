/*
 * Derives every symmetric key of the protocol and applies AES with them. Standalone channel and
 * group keys are a single SHA-256 of a labelled string, cut to 16 bytes. Network-bound keys start
 * from a slow PBKDF2 network key, from which networkSyncword, networkChannelKey and
 * networkGroupKey are derived by fast HMAC. Payloads are encrypted either with ctr, whose IV comes
 * from the packet header, or with sealGcm/openGcm, whose nonce combines header fields with a
 * caller-supplied counter carried in front of the ciphertext.
 */
package ru.garnedex.app.proto

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Шифрование и ключи протокола Эфирнета:
 * пароль → PBKDF2-SHA-256 → производные ключи (HMAC-SHA-256) → AES-CTR
 * и AES-GCM. CTR-nonce собирается из шапки пакета (src|id|ch|dst).
 */
object EfirCrypto {

    /**
     * Changing this count changes every network key and syncword, so nodes using different values
     * cannot interoperate.
     */
    const val PBKDF2_ITERATIONS = 100_000
    /**
     * Size of the little-endian counter prefix that sealGcm writes and openGcm reads back.
     */
    const val COUNTER_BYTES = 4

    /** Длина GCM-тега: 8 байт (64 бита). */
    const val GCM_TAG_BYTES = 8

    /**
     * Hashes the UTF-8 bytes; channelKey and groupKey keep the first 16 of the 32 bytes.
     */
    private fun sha256(s: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))

    /** Канальный ключ шифрования — ровно 16 байт для AES-128. */
    fun channelKey(channel: Int, passphrase: String): ByteArray =
        sha256("GARNEDEX/1|$channel|$passphrase").copyOf(16)

    /** ID группы — старший бит всегда установлен; значение -1 заменяется на Int.MIN_VALUE. */
    fun groupId(name: String, passphrase: String): Int {
        val h = sha256("GARNEDEX/GRP|$name|$passphrase")
        // The first four hash bytes are read little-endian and the top bit is forced on, so the
        // result is always negative: hash bytes 01 00 00 00 give 0x80000001.
        val id = ByteBuffer.wrap(h, 0, 4).order(ByteOrder.LITTLE_ENDIAN).int or Int.MIN_VALUE
        // -1 (all bits set) is remapped, so two hash values share Int.MIN_VALUE and -1 is never
        // returned.
        return if (id != -1) id else Int.MIN_VALUE
    }

    /** Групповой ключ — всегда 16 байт. */
    fun groupKey(name: String, passphrase: String): ByteArray =
        sha256("GARNEDEX/GKY|$name|$passphrase").copyOf(16)

    /**
     * Ключ сети (PBKDF2: растягивание для слабых паролей + привязка к имени
     * сети). От него выводятся ключи канала и группы
     * (см. networkChannelKey/networkGroupKey).
     */
    fun networkKey(name: String, passphrase: String): ByteArray {
        // The passphrase is the PBKDF2 password and the network name is the salt, so the same
        // passphrase gives unrelated keys in different networks.
        val spec = PBEKeySpec(
            passphrase.toCharArray(),
            "GARNEDEX/NET|$name".toByteArray(Charsets.UTF_8),
            PBKDF2_ITERATIONS,
            256,
        )
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(spec).encoded // 32 байта
    }

    /** Своё синхрослово для каждой сети: первые 2 байта ключа сети. */
    fun networkSyncword(netKey: ByteArray): Int =
        ((netKey[0].toInt() and 0xFF) shl 8) or (netKey[1].toInt() and 0xFF)

    /** Вывод из ключа сети (HMAC-SHA-256 — быстро, в отличие от PBKDF2). */
    fun deriveInNetwork(netKey: ByteArray, info: String): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            // netKey is the HMAC key and info is the message, so each label, such as CH|5|pass,
            // yields its own 32-byte key.
            init(SecretKeySpec(netKey, "HmacSHA256"))
            doFinal(info.toByteArray(Charsets.UTF_8))
        }

    /** Канал ВНУТРИ сети: «канал 5» из разных сетей — разные ключи, не читают друг друга. */
    fun networkChannelKey(netKey: ByteArray, channel: Int, pass: String): ByteArray =
        deriveInNetwork(netKey, "CH|$channel|$pass")

    /** Групповой пароль ВНУТРИ сети — такая же привязка, по имени группы. */
    fun networkGroupKey(netKey: ByteArray, name: String, pass: String): ByteArray =
        deriveInNetwork(netKey, "GRP|$name|$pass")

    /**
     * AES-128-CTR nonce — строго 16 байт, всё через LITTLE_ENDIAN:
     * 4 байта src | 2 байта id | 1 байт канал | 4 байта dst | 5 нулей.
     */
    fun ctr(key: ByteArray, p: EfirPacket, data: ByteArray): ByteArray {
        // Header fields fill 4+2+1+4 = 11 of the 16 IV bytes; msgId keeps its low 16 bits and
        // channel its low 8.
        val iv = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
        iv.putInt(p.src)
        iv.putShort(p.msgId.toShort())
        iv.put(p.channel.toByte())
        iv.putInt(p.dst)
        // остальные 5 байт IV — нулевые
        val c = Cipher.getInstance("AES/CTR/NoPadding")
        // CTR XORs a keystream, so the same call also decrypts and the output length equals the
        // input length. The key length selects the AES size, so both a 16-byte channelKey and a
        // 32-byte HMAC-derived key are accepted.
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv.array()))
        return c.doFinal(data)
    }

    /**
     * 200 − 188 = 12, which equals COUNTER_BYTES plus GCM_TAG_BYTES, the bytes sealGcm adds to the
     * text.
     */
    fun maxTextBytes(cryptoNetwork: Boolean): Int =
        if (cryptoNetwork) 188 else 200

    /**
     * The 12-byte nonce is src (4), counter (4), channel (1) and only the low three bytes of dst,
     * so dst values that differ only in their top byte give the same nonce.
     */
    private fun gcmNonce(src: Int, counter: Int, channel: Int, dst: Int): ByteArray =
        ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(src).putInt(counter).put(channel.toByte())
            .put((dst and 0xFF).toByte())
            .put(((dst shr 8) and 0xFF).toByte())
            .put(((dst shr 16) and 0xFF).toByte())
            .array()

    /** AES-GCM; результат = счётчик (4, LE) || ciphertext || tag. */
    fun sealGcm(key: ByteArray, src: Int, counter: Int, channel: Int, dst: Int, plain: ByteArray): ByteArray {
        // A GCM nonce must not repeat under one key, so callers must not reuse a counter for the
        // same key, src, channel and dst.
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(GCM_TAG_BYTES * 8, gcmNonce(src, counter, channel, dst)),
        )
        val sealed = c.doFinal(plain)     // ciphertext || tag, тег 8 байт
        // The output is 4 + plain.size + 8 bytes; for example, 10 bytes of text become 22.
        return ByteBuffer.allocate(COUNTER_BYTES + sealed.size)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(counter).put(sealed).array()
    }

    /** Обратно; счётчик берём из начала, nonce собираем из шапки. null при ошибке. */
    fun openGcm(
        key: ByteArray,
        src: Int,
        channel: Int,
        dst: Int,
        sealed: ByteArray,
    ): Pair<Int, ByteArray>? {
        // минимум: счётчик + тег
        if (sealed.size < COUNTER_BYTES + GCM_TAG_BYTES) return null
        // The counter is read from the first 4 bytes to rebuild the nonce; src, channel and dst
        // must match the sender's values or the tag check fails.
        val counter = ByteBuffer.wrap(sealed, 0, 4).order(ByteOrder.LITTLE_ENDIAN).int
        val body = sealed.copyOfRange(COUNTER_BYTES, sealed.size)
        return try {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(GCM_TAG_BYTES * 8, gcmNonce(src, counter, channel, dst)),
            )
            // doFinal checks the 8-byte tag over the body before returning plaintext and throws on
            // a mismatch; the catch below handles that.
            counter to c.doFinal(body)
        } catch (e: Exception) {
            null // не сошёлся тег (чужой ключ/ошибка канала)
        }
    }
}
