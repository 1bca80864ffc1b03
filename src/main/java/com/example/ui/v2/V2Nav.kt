/*
 * Builds the navigation chrome of a shell screen: a five-slot bottom bar, a side rail with the
 * same slots plus a Menu entry, a top bar with wordmark, theme toggle and initials avatar, and a
 * back-arrow sub-header. slotOf and tabFor translate between NavigationTab values and bar slots in
 * both directions, so the bar and rail highlight the slot for the current tab and route taps back
 * out through onSelect. The hasCalls flag decides whether the phone slot is labelled, drawn and
 * routed as CALLS or as LEADS. None of these composables keeps state of its own; selection,
 * badges, theme and business name arrive as parameters, and every tap is reported through a
 * callback.
 */
package com.example.ui.v2

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.R
import com.example.ui.theme.AskMuseInk
import com.example.viewmodel.NavigationTab

/**
 * V2 shell chrome: the bottom bar, side rail, top bar and back-arrow sub-header.
 *
 * Bottom-bar slots map onto the existing [NavigationTab] set. "Home" → HOME, the
 * phone slot → CALLS (or LEADS when the call toggle is off), "Ask Muse" → MUSE,
 * Texts → TEXTS, Bookings → BOOKINGS.
 */

/**
 * Resolves the bar slot for the active [tab], or null when no slot matches it.
 * LEADS and CALLS both light the phone slot.
 */
fun slotOf(tab: NavigationTab): BarSlot? = when (tab) {
    // The mapping is many-to-one, so slotOf(tabFor(slot, h)) returns the same slot for every slot
    // and either value of h, which is what keeps the tapped slot highlighted after navigation.
    NavigationTab.HOME -> BarSlot.HOME
    // Both tabs land on one slot, so the phone slot stays lit whether hasCalls routed the user to
    // CALLS or to LEADS.
    NavigationTab.CALLS, NavigationTab.LEADS -> BarSlot.CALLS
    NavigationTab.MUSE -> BarSlot.MUSE
    NavigationTab.TEXTS -> BarSlot.TEXTS
    NavigationTab.BOOKINGS -> BarSlot.BOOKINGS
    else -> null
}

/** Picks the real [NavigationTab] a slot routes to for the current call toggle. */
fun tabFor(slot: BarSlot, hasCalls: Boolean): NavigationTab = when (slot) {
    // The when has no else branch, so adding a BarSlot entry fails to compile here until it is
    // given a target tab.
    BarSlot.HOME -> NavigationTab.HOME
    // For example, tabFor(BarSlot.CALLS, false) yields LEADS, matching the Leads label and Inbox
    // icon that the bar and rail draw in that case.
    BarSlot.CALLS -> if (hasCalls) NavigationTab.CALLS else NavigationTab.LEADS
    BarSlot.MUSE -> NavigationTab.MUSE
    BarSlot.TEXTS -> NavigationTab.TEXTS
    BarSlot.BOOKINGS -> NavigationTab.BOOKINGS
}

/**
 * The bottom bar. Five slots under a single 1dp hairline, with a raised Muse orb
 * and an "Ask Muse" label beneath it in the centre. Only the Calls and Texts slots
 * carry badges.
 */
@Composable
fun V2BottomBar(
    current: NavigationTab,
    hasCalls: Boolean,
    callsBadge: Int,
    textsBadge: Int,
    onSelect: (NavigationTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    val v = v2
    // A null here, for instance when current is MENU, matches no slot, so no bottom-bar item is
    // drawn as selected.
    val sel = slotOf(current)
    // navigationBarsPadding comes after background, so the fill also covers the system
    // navigation-bar inset while the content sits above it.
    Column(
        modifier
            .fillMaxWidth()
            .background(v.navBg)
            .navigationBarsPadding(),
    ) {
        // The divider is a sibling drawn above the 80dp row, and the orb's negative offset makes
        // it overlap this line.
        HorizontalDivider(color = v.line, thickness = 1.dp)
        Row(
            Modifier.fillMaxWidth().height(80.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BarItem(
                label = "Home",
                icon = Icons.Outlined.Home,
                selected = sel == BarSlot.HOME,
                badge = 0,
                tag = "nav_tab_home",
                modifier = Modifier.weight(1f),
                onClick = { onSelect(tabFor(BarSlot.HOME, hasCalls)) },
            )
            // The tag stays nav_tab_calls even while the slot reads Leads, so tests find it by the
            // same tag in both modes.
            BarItem(
                label = if (hasCalls) "Calls" else "Leads",
                icon = if (hasCalls) Icons.Outlined.Phone else Icons.Outlined.Inbox,
                selected = sel == BarSlot.CALLS,
                badge = callsBadge,
                tag = "nav_tab_calls",
                modifier = Modifier.weight(1f),
                onClick = { onSelect(tabFor(BarSlot.CALLS, hasCalls)) },
            )
            // Center: raised Muse orb + label (no badge).
            Column(
                Modifier.weight(1f).fillMaxHeight()
                    .clickable(role = Role.Tab) { onSelect(NavigationTab.MUSE) }
                    .semantics { selected = sel == BarSlot.MUSE; contentDescription = "Ask Muse" }
                    .testTag("nav_tab_muse"),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // offset shifts only the drawing and not the measured size, so the orb rises 18dp
                // above the row without making the bar taller; shadow comes before clip so the
                // shadow is not cut off by the circle.
                Box(
                    Modifier.offset(y = (-18).dp).size(58.dp)
                        .shadow(6.dp, CircleShape)
                        .clip(CircleShape).background(v.accent)
                        .border(4.dp, v.navBg, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The null description is covered by the parent column, whose semantics
                    // already give the slot a description and a selected state.
                    Icon(Icons.Filled.AutoAwesome, null, Modifier.size(26.dp), tint = v.accentInk)
                }
                // The label is lifted 14dp, slightly less than the orb's 18dp, so it closes the
                // gap the raised orb leaves while keeping a little space between them.
                Text(
                    "Ask Muse",
                    color = v.accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier.offset(y = (-14).dp),
                )
            }
            // Routing straight to TEXTS gives the same result as tabFor(BarSlot.TEXTS, hasCalls),
            // which is independent of hasCalls.
            BarItem(
                "Texts", Icons.AutoMirrored.Outlined.Chat,
                selected = sel == BarSlot.TEXTS, badge = textsBadge, tag = "nav_tab_texts",
                modifier = Modifier.weight(1f),
            ) { onSelect(NavigationTab.TEXTS) }
            // Bookings is always passed badge 0, so only the calls and texts counts can show a
            // badge in this bar.
            BarItem(
                "Bookings", Icons.Outlined.Event,
                selected = sel == BarSlot.BOOKINGS, badge = 0, tag = "nav_tab_bookings",
                modifier = Modifier.weight(1f),
            ) { onSelect(NavigationTab.BOOKINGS) }
        }
    }
}

/** A single non-Muse bar/rail slot: icon (on a soft accent pill when active) + label + badge. */
@Composable
private fun BarItem(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    badge: Int,
    tag: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Colours come from v, and every coloured part switches on selected, so one flag drives the
    // pill, icon tint, label colour and label weight together.
    val v = v2
    // Semantics and the test tag are applied after clickable, so the selected state and tag land
    // on the same clickable column that TalkBack and tests address.
    Column(
        modifier
            .fillMaxHeight()
            .clickable(role = Role.Tab, onClick = onClick)
            .semantics { this.selected = selected }
            .testTag(tag),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The outer box is as large as the padded pill, so the badge's TopEnd alignment pins it to
        // the pill's corner rather than to the bare icon.
        Box(contentAlignment = Alignment.TopStart) {
            Box(
                Modifier.clip(RoundedCornerShape(16.dp))
                    .background(if (selected) v.accentSoft else Color.Transparent)
                    .padding(horizontal = 18.dp, vertical = 4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Icon(
                    icon, null, Modifier.size(24.dp),
                    tint = if (selected) v.accentSoftInk else v.muted,
                )
            }
            // Zero and negative counts draw nothing, so callers can pass a raw count without
            // checking it first.
            if (badge > 0) {
                // The negative offsets pull the 18dp badge in over the pill's top-right corner
                // instead of leaving it beside the pill.
                Box(
                    Modifier.align(Alignment.TopEnd).offset(x = (-6).dp, y = (-4).dp)
                        .size(18.dp).clip(CircleShape).background(v.urgent),
                    contentAlignment = Alignment.Center,
                ) {
                    // Counts above nine are capped so they fit the 18dp circle: 3 shows "3", while
                    // 12 and 140 both show "9+".
                    Text(
                        if (badge > 9) "9+" else "$badge",
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        Spacer(Modifier.height(2.dp))
        Text(
            label,
            color = if (selected) v.accentSoftInk else v.muted,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The side rail. An 88dp column of the same five slots followed by a Menu entry;
 * it carries no logo (the top bar does).
 */
@Composable
fun V2Rail(
    current: NavigationTab,
    hasCalls: Boolean,
    onSelect: (NavigationTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    val v = v2
    // As in the bottom bar, the Menu entry is not a slot, so it tests current directly further
    // down rather than relying on sel.
    val sel = slotOf(current)
    Column(
        modifier
            .width(88.dp)
            .fillMaxHeight()
            .background(v.navBg)
            .navigationBarsPadding()
            .padding(vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The MUSE slot here is an ordinary BarItem, with no raised orb as in the bottom bar, and
        // every rail item is given badge 0.
        val slots = listOf(
            Triple(BarSlot.HOME, "Home", Icons.Outlined.Home),
            Triple(BarSlot.CALLS, if (hasCalls) "Calls" else "Leads",
                if (hasCalls) Icons.Outlined.Phone else Icons.Outlined.Inbox),
            Triple(BarSlot.MUSE, "Ask Muse", Icons.Filled.AutoAwesome),
            Triple(BarSlot.TEXTS, "Texts", Icons.AutoMirrored.Outlined.Chat),
            Triple(BarSlot.BOOKINGS, "Bookings", Icons.Outlined.Event),
        )
        // Tags come from the enum name, for example rail_tab_calls, and this tag is unchanged
        // while the slot reads Leads.
        for ((slot, label, icon) in slots) {
            BarItem(
                label = label,
                icon = icon,
                selected = sel == slot,
                badge = 0,
                tag = "rail_tab_${slot.name.lowercase()}",
                modifier = Modifier.height(64.dp),
            ) { onSelect(tabFor(slot, hasCalls)) }
        }
        // Menu sits outside the slot list because slotOf has no slot for MENU and tabFor cannot
        // produce it.
        BarItem(
            "Menu", Icons.Outlined.Menu,
            selected = current == NavigationTab.MENU, badge = 0, tag = "rail_tab_menu",
            modifier = Modifier.height(64.dp),
        ) { onSelect(NavigationTab.MENU) }
    }
}

/** Two-letter initials for the avatar circle, derived from the business name. */
fun initialsOf(name: String): String {
    // Splitting on whitespace leaves an empty first token when the name starts with a space, and
    // punctuation-only tokens such as "&" also exist; the filter drops both so each kept word has
    // a character to take.
    val parts = name.split(Regex("\\s+")).filter { it.any { c -> c.isLetterOrDigit() } }
    // For example, " joe's & plumbing co" keeps joe's, plumbing and co and yields "JP";
    // Char.uppercase returns a String, so one character can become two, as ß does; a blank or
    // symbol-only name falls back to "Me".
    return parts.take(2).joinToString("") { w -> w.first { it.isLetterOrDigit() }.uppercase() }
        .ifEmpty { "Me" }
}

/**
 * The branded top bar. Logo tile + "Ask"(ink)+"Muse"(accent) wordmark, then a
 * theme toggle and a brand-soft initials avatar that opens the avatar menu.
 */
@Composable
fun V2TopBar(
    businessName: String,
    onToggleTheme: (isDark: Boolean) -> Unit,
    onAvatar: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val v = v2
    // The flag is read once per composition, so the icon, its description and the value handed to
    // onToggleTheme all agree on the same state.
    val dark = v.isDark
    Row(
        modifier
            .fillMaxWidth()
            .background(v.bg)
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(9.dp)).background(AskMuseInk),
            contentAlignment = Alignment.Center,
        ) {
            // The tile background is a fixed colour rather than one taken from v, so the logo sits
            // on the same square in light and dark themes.
            Image(
                painter = painterResource(R.drawable.askmuse_logo),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
            )
        }
        Spacer(Modifier.width(8.dp))
        // The two spans are separate colours, and the contentDescription makes TalkBack read them
        // as one word.
        Text(
            buildAnnotatedString {
                withStyle(SpanStyle(color = v.ink)) { append("Ask") }
                withStyle(SpanStyle(color = v.accent)) { append("Muse") }
            },
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.semantics { contentDescription = "AskMuse" },
        )
        // The weighted spacer takes all leftover width, pushing the toggle and avatar to the end
        // of the row.
        Spacer(Modifier.weight(1f))
        // Theme toggle (48dp touch target).
        Box(
            Modifier.size(48.dp).clip(CircleShape).background(v.card)
                .border(1.dp, v.line, CircleShape)
                .clickable { onToggleTheme(dark) }
                .testTag("theme_toggle_button"),
            contentAlignment = Alignment.Center,
        ) {
            // The icon shows the mode the tap switches to, a sun while dark and a moon while
            // light.
            Icon(
                if (dark) Icons.Filled.LightMode else Icons.Filled.DarkMode,
                // Icon-only — name the action for TalkBack.
                contentDescription = if (dark) "Switch to light mode" else "Switch to dark mode",
                Modifier.size(20.dp),
                tint = v.ink2,
            )
        }
        Spacer(Modifier.width(10.dp))
        // Avatar with the business initials; opens the menu.
        Box(
            Modifier.size(48.dp).clip(CircleShape).background(v.accentSoft)
                .clickable { onAvatar() }
                .semantics { contentDescription = "Menu: receptionist, integrations, plan and account" }
                .testTag("avatar_menu_btn"),
            contentAlignment = Alignment.Center,
        ) {
            // The initials are recomputed from businessName on each recomposition of the bar.
            Text(
                initialsOf(businessName),
                color = v.accentSoftInk,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** A back-arrow sub-header used by the sub-screens. */
@Composable
fun V2SubHeader(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val v = v2
    Row(
        modifier
            .fillMaxWidth()
            .background(v.bg)
            .padding(start = 4.dp, top = 6.dp, end = 16.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // clip is applied before clickable, so the press ripple is confined to the 48dp circle,
        // and the 4dp start padding keeps that touch target near the screen edge.
        Box(
            Modifier.size(48.dp).clip(CircleShape).clickable { onBack() }
                .testTag("sub_back_btn"),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = v.ink)
        }
        Spacer(Modifier.width(4.dp))
        // The title is not given a weight, so a long title keeps its full measured width up to
        // what the row allows and is cut off with an ellipsis at that limit.
        Text(
            title,
            color = v.ink,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.testTag("sub_title"),
        )
    }
}
