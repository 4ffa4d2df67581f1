package at.prilara.awesn1.serialization

import at.prilara.awesn1.io.decodeFromSource
import at.prilara.awesn1.io.encodeToSink
import kotlinx.io.Buffer
import kotlinx.io.readByteArray
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.modules.SerializersModule
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

class Celsius(val degrees: Int)

object CelsiusSerializer : KSerializer<Celsius> {
    override val descriptor = PrimitiveSerialDescriptor("Celsius", PrimitiveKind.INT)
    override fun serialize(encoder: Encoder, value: Celsius) = encoder.encodeInt(value.degrees)
    override fun deserialize(decoder: Decoder) = Celsius(decoder.decodeInt())
}

// Runs in a JVM of its own (surefire's reuseForks=false), where nothing used DER before.
class DefaultDerRegistryTest {
    @OptIn(ExperimentalSerializationApi::class)
    @Test
    fun registeredModulesReachTheDefaultDer() {
        DefaultDerSerializersModuleRegistry.register(SerializersModule { contextual(Celsius::class, CelsiusSerializer) })
        val buffer = Buffer()
        DER.encodeToSink(Celsius(-5), buffer)
        assertContentEquals(byteArrayOf(2, 1, -5), buffer.copy().readByteArray())
        assertEquals(-5, DER.decodeFromSource<Celsius>(buffer).degrees)
    }
}
