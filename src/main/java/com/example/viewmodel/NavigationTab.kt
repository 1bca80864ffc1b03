/*
 * Lists every screen the navigation helpers route between, on the bar or in the overflow.
 */
package com.example.viewmodel

enum class NavigationTab { MUSE, HOME, CALLS, LEADS, COURTNEY, CHATBOT, SETUP, BOOKINGS, REVIEWS, OUTBOUND, INTEGRATIONS, TEXTS, MENU, ACCOUNT, INSIGHTS }
