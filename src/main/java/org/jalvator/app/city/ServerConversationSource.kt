package org.jalvator.app.city

import org.jalvator.app.net.RelayMessage
import org.jalvator.app.net.ServerClient

class ServerConversationSource : ConversationSource {
    override fun matches(baseUrl: String, mnemonic: String): List<String> = ServerClient.matches(baseUrl, mnemonic)
    override fun pending(baseUrl: String, mnemonic: String): List<RelayMessage> = ServerClient.fetchMessages(baseUrl, mnemonic)
}
