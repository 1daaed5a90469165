package org.jalvator.app.net

/** The client's view of one candidate. */
data class Candidate(
    val pseudonym: String,
    val distanceKm: Double,
    val stars: Int,
    val tier: Int,
    val material: String,
)
