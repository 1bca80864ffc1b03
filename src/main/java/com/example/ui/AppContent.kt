package com.example.ui

import com.example.viewmodel.NavigationTab

// Maps each navigation tab to its subtitle text; tabs without one get an empty subtitle.
private fun subTitle(tab: NavigationTab): String = when (tab) {
    // The label is fixed text for each tab, so renaming an enum entry never changes what users
    // see.
    NavigationTab.COURTNEY -> "Receptionist"
    NavigationTab.SETUP -> "Setup"
    NavigationTab.INTEGRATIONS -> "Integrations"
    NavigationTab.OUTBOUND -> "Callbacks"
    NavigationTab.REVIEWS -> "Review requests"
    NavigationTab.CHATBOT -> "Website chatbot"
    NavigationTab.MENU -> "Menu"
    NavigationTab.ACCOUNT -> "Account"
    NavigationTab.INSIGHTS -> "Insights"
    else -> ""
}
