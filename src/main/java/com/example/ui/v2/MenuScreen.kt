/*
 * Builds the menu tab as one scrolling list from AppUiState and sends taps to AppViewModel, mostly
 * through setTab, so the screen keeps no state of its own. MenuScreen uses plan features, the
 * planGated result and the allowed tab list to pick the groups and rows, then builds them from
 * MenuSection headers, MenuGroup cards and MenuRow entries. MenuRow draws an optional lock badge,
 * shows a chevron only when it can be tapped, and adds a divider under itself unless isLast is
 * set, so each group's final row must pass isLast = true.
 */
package com.example.ui.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PhoneForwarded
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.model.planGated
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel
import com.example.viewmodel.NavigationTab

/**
 * The menu list: an account header, then grouped rows for the receptionist, growth
 * features, preferences and the account.
 */
@Composable
fun MenuScreen(uiState: AppUiState, viewModel: AppViewModel, modifier: Modifier = Modifier) {
    val c = v2
    // features and p both come from userProfile: features drives which receptionist group appears,
    // and p gives the plan name and call counts.
    val features = uiState.userProfile.planFeatures
    val p = uiState.userProfile
    // Computed once and used only to add "Growth" badges to the GROW rows; it never removes a row
    // or its click.
    val gated = planGated(uiState.clientFacts.plan)
    // Only membership of CHATBOT is checked here; it picks between the live and the locked chatbot
    // row.
    val allowedTabs = uiState.tabs

    // Each header and each group is its own list item, so spacedBy puts 10dp between a header and
    // its card, and MenuSection adds its own 10dp top padding on top of that.
    LazyColumn(
        modifier = modifier.fillMaxSize().background(c.bg).testTag("v2_menu_list"),
        contentPadding = PaddingValues(start = SCREEN_MARGIN, end = SCREEN_MARGIN, top = 4.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Account head: avatar, business, plan, number. Scrolls with the list rather than
        // pinning.
        item {
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp))
                    .background(c.card).border(1.dp, c.line, RoundedCornerShape(22.dp))
                    .padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.size(64.dp).clip(CircleShape).background(c.accentSoft),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        initialsOf(uiState.businessDetails.businessName), color = c.accentSoftInk,
                        fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(14.dp))
                // weight(1f) takes the width left after the 64dp avatar and 14dp spacer, so a long
                // business name wraps to two lines and then ends with an ellipsis instead of
                // pushing the row wider.
                Column(modifier = Modifier.weight(1f)) {
                    // A blank business name shows the fallback text, but the avatar still gets
                    // initialsOf of the raw blank value.
                    Text(
                        uiState.businessDetails.businessName.ifBlank { "Your business" },
                        color = c.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                    // A no-card trial always shows "Free trial", whatever the plan name is;
                    // otherwise a name such as "Pro" becomes "Pro plan", and a blank name becomes
                    // an empty string.
                    val planLine = if (uiState.nocardTrial) "Free trial" else p.planName.let {
                        if (it.isBlank()) "" else "$it plan"
                    }
                    // Blank parts are removed before joining, so the " · " separator appears only
                    // between two non-blank parts; with "Pro plan" and a blank formatted number
                    // the line reads just "Pro plan".
                    Text(
                        listOf(planLine, prettyNumber(uiState.agentSettings.phoneNumber)).filter { it.isNotBlank() }
                            .joinToString(" · "),
                        color = c.ink2, fontSize = 15.sp,
                    )
                }
            }
        }

        // Voice receptionist group, hidden on chat-only plans.
        if (!features.chatOnly) {
            item {
                MenuSection(
                    "YOUR RECEPTIONIST",
                )
            }
            item {
                MenuGroup {
                    MenuRow(Icons.Outlined.Person, "Receptionist", "Name, voice, greeting, languages, FAQs, hear my line", null, "menu_receptionist") {
                        viewModel.setTab(NavigationTab.COURTNEY)
                    }
                    MenuRow(Icons.Outlined.Settings, "Setup", "Business details, hours, transfer, recording, alerts", null, "menu_setup") {
                        viewModel.setTab(NavigationTab.SETUP)
                    }
                    // The subtitle includes receptionistFirstName of the agent's name, so it
                    // changes when the receptionist is renamed.
                    MenuRow(Icons.Outlined.PhoneForwarded, "Call forwarding", "Send your business calls to ${receptionistFirstName(uiState.agentSettings.name)}", null, "menu_forwarding") {
                        // This is the only receptionist row that opens a dialog instead of
                        // switching tabs.
                        viewModel.openCallForwardingDialog()
                    }
                    // isLast hides the divider so the card's bottom edge has no extra line inside
                    // it.
                    MenuRow(
                        Icons.Outlined.Extension, "Integrations", "Calendars and where calls get sent", null,
                        "menu_integrations", isLast = true,
                    ) { viewModel.setTab(NavigationTab.INTEGRATIONS) }
                }
            }
        } else {
            // Chat-only plans: no voice receptionist to configure, but Setup and
            // Integrations stay reachable.
            item {
                MenuSection(
                    "YOUR BUSINESS",
                )
            }
            item {
                MenuGroup {
                    // Same tag as the voice-plan Setup row, so tests find "menu_setup" on both
                    // kinds of plan.
                    MenuRow(Icons.Outlined.Settings, "Setup", "Business details and alerts", null, "menu_setup") {
                        viewModel.setTab(NavigationTab.SETUP)
                    }
                    MenuRow(
                        Icons.Outlined.Extension, "Integrations", "Calendars and where leads get sent", null,
                        "menu_integrations", isLast = true,
                    ) { viewModel.setTab(NavigationTab.INTEGRATIONS) }
                }
            }
        }

        // Grow the business. Shown on every plan; gated plans see a "Growth" badge.
        item {
            MenuSection(
                "GROW",
            )
        }
        item {
            MenuGroup {
                // When gated, the badge is added but onClick stays set, so the row still navigates
                // and shows both the badge and the chevron.
                MenuRow(
                    Icons.Outlined.Phone, "Callbacks", "Calls back people who did not book",
                    if (gated) "Growth" else null, "menu_callbacks",
                ) { viewModel.setTab(NavigationTab.OUTBOUND) }
                MenuRow(
                    Icons.Outlined.StarOutline, "Review requests", "Texts customers your review link",
                    if (gated) "Growth" else null, "menu_reviews",
                ) { viewModel.setTab(NavigationTab.REVIEWS) }
                if (NavigationTab.CHATBOT in allowedTabs) {
                    MenuRow(Icons.AutoMirrored.Outlined.Chat, "Website chatbot", "Your chatbot, its code and its leads", null, "menu_chatbot") {
                        viewModel.setTab(NavigationTab.CHATBOT)
                    }
                } else {
                    // Passing onClick = null by name removes the click target and the chevron; the
                    // badge then gets the test tag "menu_chatbot_locked_lock", which is separate
                    // from the live row's tag.
                    MenuRow(Icons.AutoMirrored.Outlined.Chat, "Website chatbot", "A separate chat plan. Plans are managed on plans.example.", "Chat plan", "menu_chatbot_locked", onClick = null)
                }
                // Both chatbot branches leave isLast false, so the chatbot row always has a
                // divider, and Insights closes the group.
                MenuRow(
                    Icons.Outlined.BarChart, "Insights", "Busiest hours, call to booking, booking value, test call",
                    null, "menu_insights", isLast = true,
                ) { viewModel.setTab(NavigationTab.INSIGHTS) }
            }
        }

        // Preferences and the account itself.
        item {
            MenuSection(
                "YOU",
            )
        }
        item {
            MenuGroup {
                // The appearance row gets the current value and a callback that passes the user's
                // choice to setAppearance.
                AppearanceRow(uiState.appearance, { viewModel.setAppearance(it) }, "menu_appearance")
                // The totalCalls > 0 check avoids showing "x of 0 calls": callsUsed 12 and
                // totalCalls 100 give "12 of 100 calls", while 0 gives "Your plan".
                val usage = if (p.totalCalls > 0) "${p.callsUsed} of ${p.totalCalls} calls" else "Your plan"
                // The period end is formatted in the business's time zone; a blank result drops
                // the whole " · renews" part.
                val renews = shortDate(uiState.clientFacts.currentPeriodEnd, uiState.businessZoneId)
                MenuRow(
                    Icons.Outlined.CreditCard, "Plan & usage",
                    usage + (if (renews.isBlank()) "" else " · renews $renews"), null, "menu_plan",
                ) { viewModel.setTab(NavigationTab.ACCOUNT) }
                // Both "Plan & usage" and "Account" open NavigationTab.ACCOUNT; only their text
                // and tags differ.
                MenuRow(
                    Icons.Outlined.Shield, "Account", "Notifications, support, privacy, sign out, delete account",
                    null, "menu_account", isLast = true,
                ) { viewModel.setTab(NavigationTab.ACCOUNT) }
            }
        }
    }
}

@Composable
fun MenuSection(text: String) {
    // The 10dp top padding adds to the list's 10dp item spacing, so a header sits farther from the
    // card above it.
    Text(
        text, color = v2.muted, fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
        modifier = Modifier.padding(start = 4.dp, top = 10.dp),
    )
}

@Composable
fun MenuGroup(content: @Composable () -> Unit) {
    val c = v2
    // Clipping before the background and the border keeps the rows' click ripples and dividers
    // inside the rounded 22dp card.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp))
            .background(c.card).border(1.dp, c.line, RoundedCornerShape(22.dp)),
    ) { content() }
}

/**
 * A tappable row, or a plain one when no destination is reachable from it. A null onClick
 * drops the chevron and the click target entirely.
 */
@Composable
fun MenuRow(
    icon: ImageVector,
    title: String,
    sub: String,
    lockedBadge: String?,
    tag: String,
    isLast: Boolean = false,
    titleColor: Color? = null,
    onClick: (() -> Unit)?,
) {
    // onClick is the last parameter and has no default, so callers either give a trailing lambda
    // or pass null by name; a null titleColor falls back to the normal ink color.
    val c = v2
    Column {
        // clickable comes before padding, so the whole padded row, not just its content, responds
        // to taps; the test tag is on this Row, not on the outer Column.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(horizontal = 16.dp, vertical = 14.dp)
                .testTag(tag),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)).background(c.accentSoft),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, tint = c.accentSoftInk) }
            Spacer(Modifier.width(14.dp))
            // weight(1f) lets the text column shrink first, so the icon, the badge and the chevron
            // keep their size when the text is long.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = titleColor ?: c.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // A blank subtitle drops the second line completely, so the row has only the
                // title.
                if (sub.isNotBlank()) {
                    Text(sub, color = c.ink2, fontSize = 15.sp)
                }
            }
            // The badge does not depend on onClick: a row can show a badge and a chevron (gated
            // GROW rows) or a badge alone (locked chatbot).
            if (lockedBadge != null) {
                // Plan badge with a lock icon.
                Row(
                    modifier = Modifier.padding(start = 8.dp).clip(RoundedCornerShape(10.dp))
                        .background(c.card2).border(1.dp, c.line, RoundedCornerShape(10.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp).testTag("${tag}_lock"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.Lock, null, modifier = Modifier.size(14.dp), tint = c.warn)
                    Spacer(Modifier.width(4.dp))
                    Text(lockedBadge, color = c.warn, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
            if (onClick != null) {
                Icon(Icons.Outlined.ChevronRight, null, tint = c.muted)
            }
        }
        // The 1dp divider belongs to the row above it, so leaving out isLast on a group's final
        // row puts a line just inside the card's bottom border.
        if (!isLast) {
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(c.line))
        }
    }
}
