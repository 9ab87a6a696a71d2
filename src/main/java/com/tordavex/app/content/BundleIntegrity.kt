/*
 * Verifies a content bundle in two stages: an Ed25519 signature over the raw checksums.json bytes,
 * then each file's SHA-256 against the path-to-digest map parsed from those same bytes. The map
 * only means something once verifySignature has accepted those bytes. Failed checks throw
 * BundleCorruptException, while malformed JSON surfaces as the JSON library's own exceptions.
 */
package com.tordavex.app.content

import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bouncycastle.math.ec.rfc8032.Ed25519

/**
 * Проверка целостности контент-пакета: подпись Ed25519 над checksums.json
 * и sha256 отдельных файлов.
 */
internal object BundleIntegrity {

    /** Проверяет подпись Ed25519 над checksums.json. */
    fun verifySignature(checksumsBytes: ByteArray, signature: ByteArray, publicKey: ByteArray) {
        // Ed25519 uses 64-byte signatures and 32-byte public keys, so wrong sizes are reported as
        // corruption before verifying.
        if (signature.size != 64) throw BundleCorruptException("signature.ed25519 имеет неверный размер")
        if (publicKey.size != 32) throw BundleCorruptException("публичный ключ имеет неверный размер")
        val valid = Ed25519.verify(signature, 0, publicKey, 0, checksumsBytes, 0, checksumsBytes.size)
        if (!valid) throw BundleCorruptException("подпись не соответствует checksums.json")
    }

    /** Блок "files" превращается в карту "путь → sha256". */
    fun parseChecksums(checksumsBytes: ByteArray): Map<String, String> {
        val root = Json.parseToJsonElement(checksumsBytes.decodeToString()).jsonObject
        // Values are kept verbatim, including any sha256: prefix; a missing files key throws
        // NoSuchElementException.
        return root.getValue("files").jsonObject.mapValues { it.value.jsonPrimitive.content }
    }

    /**
     * Lowercase hex, two digits per byte: 64 characters.
     */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun verifyFile(relativePath: String, bytes: ByteArray, checksums: Map<String, String>) {
        // Accepts entries with or without the sha256: prefix; comparison is case-sensitive, so
        // stored digests must be lowercase.
        val expected = checksums[relativePath]?.removePrefix("sha256:")
            ?: throw BundleCorruptException("файл $relativePath отсутствует в checksums.json")
        if (sha256Hex(bytes) != expected)
            throw BundleCorruptException("sha256 файла $relativePath не совпадает с подписанным")
    }
}
