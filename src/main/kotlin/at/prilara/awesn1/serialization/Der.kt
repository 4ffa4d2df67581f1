package at.prilara.awesn1.serialization

import at.prilara.awesn1.Asn1Element
import at.prilara.awesn1.encoding.parse
import kotlinx.serialization.BinaryFormat
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.SerializersModuleBuilder
import kotlinx.serialization.serializer

class DerConfiguration(
    val serializersModule: SerializersModule,
    /** The most bytes that one value read from a stream may take. */
    val maxInputLength: Long,
)

class DerBuilder {
    var serializersModule: SerializersModule = EmptySerializersModule()
    var maxInputLength: Long = Long.MAX_VALUE
}

/**
 * The DER format: a class is a SEQUENCE of its properties, a list a SEQUENCE OF, an enum its
 * ordinal as ENUMERATED, a sealed type the subclass whose tag is the element's; null is no element.
 */
class Der(val configuration: DerConfiguration) : BinaryFormat {
    override val serializersModule get() = configuration.serializersModule

    override fun <T> encodeToByteArray(serializer: SerializationStrategy<T>, value: T) =
        encodeToTlvNullable(serializer, value)?.derEncoded ?: byteArrayOf()

    override fun <T> decodeFromByteArray(deserializer: DeserializationStrategy<T>, bytes: ByteArray): T =
        DerDecoder(serializersModule, if (bytes.isEmpty()) listOf() else listOf(Asn1Element.parse(bytes)))
            .decodeSerializableValue(deserializer)

    fun <T> encodeToTlvNullable(serializer: SerializationStrategy<T>, value: T): Asn1Element? =
        DerEncoder(serializersModule, null).apply { encodeSerializableValue(serializer, value) }.children.singleOrNull()

    fun <T> decodeFromTlv(deserializer: DeserializationStrategy<T>, element: Asn1Element): T =
        DerDecoder(serializersModule, listOf(element)).decodeSerializableValue(deserializer)
}

/** The default [Der], with the modules of [DefaultDerSerializersModuleRegistry]. */
val DER: Der get() = DefaultDerHolder.instance

@Suppress("FunctionName")
fun DER(config: DerBuilder.() -> Unit) =
    DerBuilder().apply(config).let { Der(DerConfiguration(it.serializersModule, it.maxInputLength)) }

inline fun <reified T> Der.decodeFromTlv(element: Asn1Element): T = decodeFromTlv(serializersModule.serializer(), element)

internal object InternalDefaultDerSerializersModuleRegistry {
    private val modules = mutableListOf<SerializersModule>()

    @Synchronized
    fun register(module: SerializersModule) {
        modules += module
    }

    @Synchronized
    fun consume(): List<SerializersModule> = modules.toList()
}

internal fun SerializersModuleBuilder.includeDefaultDerSnapshot(snapshot: List<SerializersModule>) =
    snapshot.forEach { include(it) }
