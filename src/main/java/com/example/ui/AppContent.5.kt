package com.example.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.ui.screens.BookingsScreen
import com.example.ui.screens.CallsScreen
import com.example.ui.screens.ChatbotScreen
import com.example.ui.screens.CourtneyScreen
import com.example.ui.screens.IntegrationsScreen
import com.example.ui.screens.LeadsScreen
import com.example.ui.screens.MuseScreen
import com.example.ui.screens.OutboundScreen
import com.example.ui.screens.ReviewsScreen
import com.example.ui.screens.SetupScreen
import com.example.ui.v2.AccountScreen
import com.example.ui.v2.HomeV2Screen
import com.example.ui.v2.InsightsScreen
import com.example.ui.v2.MenuScreen
import com.example.ui.v2.TextsScreen
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel
import com.example.viewmodel.NavigationTab

// Picks the screen for the selected navigation tab.
@Composable
private fun ScreenFor(tab: NavigationTab, state: AppUiState, model: AppViewModel, showSwitch: Boolean) {
    when (tab) {
        NavigationTab.MUSE -> MuseScreen(state, model)
        NavigationTab.HOME -> HomeV2Screen(state, model)
        // Both tabs render through this shared layout.
        NavigationTab.CALLS, NavigationTab.LEADS -> {
            // Calls and Leads share one layout, optionally topped by a switch between the two.
            Column(modifier = Modifier.fillMaxSize()) {
                if (showSwitch) {
                    // remember(model) keeps one callback instance across recompositions, so the
                    // switch gets a stable lambda and a new one is made only when the model
                    // changes.
                    CallsLeadsSwitch(tab, state.leads.size, remember(model) { { it: NavigationTab -> model.setTab(it) } })
                }
                // weight(1f) gives the box whatever height the switch leaves, so the switch keeps
                // its own size and the screen fills the rest; without a switch it takes the whole
                // column.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                ) {
                    // Only CALLS and LEADS reach this branch, so every other value here means
                    // LEADS.
                    if (tab == NavigationTab.CALLS) {
                        CallsScreen(state, model)
                    } else {
                        LeadsScreen(state, model)
                    }
                }
            }
        }
        NavigationTab.COURTNEY -> CourtneyScreen(state, model)
        NavigationTab.CHATBOT -> ChatbotScreen(state, model)
        NavigationTab.SETUP -> SetupScreen(state, model)
        NavigationTab.BOOKINGS -> BookingsScreen(state, model)
        NavigationTab.INTEGRATIONS -> IntegrationsScreen(state, model)
        NavigationTab.OUTBOUND -> OutboundScreen(state, model)
        NavigationTab.REVIEWS -> ReviewsScreen(state, model)
        NavigationTab.TEXTS -> TextsScreen(state, model)
        NavigationTab.MENU -> MenuScreen(state, model)
        NavigationTab.ACCOUNT -> AccountScreen(state, model)
        NavigationTab.INSIGHTS -> InsightsScreen(state, model)
    }
}
