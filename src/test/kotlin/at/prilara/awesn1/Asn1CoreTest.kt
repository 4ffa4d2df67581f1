package at.prilara.awesn1

import at.prilara.awesn1.encoding.Asn1
import at.prilara.awesn1.encoding.parse
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class Asn1CoreTest {

    @Test
    fun describeAllFillsOidMap() {
        KnownOIDs.describeAll()
        assertEquals("subjectAltName", OidMap[ObjectIdentifier("2.5.29.17")])
    }

    @Test
    fun oidsEncodeAndReadBack() {
        val oid = ObjectIdentifier("1.2.840.113549.1.1.10")
        assertContentEquals(hex("06092A864886F70D01010A"), oid.encodeToTlv().derEncoded)
        assertEquals(oid, Asn1Element.parse(hex("06092A864886F70D01010A")).asPrimitive().readOid())
        assertEquals("2.999.3", Asn1Element.parse(ObjectIdentifier("2.999.3").encodeToTlv().derEncoded).asPrimitive().readOid().toString())
        assertFailsWith<Asn1Exception> { Asn1Element.parse(hex("020100")).asPrimitive().readOid() }
    }

    @Test
    fun parserTakesExactlyOneDefiniteElement() {
        val long = Asn1PrimitiveOctetString(ByteArray(200))
        assertContentEquals(hex("0481C8"), long.derEncoded.copyOf(3))
        assertEquals(long, Asn1Element.parse(long.derEncoded))
        val nested = Asn1Element.parse(hex("3005A003020101"))
        assertEquals(Asn1Element.Tag(0xA0), nested.asSequence().children.single().tag)
        for (bad in listOf("020100020100", "3004020101", "3080020100", "0201"))
            assertFailsWith<Asn1Exception>(bad) { Asn1Element.parse(hex(bad)) }
    }

    @Test
    fun decodeRethrowingRefusesTrailingChildrenAndWrapsFailures() {
        val sequence = Asn1.Sequence { +Asn1PrimitiveOctetString(byteArrayOf()); +Asn1PrimitiveOctetString(byteArrayOf()) }
        assertFailsWith<Asn1StructuralException> { sequence.decodeRethrowing { next() } }
        val wrapped = assertFailsWith<Asn1Exception> { sequence.decodeRethrowing { next(); next(); next() } }
        assertEquals(NoSuchElementException::class, wrapped.cause!!::class)
    }
}
