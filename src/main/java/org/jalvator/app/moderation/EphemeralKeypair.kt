package org.jalvator.app.moderation

/** X25519 keypair used only for one report's evidence sealing. */
data class EphemeralKeypair(
    val keyId: String,
    val publicHex: String,
    val scalarHex: String,
)
