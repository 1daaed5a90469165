package org.jalvator.app.profile

/**
 * A published photo reference: the blob id plus the key material needed to
 * decrypt it.
 */
data class PhotoRef(val blobId: ByteArray, val key: ByteArray, val nonce: ByteArray)
