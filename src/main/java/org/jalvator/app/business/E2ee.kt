/*
 * Kotlin face of the native E2EE engine. create and restore turn the native Long handle into a
 * Handle, mapping 0 to null. A Handle forwards each call with its handle and turns the native
 * failure signals (null, false, an empty array) into null or false. close destroys the native
 * engine once and zeroes the handle, so later calls fail instead of reaching a freed engine.
 */
package org.jalvator.app.business

/**
 * End-to-end encryption through the native engine, which keeps one session per peer name.
 */
object E2ee {
    /** Creates a fresh identity named [name]; null when the native engine could not be created. */
    fun create(name: String, registrationId: Int): Handle? =
        Native.createEngine(name, registrationId).takeIf { it != 0L }?.let(::Handle)

    /** Rebuilds an engine from [state] made by [Handle.exportState]; null when the state is rejected. */
    fun restore(state: ByteArray): Handle? =
        Native.engineImportState(state).takeIf { it != 0L }?.let(::Handle)

    /** One live native engine. Calls after [close] return null or false. */
    class Handle internal constructor(private var handle: Long) : AutoCloseable {
        /** This identity's signed key bundle, for publishing; null on failure. */
        @Synchronized
        fun createBundle(): ByteArray? = live()?.let(Native::engineCreateBundle)

        /** This identity's X25519 public key; null on failure. */
        @Synchronized
        fun identityPublic(): ByteArray? = live()?.let { Native.engineIdentityPublic(it) }?.takeIf { it.isNotEmpty() }

        /** Verifies [bundle] and sets up or updates the session with [peer]. */
        @Synchronized
        fun processBundle(peer: String, bundle: ByteArray): Boolean =
            live()?.let { Native.engineProcessBundle(it, peer, bundle) } ?: false

        /** Encrypts [plaintext] for [peer]; null when there is no session or encryption fails. */
        @Synchronized
        fun encrypt(peer: String, plaintext: ByteArray): ByteArray? =
            live()?.let { Native.engineEncrypt(it, peer, plaintext) }?.takeIf { it.isNotEmpty() }

        /** Decrypts a message from [peer]; null when it does not authenticate. */
        @Synchronized
        fun decrypt(peer: String, ciphertext: ByteArray): ByteArray? =
            live()?.let { Native.engineDecrypt(it, peer, ciphertext) }

        /** The engine's state for [E2ee.restore]; secret material, so store it encrypted. */
        @Synchronized
        fun exportState(): ByteArray? = live()?.let(Native::engineExportState)

        /** Destroys the native engine; further calls, including close, do nothing. */
        @Synchronized
        override fun close() {
            val current = handle
            handle = 0L
            if (current != 0L) Native.destroyEngine(current)
        }

        private fun live(): Long? = handle.takeIf { it != 0L }
    }
}
