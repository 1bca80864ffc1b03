package com.example.viewmodel

import kotlin.collections.Grouping

/**
 * [Grouping] that keys each pair by the pair itself.
 */
class AvailabilityFromHoursGrouping(
    private val source: Iterable<kotlin.Pair<String, String>>
) : Grouping<kotlin.Pair<String, String>, kotlin.Pair<String, String>> {
    override fun sourceIterator(): Iterator<kotlin.Pair<String, String>> = source.iterator()
    /**
     * Each pair is its own key, so identical pairs fall into one group.
     */
    override fun keyOf(element: kotlin.Pair<String, String>): kotlin.Pair<String, String> = element
}
