/*
 * In-memory ConfigCache; load returns the last saved body, initially the constructor value.
 */
package com.example.onboarding

class MemoryConfigCache(private var body: String? = null) : ConfigCache {
    override fun load(): String? = body
    override fun save(json: String) { body = json }
}
