package at.prilara.awesn1.serialization

import at.prilara.awesn1.hex
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

@Serializable
data class Reading(val valid: Boolean, val count: Long, @Asn1Tag(1u) val note: String? = null, val tags: List<String>, val unit: Unit)

enum class Unit { KELVIN, CELSIUS }

class DerFormatTest {

    @Test
    fun classesAreSequencesOfTheirPresentProperties() {
        val reading = Reading(true, 300, "n", listOf("x"), Unit.CELSIUS)
        val der = hex("30120101FF0202012C81016E30030C01780A0101")
        assertContentEquals(der, DER.encodeToByteArray(reading))
        assertEquals(reading, DER.decodeFromByteArray(der))
        assertEquals(reading.copy(note = null), DER.decodeFromByteArray(hex("300F0101FF0202012C30030C01780A0101")))
        // a wrong tag, a missing element and a trailing one
        for (bad in listOf("300F0101FF0202012C30030C0178020101", "300C0101FF0202012C30030C0178", "30110101FF0202012C30030C01780A01010500"))
            assertFailsWith<SerializationException>(bad) { DER.decodeFromByteArray<Reading>(hex(bad)) }
    }
}
