package org.jalvator.app.net

/** Inputs for a consistency proof between two observed tree sizes. */
data class ConsistencyProof(
    val firstSize: Int,
    val firstRoot: ByteArray,
    val secondSize: Int,
    val secondRoot: ByteArray,
    val leafHashes: List<ByteArray>,
)
