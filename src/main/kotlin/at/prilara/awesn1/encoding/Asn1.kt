/*
 * Builds SEQUENCEs in code, parses DER bytes into element trees and reads INTEGER content.
 * parseAll walks one byte range, reads each header through readHeader, and recurses into each
 * constructed element's own content range.
 */
package at.prilara.awesn1.encoding

import at.prilara.awesn1.Asn1Element
import at.prilara.awesn1.Asn1Encodable
import at.prilara.awesn1.Asn1Exception
import at.prilara.awesn1.Asn1Integer
import at.prilara.awesn1.Asn1Primitive
import at.prilara.awesn1.Asn1Sequence
import at.prilara.awesn1.readHeader
import java.math.BigInteger

object Asn1 {
    class Builder {
        internal val children = mutableListOf<Asn1Element>()

        operator fun Asn1Encodable.unaryPlus() {
            // Each value is encoded when it is added, in call order.
            children += encodeToTlv()
        }
    }

    @Suppress("FunctionName")
    fun Sequence(init: Builder.() -> Unit) = Asn1Sequence(Builder().apply(init).children)
}

/** Parses exactly one DER element; bytes left over or a cut element are refused. */
fun Asn1Element.Companion.parse(bytes: ByteArray): Asn1Element =
    parseAll(bytes, 0, bytes.size).singleOrNull() ?: throw Asn1Exception("Expected exactly one ASN.1 element")

private fun parseAll(bytes: ByteArray, from: Int, to: Int): List<Asn1Element> {
    val elements = mutableListOf<Asn1Element>()
    var pos = from
    while (pos < to) {
        val (tag, length) = readHeader { if (pos < to) bytes[pos++].toInt() and 0xFF else throw Asn1Exception("Truncated element") }
        // This keeps an element, and so every child, inside its parent's range. For example, 30 03
        // 02 01 05 gives one SEQUENCE over bytes 2 to 5 that holds INTEGER 05.
        if (length > to - pos) throw Asn1Exception("Truncated element")
        val end = pos + length
        elements += if (tag.isConstructed) Asn1Element.structure(tag, parseAll(bytes, pos, end))
        else Asn1Primitive(tag, bytes.copyOfRange(pos, end))
        pos = end
    }
    return elements
}

fun Asn1Primitive.decodeToAsn1Integer(): Asn1Integer {
    if (tag != Asn1Element.Tag.INTEGER || content.isEmpty()) throw Asn1Exception("Expected an INTEGER, found $tag")
    // In two's complement, FF reads as -1 and 00 80 as 128.
    val value = BigInteger(content)
    return if (value.signum() < 0) Asn1Integer.Negative(value) else Asn1Integer.Positive(value)
}
