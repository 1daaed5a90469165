/*
 * Derives an Ed25519 public key from a 32-byte private seed and signs messages with it, building
 * new BouncyCastle key parameters on every call.
 */
package org.jalvator.app.identity

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** Ed25519 helpers built on the BouncyCastle primitive API. */
object Ed25519 {
    fun publicKey(seed: ByteArray): ByteArray {
        require(seed.size == 32) { "Ed25519 seed must be 32 bytes" }
        return Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded
    }

    fun sign(seed: ByteArray, message: ByteArray): ByteArray {
        require(seed.size == 32) { "Ed25519 seed must be 32 bytes" }
        return Ed25519Signer().run {
            // true selects signing mode with the private key parameters.
            init(true, Ed25519PrivateKeyParameters(seed, 0))
            update(message, 0, message.size)
            generateSignature()
        }
    }
}
