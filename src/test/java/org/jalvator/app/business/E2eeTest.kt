/*
 * Checks the end-to-end engine and the sealing helpers without a device. Two engines swap bundles
 * and exchange a message, a changed ciphertext is rejected, and an exported state is restored. A
 * sealed payload opens with its own key but not with another.
 */
package org.jalvator.app.business

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class E2eeTest {
    @Test
    fun twoEnginesExchangeBundlesAndAMessage() {
        val alice = E2ee.create("alice", 1)!!
        val bob = E2ee.create("bob", 2)!!
        assertTrue(alice.processBundle("bob", bob.createBundle()!!))
        assertTrue(bob.processBundle("alice", alice.createBundle()!!))
        val ciphertext = alice.encrypt("bob", "hello".toByteArray())!!
        assertArrayEquals("hello".toByteArray(), bob.decrypt("alice", ciphertext))
        // Flipping the lowest bit of the last byte must make decrypt return null, not altered
        // plaintext.
        val tampered = ciphertext.copyOf().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
        assertNull(bob.decrypt("alice", tampered))
        // The restored engine decrypts a new message from Alice, so the exported state carries the
        // session.
        val restored = E2ee.restore(bob.exportState()!!)
        assertNotNull(restored)
        assertArrayEquals("again".toByteArray(), restored!!.decrypt("alice", alice.encrypt("bob", "again".toByteArray())!!))
    }

    @Test
    fun sealOpensOnlyWithTheSameKey() {
        val key = ByteArray(32) { it.toByte() }
        val sealed = CryptoTools.seal(key, "profile".toByteArray())!!
        assertArrayEquals("profile".toByteArray(), CryptoTools.open(sealed, key))
        assertNull(CryptoTools.open(sealed, ByteArray(32)))
    }
}
