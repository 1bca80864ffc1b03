/*
 * Orders appointment items ascending by timeIso using Kotlin's compareValues, which ranks null
 * before any value.
 */
package com.example.ui.v2

import com.example.model.AppointmentItem

internal class AppointmentTimeComparator : Comparator<AppointmentItem> {
    override fun compare(a: AppointmentItem, b: AppointmentItem): Int = compareValues(a.timeIso, b.timeIso)
}
