package org.jalvator.app.city

import org.jalvator.app.net.ServerClient

class ServerChatSource(
    private val baseUrl: String,
    private val mnemonic: String,
    private val city: CityRepository,
) : ChatSource {
    override fun matches(): List<String> = ServerClient.matches(baseUrl, mnemonic)
    override fun unlock(peer: String): CityRepository.MatchContent? =
        city.unlockMatch(baseUrl, mnemonic, peer)
}
