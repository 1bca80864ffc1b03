/*
 * How an appointment takes place; unknown values are read as PHONE_CALL.
 */
package com.example.model

enum class MeetingType { PHONE_CALL, VIDEO_CALL, IN_PERSON }
