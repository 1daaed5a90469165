package org.jalvator.app.profile

/**
 * Der Inhalt eines Profils. Das Feldmodell ist plattformrein und testbar.
 */
data class Profile(
    val displayName: String = "",
    val age: Int? = null,
    val genders: List<Gender> = emptyList(),
    val text: String = "",
    val adultConfirmed: Boolean = false,
    val art9Confirmed: Boolean = false,
    val photos: List<PhotoRef> = emptyList(),
    val matchingMoods: List<MatchingMood> = emptyList(),
)
