package com.example.onboarding

/**
 * Cache du JSON de configuration.
 */
interface ConfigCache {
    /**
     * Nullable result; callers must handle the case where nothing is cached.
     */
    fun load(): String?
    fun save(json: String)
}
