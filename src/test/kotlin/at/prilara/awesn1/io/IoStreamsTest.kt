package at.prilara.awesn1.io

import at.prilara.awesn1.Asn1Exception
import at.prilara.awesn1.crypto.Pkcs1RsaOtherPrimeInfo
import at.prilara.awesn1.positive
import at.prilara.awesn1.serialization.DER
import kotlinx.io.Buffer
import kotlinx.serialization.SerializationException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class IoStreamsTest {

    @Test
    fun valuesRoundTripThroughBuffers() {
        val info = Pkcs1RsaOtherPrimeInfo(positive(11), positive(7), positive(3))
        val buffer = Buffer()
        DER.encodeToSink(info, buffer)
        assertEquals(info, DER.decodeFromSource<Pkcs1RsaOtherPrimeInfo>(buffer))
        repeat(2) { DER.encodeToSink(info, buffer) }
        assertFailsWith<SerializationException> { DER.decodeFromSource<Pkcs1RsaOtherPrimeInfo>(buffer) }
        buffer.clear()
        DER.encodeToSink(info, buffer)
        assertFailsWith<Asn1Exception> { DER { maxInputLength = 10 }.decodeFromSource<Pkcs1RsaOtherPrimeInfo>(buffer.copy()) }
        assertFailsWith<Asn1Exception> { DER.decodeFromSource<Pkcs1RsaOtherPrimeInfo>(buffer, limit = 10) }
        assertNull(DER.decodeFromSource<Pkcs1RsaOtherPrimeInfo?>(Buffer()))
    }
}
