/*
 * Defines a two-call contract whose unlock result is the MatchContent type nested in
 * CityRepository.
 */
package org.jalvator.app.city

// Source of match conversations: lists the matched peers and unlocks the
// content of a match with a given peer.
interface ChatSource {
    fun matches(): List<String>
    fun unlock(peer: String): CityRepository.MatchContent?
}
