package org.jalvator.app.city

/** Returns null on any failure. */
internal suspend fun unlockContent(active: ChatSource, current: String): CityRepository.MatchContent? =
    runCatching { active.unlock(current) }.getOrNull()
