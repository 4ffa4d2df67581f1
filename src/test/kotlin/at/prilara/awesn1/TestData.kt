package at.prilara.awesn1

import java.math.BigInteger
import java.util.HexFormat

internal fun hex(text: String): ByteArray = HexFormat.of().parseHex(text)

internal fun positive(value: Long) = Asn1Integer.Positive(BigInteger.valueOf(value))
