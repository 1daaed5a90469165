/*
 * One message: its id, sender, raw ciphertext bytes and a creation time as a Long.
 */
package org.jalvator.app.net

data class RelayMessage(val messageId: String, val sender: String, val ciphertext: ByteArray, val createdAt: Long)
