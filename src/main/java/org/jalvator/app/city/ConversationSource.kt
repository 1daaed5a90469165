package org.jalvator.app.city

import org.jalvator.app.net.RelayMessage
import org.json.JSONException

/**
 * Źródło danych dla warstwy rozmów: dopasowania i oczekujące wiadomości.
 *
 * Kontrakt synchroniczny — identyczny kształt do `DiscoverSource`.
 */
interface ConversationSource {
    /** Zwraca identyfikatory dopasowanych peerów. */
    @Throws(JSONException::class)
    fun matches(baseUrl: String, mnemonic: String): List<String>

    /** Zwraca oczekujące wiadomości. */
    @Throws(JSONException::class)
    fun pending(baseUrl: String, mnemonic: String): List<RelayMessage>
}
