/*
 * Trims the name and phone, then books through SupabaseApi.bookAppointment and returns its Result
 * unchanged.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

suspend fun AppViewModel.bookAppointmentRequest(
    biz: String,
    startIso: String,
    name: String,
    phone: String
): Result<SupabaseApi.BookedAppointment> {
    val cleanedName = name.trim()
    val cleanedPhone = phone.trim()
    return SupabaseApi.bookAppointment(biz, startIso, cleanedName, cleanedPhone)
}
