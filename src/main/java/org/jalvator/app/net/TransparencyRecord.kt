/*
 * Pairs an entry hash and body bytes with a list of TransparencyVerifier proof steps.
 */
package org.jalvator.app.net

import org.jalvator.app.transparency.TransparencyVerifier

data class TransparencyRecord internal constructor(
    val entryHash: ByteArray,
    val body: ByteArray,
    internal val proof: List<TransparencyVerifier.ProofStep>,
)
