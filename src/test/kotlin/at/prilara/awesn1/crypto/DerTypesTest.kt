package at.prilara.awesn1.crypto

import at.prilara.awesn1.Asn1Element
import at.prilara.awesn1.Asn1Exception
import at.prilara.awesn1.ObjectIdentifier
import at.prilara.awesn1.encoding.parse
import at.prilara.awesn1.hex
import at.prilara.awesn1.positive
import at.prilara.awesn1.serialization.DER
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.json.Json
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class DerTypesTest {

    @Test
    fun pkcs1OtherPrimeInfoRoundTripsAndRefusesNegativePrimes() {
        val info = Pkcs1RsaOtherPrimeInfo(positive(11), positive(7), positive(300))
        assertEquals(info, DER.decodeFromByteArray<Pkcs1RsaOtherPrimeInfo>(DER.encodeToByteArray(info)))
        assertFailsWith<Asn1Exception> { DER.decodeFromByteArray<Pkcs1RsaOtherPrimeInfo>(hex("3009020180020107020103")) }
    }

    @Test
    fun rsaPkcs1PaddingParamsIsNull() {
        assertContentEquals(hex("0500"), DER.encodeToByteArray(RsaPkcs1PaddingParams))
        assertContentEquals(hex("0500"), DER.encodeToByteArray<RsaParams>(RsaPkcs1PaddingParams))
        assertEquals(RsaPkcs1PaddingParams, DER.decodeFromByteArray<RsaParams>(hex("0500")))
        assertFailsWith<SerializationException> { DER.decodeFromByteArray<RsaParams>(hex("3000")) }
    }

    @Test
    fun algorithmIdentifierReadsItsPartsAndPssParameters() {
        val sha256 = X509AlgorithmIdentifier(ObjectIdentifier("2.16.840.1.101.3.4.2.1"), listOf(Asn1Element.parse(hex("0500"))))
        val mgf1 = X509AlgorithmIdentifier(ObjectIdentifier("1.2.840.113549.1.1.8"), listOf(sha256.element))
        val params = hex(
            "3039A00F300D06096086480165030402010500A11C301A06092A864886F70D010108300D0609608648016503040201" +
                "0500A203020120A303020101"
        )
        val pss = X509AlgorithmIdentifier(RsaSsaPssParams.RSA_SSA_PSS_OID, listOf(Asn1Element.parse(params)))
        val decoded = DER.decodeFromByteArray<X509AlgorithmIdentifier>(DER.encodeToByteArray(pss))
        assertEquals(RsaSsaPssParams.RSA_SSA_PSS_OID, decoded.oid)
        assertContentEquals(params, decoded.parameters!!.derEncoded)
        assertEquals(RsaSsaPssParams(sha256, mgf1, 32, 1), decoded.rsaSsaPssParams)
        assertContentEquals(params, DER.encodeToByteArray(decoded.rsaSsaPssParams))
        assertNull(sha256.rsaSsaPssParams)
        val repeated = Asn1Element.parse(hex("300AA203020120A203020120"))
        assertFailsWith<Asn1Exception> { X509AlgorithmIdentifier(RsaSsaPssParams.RSA_SSA_PSS_OID, listOf(repeated)).rsaSsaPssParams }

        val json = Json.encodeToString(pss)
        assertEquals("\"${Base64.getEncoder().encodeToString(pss.element.derEncoded)}\"", json)
        assertEquals(pss, Json.decodeFromString<X509AlgorithmIdentifier>(json))
    }

    @Test
    fun signatureValueHoldsAnRsPair() {
        val value = X509SignatureValue.fromRS(positive(300), positive(5))
        assertEquals(positive(300) to positive(5), value.decodeRS())
        assertContentEquals(value.rawBytes, DER.decodeFromByteArray<X509SignatureValue>(DER.encodeToByteArray(value)).rawBytes)
        assertNull(X509SignatureValue(hex("3003020101")).decodeRsOrNull())
        assertFailsWith<Asn1Exception> { DER.decodeFromByteArray<X509SignatureValue>(hex("03020100")) }
    }
}
