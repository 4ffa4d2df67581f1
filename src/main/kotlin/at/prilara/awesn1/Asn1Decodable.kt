/*
 * Turns elements back into typed values and writes values as PEM text. decodeFromPem strips the
 * markers, decodes the Base64 body and parses exactly one DER element. It then runs the same tag
 * check as decodeFromTlv before doDecode sees the element. decodeRethrowing lets sequence decoders
 * pull children one at a time.
 */
package at.prilara.awesn1

import at.prilara.awesn1.encoding.parse
import java.util.Base64
import java.util.concurrent.CancellationException

/** Decodes a [T] from an element of type [A], which carries one of the [leadingTags]. */
interface Asn1Decodable<A : Asn1Element, T : Asn1Encodable> {
    val leadingTags: Set<Asn1Element.Tag>

    fun doDecode(src: A): T

    fun decodeFromTlv(src: Asn1Element): T {
        // This tag check is all that runs before the element is cast to A.
        if (src.tag !in leadingTags) throw Asn1Exception("Expected one of the tags $leadingTags, found ${src.tag}")
        @Suppress("UNCHECKED_CAST")
        return doDecode(src as A)
    }
}

interface Asn1PemEncodable : Asn1Encodable {
    val pemLabel: String

    /**
     * The MIME encoder breaks the Base64 body into lines of 64 characters, joined by a newline.
     */
    fun encodeToPEM(): String = "-----BEGIN $pemLabel-----\n" +
        Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(encodeToTlv().derEncoded) +
        "\n-----END $pemLabel-----\n"
}

interface Asn1PemDecodable<A : Asn1Element, T : Asn1Encodable> : Asn1Decodable<A, T> {
    val pemLabel: String

    fun decodeFromPem(text: String): T {
        val begin = "-----BEGIN $pemLabel-----"
        val end = "-----END $pemLabel-----"
        val pem = text.trim()
        if (!pem.startsWith(begin) || !pem.endsWith(end)) throw Asn1Exception("Expected PEM labelled $pemLabel")
        // The MIME decoder skips characters outside the Base64 alphabet, so the line breaks
        // between the markers need no removal.
        val der = Base64.getMimeDecoder().decode(pem.substring(begin.length, pem.length - end.length))
        return decodeFromTlv(Asn1Element.parse(der))
    }
}

/**
 * Runs [block] over the children; children left over are trailing data. Fatal errors pass
 * unchanged, anything else surfaces as [Asn1Exception].
 */
inline fun <T> Asn1Sequence.decodeRethrowing(block: Iterator<Asn1Element>.() -> T): T = try {
    val iterator = iterator()
    iterator.block().also { if (iterator.hasNext()) throw Asn1StructuralException("Trailing data found in ASN.1 structure") }
} catch (t: Throwable) {
    if (t is VirtualMachineError || t is ThreadDeath || t is InterruptedException
        || t is LinkageError || t is CancellationException
    ) throw t
    if (t is Asn1Exception) throw t else throw Asn1Exception(t.message, t)
}
