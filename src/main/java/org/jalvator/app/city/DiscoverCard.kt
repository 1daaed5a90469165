package org.jalvator.app.city

import android.graphics.Bitmap
import org.jalvator.app.profile.Gender
import org.jalvator.app.profile.MatchingMood

/**
 * Karta kandydata w Discover.
 */
data class DiscoverCard(
    val pseudonym: String,
    val distanceKm: Double,
    val stars: Int,
    val tier: Int,
    val material: String,
    val displayName: String,
    val age: Int? = null,
    val genders: List<Gender> = emptyList(),
    val text: String,
    val photoCount: Int,
    val photos: List<Bitmap>,
    val matchingMoods: List<MatchingMood> = emptyList(),
)
