package at.prilara.awesn1.serialization

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.modules.SerializersModule

/**
 * Registers custom serializers in the singleton DER serializer.
 */
@ExperimentalSerializationApi
object DefaultDerSerializersModuleRegistry {
    /**
     * Call before the default DER serializer is first used; later registrations are not picked up.
     */
    fun register(module: SerializersModule) {
        InternalDefaultDerSerializersModuleRegistry.register(module)
    }
}
