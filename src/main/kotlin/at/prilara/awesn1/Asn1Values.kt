/*
 * Holds INTEGER, OBJECT IDENTIFIER and BIT STRING values and converts each to and from primitive
 * content. ObjectIdentifier computes its content once, at construction, from the dotted text.
 * readOid rebuilds that text from content octets using the same base-128 arc form.
 */
package at.prilara.awesn1

import at.prilara.awesn1.serialization.Asn1Serializable
import kotlinx.serialization.Serializable
import java.math.BigInteger

sealed class Asn1Integer(val value: BigInteger) : Asn1Encodable {
    class Positive(value: BigInteger) : Asn1Integer(value) {
        init {
            // Zero counts as non-negative; a negative value fails with IllegalArgumentException.
            require(value.signum() >= 0) { "$value is negative" }
        }
    }

    class Negative(value: BigInteger) : Asn1Integer(value)

    /**
     * toByteArray gives the shortest big-endian two's complement form, so 128 becomes 00 80 and -1
     * becomes FF.
     */
    override fun encodeToTlv() = Asn1Primitive(Asn1Element.Tag.INTEGER, value.toByteArray())

    override fun equals(other: Any?) = other is Asn1Integer && value == other.value

    override fun hashCode() = value.hashCode()

    override fun toString() = value.toString()
}

interface Identifiable {
    val oid: ObjectIdentifier
}

/** An OBJECT IDENTIFIER in its dotted form, such as `1.2.840.113549.1.1.10`. */
class ObjectIdentifier(private val dotted: String) : Asn1Encodable {
    private val content: ByteArray

    init {
        require(Regex("[012](\\.(0|[1-9][0-9]*))+").matches(dotted)) { "Invalid OID: $dotted" }
        val arcs = dotted.split('.').map { it.toBigInteger() }
        // Under a first arc of 0 or 1 the second arc must be below 40, so that first times 40 plus
        // second can be split again.
        require(arcs[0] == BigInteger.TWO || arcs[1] < BigInteger.valueOf(40)) { "Invalid OID: $dotted" }
        // The first two arcs merge into one number, and each arc is then written in base 128 with
        // the high bit set on all but its last octet. For 1.2.840, 1*40+2 = 42 gives 2A, and 840 =
        // 6*128+72 gives 86 48.
        content = (listOf(arcs[0] * BigInteger.valueOf(40) + arcs[1]) + arcs.drop(2)).flatMap { arc ->
            var rest = arc shr 7
            val octets = mutableListOf((arc.toInt() and 0x7F).toByte())
            while (rest.signum() > 0) {
                octets.add(0, (rest.toInt() and 0x7F or 0x80).toByte())
                rest = rest shr 7
            }
            octets
        }.toByteArray()
    }

    override fun encodeToTlv() = Asn1Primitive(Asn1Element.Tag.OID, content)

    override fun equals(other: Any?) = other is ObjectIdentifier && dotted == other.dotted

    override fun hashCode() = dotted.hashCode()

    override fun toString() = dotted
}

fun Asn1Primitive.readOid(): ObjectIdentifier {
    if (tag != Asn1Element.Tag.OID) throw Asn1Exception("Expected an OBJECT IDENTIFIER, found $tag")
    // A last octet with its high bit set leaves an arc unfinished.
    if (content.isEmpty() || content.last() < 0) throw Asn1Exception("Truncated OBJECT IDENTIFIER")
    val arcs = mutableListOf<BigInteger>()
    var arc = BigInteger.ZERO
    for (octet in content) {
        arc = arc shl 7 or BigInteger.valueOf(octet.toLong() and 0x7F)
        if (octet >= 0) arcs += arc.also { arc = BigInteger.ZERO }
    }
    // Values from 80 up belong to first arc 2, so 42 splits into 1.2 while 1079 gives 2 and
    // 1079-80 = 999.
    val first = arcs[0].min(BigInteger.valueOf(80)) / BigInteger.valueOf(40)
    return ObjectIdentifier(
        (listOf(first, arcs[0] - first * BigInteger.valueOf(40)) + arcs.drop(1)).joinToString(".")
    )
}

/** A BIT STRING: [bitCarryingBytes] whose last [numPaddingBits] bits are unused. */
@Serializable(with = Asn1BitString.Companion::class)
class Asn1BitString(val bitCarryingBytes: ByteArray, val numPaddingBits: Int = 0) : Asn1Encodable {

    override fun encodeToTlv() =
        Asn1Primitive(Asn1Element.Tag.BIT_STRING, byteArrayOf(numPaddingBits.toByte()) + bitCarryingBytes)

    companion object : Asn1Serializable<Asn1Primitive, Asn1BitString> {
        override val leadingTags = setOf(Asn1Element.Tag.BIT_STRING)

        override fun doDecode(src: Asn1Primitive): Asn1BitString {
            val padding = src.content.firstOrNull()?.toInt()
            // The first content octet counts the unused bits, from 0 to 7; padding without any
            // data octet is refused.
            if (padding == null || padding !in 0..7 || (padding > 0 && src.content.size == 1))
                throw Asn1Exception("Invalid BIT STRING padding")
            return Asn1BitString(src.content.copyOfRange(1, src.content.size), padding)
        }
    }
}
