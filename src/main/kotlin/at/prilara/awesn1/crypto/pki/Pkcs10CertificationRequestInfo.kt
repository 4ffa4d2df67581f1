/*
 * Models the signed body of a PKCS #10 certification request for ASN.1 serialization, with
 * attributes carried under tag 0.
 */
package at.prilara.awesn1.crypto.pki

import at.prilara.awesn1.crypto.SubjectPublicKeyInfo
import at.prilara.awesn1.serialization.Asn1Tag
import kotlinx.serialization.Serializable

@Serializable
data class Pkcs10CertificationRequestInfo(
    val version: Version = Version.V1,
    val subjectName: X500Name,
    val publicKey: SubjectPublicKeyInfo,
    @Asn1Tag(0u) val attributes: List<Pkcs10CsrAttribute> = listOf()
) {
    /**
     * Universal tag 2 is the ASN.1 INTEGER tag, so the version is written as an integer.
     */
    @Asn1Tag(2u, Asn1Tag.Class.UNIVERSAL)
    enum class Version {
        V1
    }
}
