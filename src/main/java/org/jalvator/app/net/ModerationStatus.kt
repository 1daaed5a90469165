package org.jalvator.app.net

/** Server-derived moderation status. */
data class ModerationStatus(
    val eligible: Boolean,
    val level: Int,
    val threshold: Int,
    val ageDays: Int,
    val minAgeDays: Int,
)
