/*
 * Reads one bounded element from a stream, and writes an element's DER to a sink.
 */
package at.prilara.awesn1.io

import at.prilara.awesn1.Asn1Element
import at.prilara.awesn1.Asn1Exception
import at.prilara.awesn1.encoding.parse
import at.prilara.awesn1.readHeader
import kotlinx.io.Buffer
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.readByteArray

/** Reads exactly one DER element of at most [limit] bytes from [source], leaving what follows unread. */
fun Asn1Element.Companion.parse(source: Source, limit: Long): Asn1Element {
    val read = Buffer()
    val tooLong = { Asn1Exception("ASN.1 element exceeds the limit of $limit bytes") }
    val (_, length) = readHeader {
        if (read.size >= limit) throw tooLong()
        // Header octets are copied into read, so the final parse sees the whole element, and they
        // count against limit.
        source.readByte().also { read.writeByte(it) }.toInt() and 0xFF
    }
    if (read.size + length > limit) throw tooLong()
    // readTo takes exactly length bytes or throws.
    source.readTo(read, length.toLong())
    return Asn1Element.parse(read.readByteArray())
}

fun Asn1Element.encodeToDer(sink: Sink) = sink.write(derEncoded)
