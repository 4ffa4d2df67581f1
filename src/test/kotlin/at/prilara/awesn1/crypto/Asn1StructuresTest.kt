package at.prilara.awesn1.crypto

import at.prilara.awesn1.Asn1Element
import at.prilara.awesn1.Asn1Exception
import at.prilara.awesn1.Asn1Integer
import at.prilara.awesn1.Asn1Primitive
import at.prilara.awesn1.Asn1PrimitiveOctetString
import at.prilara.awesn1.ObjectIdentifier
import at.prilara.awesn1.encoding.Asn1
import at.prilara.awesn1.encoding.parse
import at.prilara.awesn1.positive
import java.math.BigInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class Asn1StructuresTest {
    private val rsaPss = ObjectIdentifier("1.2.840.113549.1.1.10")

    @Test
    fun rsaPublicKeyInfoRoundTripsAndRefusesMalformedKeys() {
        val key = RsaPublicKeyInfo(Asn1Integer.Positive(BigInteger.TWO.pow(2047).add(BigInteger.ONE)), positive(65537))
        assertEquals(key, RsaPublicKeyInfo.decodeFromTlv(Asn1Element.parse(key.encodeToTlv().derEncoded)))
        val negative = Asn1Integer.Negative(BigInteger.valueOf(-5))
        for (bad in listOf(Asn1.Sequence { +negative; +positive(3) }, Asn1.Sequence { +positive(5) }, Asn1.Sequence { +positive(5); +positive(3); +positive(1) }))
            assertFailsWith<Asn1Exception> { RsaPublicKeyInfo.decodeFromTlv(bad) }
    }

    @Test
    fun rsaOtherPrimeInfoKeepsEachField() {
        val decoded = RsaOtherPrimeInfo.decodeFromTlv(RsaOtherPrimeInfo(positive(11), positive(7), positive(3)).encodeToTlv())
        assertEquals(listOf(positive(11), positive(7), positive(3)), listOf(decoded.prime, decoded.exponent, decoded.coefficient))
    }

    @Test
    fun signatureAlgorithmIdentifierRoundTripsWithAndWithoutParameters() {
        val nullParameter = Asn1Primitive(Asn1Element.Tag.NULL, byteArrayOf())
        for (id in listOf(SignatureAlgorithmIdentifier(rsaPss), SignatureAlgorithmIdentifier(rsaPss, listOf(nullParameter))))
            assertEquals(id, SignatureAlgorithmIdentifier.decodeFromTlv(Asn1Element.parse(id.encodeToTlv().derEncoded)))
        assertFailsWith<Asn1Exception> { SignatureAlgorithmIdentifier.decodeFromTlv(Asn1.Sequence {}) }
        assertFailsWith<Asn1Exception> { SignatureAlgorithmIdentifier.decodeFromTlv(nullParameter) }
    }

    @Test
    fun encryptedPrivateKeyInfoRoundTripsThroughDerAndPem() {
        val info = EncryptedPrivateKeyInfo(Asn1.Sequence { +rsaPss }, Asn1PrimitiveOctetString(ByteArray(100) { it.toByte() }))
        assertEquals(info, EncryptedPrivateKeyInfo.decodeFromTlv(Asn1Element.parse(info.encodeToTlv().derEncoded)))
        val pem = info.encodeToPEM()
        assertEquals("-----BEGIN ENCRYPTED PRIVATE KEY-----", pem.lines().first())
        assertEquals(64, pem.lines()[1].length)
        assertEquals(info, EncryptedPrivateKeyInfo.decodeFromPem(pem))
        assertFailsWith<Asn1Exception> { EncryptedPrivateKeyInfo.decodeFromPem(pem.replace("ENCRYPTED PRIVATE", "PUBLIC")) }
    }
}
