/*
 * Routes discovery through an injectable CityRepository, a fresh instance by default, while the
 * other three actions call ServerClient functions directly.
 */
package org.jalvator.app.city

import org.jalvator.app.net.ServerClient

// DiscoverSource backed by the city repository for discovery and by the
// server client for withdraw, consent and block.
class CityDiscoverSource(private val city: CityRepository = CityRepository()) :
    DiscoverSource {

    /**
     * Passes every argument through unchanged, including a null maxDistanceKm.
     */
    override fun discover(baseUrl: String, mnemonic: String, cell: String, maxDistanceKm: Int?) =
        city.discover(baseUrl, mnemonic, cell, maxDistanceKm)

    /**
     * The block body returns Unit, so any ServerClient result is dropped.
     */
    override fun withdraw(baseUrl: String, mnemonic: String) {
        ServerClient.withdrawLocation(baseUrl, mnemonic)
    }

    /**
     * Unlike withdraw and block, hands the server call's result back to the caller.
     */
    override fun consent(baseUrl: String, mnemonic: String, target: String) =
        ServerClient.postConsent(baseUrl, mnemonic, target)

    override fun block(baseUrl: String, mnemonic: String, target: String) {
        ServerClient.block(baseUrl, mnemonic, target)
    }
}
