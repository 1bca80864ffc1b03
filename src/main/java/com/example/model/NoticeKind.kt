/*
 * Severity of a banner notice; AppNotice defaults to INFO.
 */
package com.example.model

enum class NoticeKind { SUCCESS, ERROR, INFO }
