package at.prilara.awesn1.serialization

import kotlinx.serialization.modules.SerializersModule

// Lazily builds the shared default DER serializer from all contributed modules.
internal object DefaultDerHolder {
    val instance: Der by lazy {
        // Runs once, on first access; modules registered afterwards never reach this shared
        // instance.
        val snapshot = InternalDefaultDerSerializersModuleRegistry.consume()
        DER {
            serializersModule = SerializersModule {
                includeDefaultDerSnapshot(snapshot)
            }
        }
    }
}
