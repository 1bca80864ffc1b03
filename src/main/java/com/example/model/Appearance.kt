package com.example.model

/**
 * App-wide appearance preference.
 */
enum class Appearance(val key: String, val label: String) {
    /**
     * Keys are the persisted values; renaming one makes stored preferences stop matching and
     * decode to the legacy fallback.
     */
    SYSTEM("system", "System"),
    LIGHT("light", "Light"),
    DARK("dark", "Dark");

    /** Whether this preference resolves to the dark theme given the OS setting. */
    fun resolveDark(systemDark: Boolean): Boolean = when (this) {
        SYSTEM -> systemDark
        LIGHT -> false
        DARK -> true
    }

    companion object {
        /**
         * A stored value matching an entry's key always wins over the legacy dark flag, which only
         * decides DARK versus SYSTEM.
         */
        const val PREF_KEY = "appearance"

        /** Legacy boolean dark-mode preference key. */
        const val LEGACY_DARK_KEY = "dark_mode"

        /**
         * Decode a stored pref value, falling back to the legacy dark flag
         * when the stored value matches no entry.
         */
        fun decode(stored: String?, legacyDark: Boolean = false): Appearance =
            entries.find { it.key == stored } ?: if (legacyDark) DARK else SYSTEM

        /** Quick toggle to the opposite of the current theme. */
        fun quickSwitch(currentlyDark: Boolean): Appearance =
            if (currentlyDark) LIGHT else DARK
    }
}
