package com.example.model

/** A banner message; stamp tells two equal messages apart, action is what a tap on it does. */
data class AppNotice(
    val message: String,
    val kind: NoticeKind = NoticeKind.INFO,
    val stamp: Long = System.nanoTime(),
    val action: String? = null,
)
