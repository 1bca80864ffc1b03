package com.example.model

/** What was asked for, as opposed to the days it works out to - which move with it. */
enum class PeriodKind { TODAY, WEEK, MONTH, RANGE, WHOLE_MONTH }
