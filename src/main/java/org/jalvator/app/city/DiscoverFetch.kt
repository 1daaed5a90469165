/*
 * Passes all arguments unchanged to the given source's discover call and returns its cards.
 */
package org.jalvator.app.city

suspend fun fetchDiscoverCards(discoverSource: DiscoverSource, serverUrl: String, mnemonic: String, cell: String, range: Int?): List<DiscoverCard> = discoverSource.discover(serverUrl, mnemonic, cell, range)
