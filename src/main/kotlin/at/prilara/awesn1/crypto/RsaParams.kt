package at.prilara.awesn1.crypto

import kotlinx.serialization.Serializable

/**
 * Parameters for signing or signature validation with the RSA algorithm.
 */
@Serializable
sealed interface RsaParams {
    /**
     * Declared empty so that extension members can be attached to RsaParams itself.
     */
    companion object
}
