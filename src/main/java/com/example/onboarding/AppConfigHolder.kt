package com.example.onboarding

/**
 * Holds and refreshes the AppConfig the app renders from.
 *
 * It starts from the cached pack (or the bundled fallback), and is
 * replaced by the server's pack whenever one is fetched and parses.
 */
object AppConfigHolder {
    /**
     * Volatile so a pack set by refresh on one thread is seen by readers on any other.
     */
    @Volatile
    var current: AppConfig = AppConfig.BUNDLED
        private set

    /** Back to the bundled fallback. */
    fun reset() {
        current = AppConfig.BUNDLED
    }

    /** Load the cached pack, or the bundled fallback when it is missing or does not parse. */
    fun loadCached(cache: ConfigCache): AppConfig {
        val cached = runCatching { cache.load() }.getOrNull()
        val config = cached?.let { AppConfig.parse(it, fromServer = true) } ?: AppConfig.BUNDLED
        current = config
        return config
    }

    /** Fetch the live pack, use it if it parses, persist it. */
    suspend fun refresh(api: OnboardingApi, cache: ConfigCache): AppConfig {
        val liveJson = api.appConfigJson() ?: return current
        val live = AppConfig.parse(liveJson, fromServer = true) ?: return current
        // Save only after a successful parse, so the cache never holds a pack that loadCached
        // would reject. A failed save is ignored and the pack is still applied.
        runCatching { cache.save(liveJson) }
        current = live
        return live
    }
}
