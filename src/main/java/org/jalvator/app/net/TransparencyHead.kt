/*
 * Bundles a tree size, root hash, timestamp, signature and public key, the last four as raw
 * values.
 */
package org.jalvator.app.net

data class TransparencyHead(
    val treeSize: Int,
    val rootHash: ByteArray,
    val timestamp: Long,
    val signature: ByteArray,
    val publicKey: ByteArray,
)
