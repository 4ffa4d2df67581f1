package at.prilara.awesn1.crypto

import at.prilara.awesn1.Asn1Integer
import at.prilara.awesn1.Asn1IntegerPositiveSerializer
import kotlinx.serialization.Serializable

/**
 * OtherPrimeInfo ::= SEQUENCE {
 *     prime                       INTEGER,
 *     exponent                    INTEGER,
 *     coefficient                 INTEGER
 * }
 */
@Serializable
data class Pkcs1RsaOtherPrimeInfo(
    @Serializable(with = Asn1IntegerPositiveSerializer::class)
    val prime: Asn1Integer.Positive,
    @Serializable(with = Asn1IntegerPositiveSerializer::class)
    val exponent: Asn1Integer.Positive,
    @Serializable(with = Asn1IntegerPositiveSerializer::class)
    val coefficient: Asn1Integer.Positive
)
