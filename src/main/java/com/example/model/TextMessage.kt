/*
 * One message; TextThread treats the direction "in" as received from the peer.
 */
package com.example.model

data class TextMessage(
    val id: String,
    val direction: String,
    val peer: String,
    val body: String,
    val createdAt: String,
)
