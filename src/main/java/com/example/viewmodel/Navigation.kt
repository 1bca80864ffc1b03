/*
 * Works out which navigation tabs a plan shows, which tabs may be opened, where back leads, and
 * how tabs split between the bottom bar and the overflow. tabsFor builds a plan's list from its
 * feature flags. tabAllowed and barLayout both take that list as input. The SAVE_ and BOOKING_
 * strings are plain key constants that nothing in this file reads.
 */
package com.example.viewmodel

import com.example.model.PlanFeatures

const val WEB_DASHBOARD_URL = "https://dashboard.example/app"

const val SAVE_FOLLOWUP="followup"
const val SAVE_REVIEW_DELAY="review_delay"
const val SAVE_REMEMBER="remember"
const val SAVE_OB_SWITCH="outbound_switch"
const val SAVE_OB_CONTACT="outbound_contact"
const val SAVE_LEADTEXT="leadtext"
const val SAVE_OB_SCRIPT="outbound_script"
const val SAVE_REVIEW_LINK="review_link"
const val SAVE_WEBHOOK="webhook"
const val SAVE_NOTIFY_PHONE="notify_phone"
const val SAVE_CALENDAR="calendar"

const val BOOKING_CANCEL="booking_cancel"
const val BOOKING_MOVE="booking_move"

// Tabs that are reachable regardless of the plan's tab list
val ALWAYS_OPEN_TABS:Set<NavigationTab> = setOf(NavigationTab.TEXTS, NavigationTab.MENU, NavigationTab.ACCOUNT, NavigationTab.INSIGHTS)

// Screens appended to every plan's tab list
val MORE_SCREENS:List<NavigationTab> = listOf(NavigationTab.BOOKINGS, NavigationTab.REVIEWS, NavigationTab.OUTBOUND, NavigationTab.INTEGRATIONS)

val ROW_EDITING_TABS:Set<NavigationTab> = setOf(NavigationTab.SETUP, NavigationTab.INTEGRATIONS, NavigationTab.OUTBOUND, NavigationTab.REVIEWS)

val REST_ONLY_COLS:Set<String> = setOf("notify_sms","notify_phone","remember_callers")

/**
 * A tab passes if the plan lists it or it is in ALWAYS_OPEN_TABS. For example, ACCOUNT is allowed
 * even though tabsFor never lists it.
 */
fun tabAllowed(tab: NavigationTab, tabs: List<NavigationTab>): Boolean =
    tab in tabs || tab in ALWAYS_OPEN_TABS

// Tab to return to on back; null for root tabs
fun backTarget(tab: NavigationTab): NavigationTab? = when (tab) {
    NavigationTab.MUSE, NavigationTab.HOME, NavigationTab.CALLS, NavigationTab.TEXTS, NavigationTab.BOOKINGS -> null
    NavigationTab.LEADS -> NavigationTab.CALLS
    // MENU goes back to HOME, and every other tab, such as SETUP or ACCOUNT, goes back to MENU.
    NavigationTab.MENU -> NavigationTab.HOME
    else -> NavigationTab.MENU
}

/**
 * chatOnly is checked first, so it wins even when voice and chat are both set. Each list ends with
 * MORE_SCREENS, giving 9, 11 or 10 tabs.
 */
fun tabsFor(features: PlanFeatures): List<NavigationTab> = when {
    features.chatOnly -> listOf(NavigationTab.MUSE, NavigationTab.HOME, NavigationTab.LEADS,
        NavigationTab.CHATBOT, NavigationTab.SETUP)
    features.voice && features.chat -> listOf(NavigationTab.MUSE, NavigationTab.HOME, NavigationTab.CALLS,
        NavigationTab.LEADS, NavigationTab.COURTNEY, NavigationTab.CHATBOT, NavigationTab.SETUP)
    else -> listOf(NavigationTab.MUSE, NavigationTab.HOME, NavigationTab.CALLS,
        NavigationTab.LEADS, NavigationTab.COURTNEY, NavigationTab.SETUP)
} + MORE_SCREENS

// Splits tabs into those shown on the bottom bar and those moved to the overflow
fun barLayout(tabs: List<NavigationTab>): Pair<List<NavigationTab>, List<NavigationTab>> {
    // Every tabsFor list is longer than five, so its output always reaches the split below.
    if (tabs.size <= 5) {
        return tabs to emptyList()
    }
    val hasMuse = NavigationTab.MUSE in tabs
    // The voice-and-chat list has both CALLS and MUSE, so MUSE, HOME, CALLS and SETUP go on the
    // bar and the other seven go to the overflow.
    val bar: Set<NavigationTab> = if (NavigationTab.CALLS in tabs) {
        if (hasMuse) {
            setOf(NavigationTab.MUSE, NavigationTab.HOME, NavigationTab.CALLS, NavigationTab.SETUP)
        } else {
            setOf(NavigationTab.HOME, NavigationTab.CALLS, NavigationTab.COURTNEY, NavigationTab.SETUP)
        }
    } else if (hasMuse) {
        setOf(NavigationTab.MUSE, NavigationTab.LEADS, NavigationTab.CHATBOT, NavigationTab.SETUP)
    } else {
        setOf(NavigationTab.HOME, NavigationTab.LEADS, NavigationTab.CHATBOT, NavigationTab.SETUP)
    }
    // Filtering the input keeps its order in both halves. Bar members missing from tabs are
    // dropped, so the bar can hold fewer than four.
    return tabs.filter { it in bar } to tabs.filter { it !in bar }
}
