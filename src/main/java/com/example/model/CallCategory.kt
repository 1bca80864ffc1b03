package com.example.model

/** The bucket a call falls in; ALL is the filter that shows every call. */
enum class CallCategory { ALL, LEADS, BOOKED, GENERAL, SPAM }
