package at.prilara.awesn1

import java.io.ByteArrayOutputStream

/** Anything that can be written as one ASN.1 element. */
interface Asn1Encodable {
    fun encodeToTlv(): Asn1Element
}

/**
 * One ASN.1 element: a primitive holding its content bytes, or a structure holding its children.
 * Elements are equal when their DER encodings are.
 */
sealed class Asn1Element(val tag: Tag) : Asn1Encodable {

    /** A single identifier octet, so tag numbers up to 30. */
    data class Tag(val encoded: Int) {
        val isConstructed: Boolean get() = encoded and 0x20 != 0

        companion object {
            val BOOLEAN = Tag(0x01)
            val INTEGER = Tag(0x02)
            val BIT_STRING = Tag(0x03)
            val OCTET_STRING = Tag(0x04)
            val NULL = Tag(0x05)
            val OID = Tag(0x06)
            val ENUMERATED = Tag(0x0A)
            val UTF8_STRING = Tag(0x0C)
            val SEQUENCE = Tag(0x30)
            val SET = Tag(0x31)
        }
    }

    val derEncoded: ByteArray by lazy {
        val content = when (this) {
            is Asn1Primitive -> content
            is Asn1Structure -> ByteArrayOutputStream().apply { children.forEach { write(it.derEncoded) } }.toByteArray()
        }
        val size = content.size
        val length = if (size < 0x80) byteArrayOf(size.toByte())
        else (3 downTo 0).map { (size ushr 8 * it).toByte() }.dropWhile { it == 0.toByte() }
            .let { byteArrayOf((0x80 or it.size).toByte()) + it }
        byteArrayOf(tag.encoded.toByte()) + length + content
    }

    override fun encodeToTlv() = this

    fun asPrimitive() = this as? Asn1Primitive ?: throw Asn1Exception("Expected a primitive element, found $tag")

    fun asStructure() = this as? Asn1Structure ?: throw Asn1Exception("Expected a constructed element, found $tag")

    fun asSequence() = this as? Asn1Sequence ?: throw Asn1Exception("Expected a SEQUENCE, found $tag")

    override fun equals(other: Any?) = other is Asn1Element && derEncoded.contentEquals(other.derEncoded)

    override fun hashCode() = derEncoded.contentHashCode()

    override fun toString() = "${this::class.simpleName}(${derEncoded.joinToString("") { "%02X".format(it) }})"

    companion object {
        /** A structure of [tag]; SEQUENCEs are always [Asn1Sequence]s. */
        fun structure(tag: Tag, children: List<Asn1Element>) =
            if (tag == Tag.SEQUENCE) Asn1Sequence(children) else Asn1Structure(tag, children)
    }
}

open class Asn1Primitive(tag: Tag, val content: ByteArray) : Asn1Element(tag)

class Asn1PrimitiveOctetString(content: ByteArray) : Asn1Primitive(Tag.OCTET_STRING, content)

/** A constructed element of any tag: SET, context-specific [n] and the like. */
open class Asn1Structure(tag: Tag, val children: List<Asn1Element>) : Asn1Element(tag) {
    operator fun iterator() = children.iterator()
}

class Asn1Sequence(children: List<Asn1Element>) : Asn1Structure(Tag.SEQUENCE, children)

/** Reads an identifier octet and a definite length through [next], which yields one octet a call. */
internal inline fun readHeader(next: () -> Int): Pair<Asn1Element.Tag, Int> {
    val tag = Asn1Element.Tag(next())
    if (tag.encoded and 0x1F == 0x1F) throw Asn1Exception("Tag numbers above 30 are not supported")
    val first = next()
    if (first == 0x80 || first > 0x84) throw Asn1Exception("Unsupported length octet $first")
    if (first < 0x80) return tag to first
    val length = (1..(first and 0x7F)).fold(0L) { acc, _ -> acc shl 8 or next().toLong() }
    if (length > Int.MAX_VALUE) throw Asn1Exception("Length $length is too large")
    return tag to length.toInt()
}
