/*
 * Data holder for a key id, an ephemeral public key and a wrapped key, all as strings.
 */
package org.jalvator.app.net

data class ModerationWrappedKey(val keyId: String, val ephemeralPubkey: String, val wrappedKey: String)
