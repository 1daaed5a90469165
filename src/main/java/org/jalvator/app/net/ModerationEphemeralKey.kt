package org.jalvator.app.net

/** One published ephemeral key from a batch. */
data class ModerationEphemeralKey(val keyId: String, val ephemeralPubkey: String)
