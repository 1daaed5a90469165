package org.jalvator.app.net

/**
 * Level state: the [score] with its range and the qualitative breakdown.
 * The qualitative fields may be empty; the view must handle that.
 */
data class LevelInfo(
    val score: Int, val baseline: Int,
    val min: Int = -500, val max: Int = 1000,
    val stars: Int = 0, val tier: Int = 0, val material: String = "none",
    val weights: Map<String, Double> = emptyMap(),
    val decayDays: Int = 0,
    val contributions: Map<String, Int> = emptyMap(),
    val badge: String? = null,
)
