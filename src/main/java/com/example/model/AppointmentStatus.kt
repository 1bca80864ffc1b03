/*
 * States of an appointment, matched case-insensitively from the status column.
 */
package com.example.model

enum class AppointmentStatus { CONFIRMED, CANCELLED, COMPLETED }
