package at.prilara.awesn1.crypto

import at.prilara.awesn1.Asn1BitString
import kotlinx.serialization.Serializable

/** `SubjectPublicKeyInfo ::= SEQUENCE { algorithm AlgorithmIdentifier, subjectPublicKey BIT STRING }` */
@Serializable
data class SubjectPublicKeyInfo(
    val algorithm: X509AlgorithmIdentifier,
    val publicKey: Asn1BitString,
)
