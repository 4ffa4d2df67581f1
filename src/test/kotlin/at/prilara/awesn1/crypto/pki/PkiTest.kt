package at.prilara.awesn1.crypto.pki

import at.prilara.awesn1.Asn1Element
import at.prilara.awesn1.Asn1Exception
import at.prilara.awesn1.Asn1StructuralException
import at.prilara.awesn1.ObjectIdentifier
import at.prilara.awesn1.crypto.pki.X509GeneralNames.Companion.findIssuerAltNames
import at.prilara.awesn1.crypto.pki.X509GeneralNames.Companion.findSubjectAltNames
import at.prilara.awesn1.encoding.parse
import at.prilara.awesn1.hex
import at.prilara.awesn1.serialization.DER
import kotlinx.serialization.decodeFromByteArray
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class PkiTest {
    private val name = X500Name(Asn1Element.parse(hex("300C310A300806035504030C0161")).asSequence())

    @Test
    fun alternativeNamesAreReadFromTheirExtension() {
        val value = hex(
            "30408206612E746573748206622E7465737481086D40612E74657374860E68747470733A2F2F612E74657374" +
                "87040A000001A40E300C310A300806035504030C0161"
        )
        val san = X509CertificateExtension(ObjectIdentifier("2.5.29.17"), value)
        val ian = X509CertificateExtension(ObjectIdentifier("2.5.29.18"), value)
        val names = X509Certificate(X509TbsCertificate(listOf(san))).findSubjectAltNames()!!
        assertEquals(listOf("a.test", "b.test"), names.dnsNames)
        assertEquals(listOf("m@a.test"), names.rfc822Names)
        assertEquals(listOf("https://a.test"), names.uris)
        assertContentEquals(byteArrayOf(10, 0, 0, 1), names.ipAddresses.single())
        assertEquals(listOf(name), names.directoryNames)
        assertEquals(listOf(), names.otherNames)
        assertEquals(names.entries.size, X509TbsCertificate(listOf(ian)).findIssuerAltNames()!!.entries.size)
        assertNull(listOf(san).findIssuerAltNames())
        assertNull(X509TbsCertificate(null).findSubjectAltNames())
        assertFailsWith<Asn1StructuralException> { listOf(san, san).findSubjectAltNames() }
        val unknownChoice = X509CertificateExtension(ObjectIdentifier("2.5.29.17"), hex("30028300"))
        assertFailsWith<Asn1Exception> { listOf(unknownChoice).findSubjectAltNames() }
    }

    @Test
    fun certificationRequestInfoFromOpenSslRoundTrips() {
        // CertificationRequestInfo of `openssl req -new` with an EC key, without and with -addext subjectAltName
        val samples = listOf(
            "MG4CAQAwDDEKMAgGA1UEAwwBYTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABOAmoB4GEhIWQN6VCAT5nw5X4fe69yXLMzES0aGl" +
                "6ni/81VhKeuN4MeYKxoIA9YYz8mnevLYJZT3x56CjgoJoFmgAA==",
            "MIGSAgEAMAwxCjAIBgNVBAMMAWIwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAATgJqAeBhISFkDelQgE+Z8OV+H3uvclyzMxEtGh" +
                "pep4v/NVYSnrjeDHmCsaCAPWGM/Jp3ry2CWU98eego4KCaBZoCQwIgYJKoZIhvcNAQkOMRUwEzARBgNVHREECjAIggZiLnRlc3Q=",
        ).map { Base64.getDecoder().decode(it) }
        val infos = samples.map { DER.decodeFromByteArray<Pkcs10CertificationRequestInfo>(it) }
        assertEquals(name, infos[0].subjectName)
        assertEquals(ObjectIdentifier("1.2.840.10045.2.1"), infos[1].publicKey.algorithm.oid)
        assertEquals(ObjectIdentifier("1.2.840.113549.1.9.14"), infos[1].attributes.single().oid)
        for ((info, der) in infos.zip(samples)) assertContentEquals(der, DER.encodeToByteArray(Pkcs10CertificationRequestInfo.serializer(), info))
    }
}
