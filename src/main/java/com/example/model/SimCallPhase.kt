/*
 * Stages of a simulated call, from connecting to ended or failed.
 */
package com.example.model

enum class SimCallPhase { CONNECTING, CONNECTED, ENDED, FAILED }
