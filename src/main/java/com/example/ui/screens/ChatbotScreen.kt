/*
 * Builds the Compose screen for a business's website chatbot from one AppUiState snapshot and
 * sends user actions back to AppViewModel. The screen is a LazyColumn of five cards in a fixed
 * order: header, plan, conversation usage, embed snippet, and dashboard link. The snippet string
 * is built once per composition from clientId, so the text on screen and the text the copy button
 * puts on the clipboard are the same value. ChatUsageCard holds no state and never touches the
 * view model; it only gets plain values and a refresh callback, which the screen wires to
 * viewModel.loadChatUsage. Nothing is remembered locally, so every change on screen comes from a
 * new uiState being passed in.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.ChatUsage
import com.example.model.NoticeKind
import com.example.model.PlanFeatures
import com.example.model.chatUsageSentence
import com.example.model.periodWord
import com.example.ui.components.ScreenHeader
import com.example.ui.theme.CyanGlow
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.RoseBadge
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.theme.LocalAppColors
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel

/**
 * The web-widget embed snippet for one business: a script tag that carries
 * the business's client id.
 */
fun chatEmbedSnippet(clientId: String): String =
    "<script src=\"https://chatwell.example/assets/chat-widget.js\"\n" +
        "        data-biz=\"$clientId\" async></script>"

/**
 * The chatbot section: the plan, the conversation count, the embed snippet
 * and a link to the web dashboard.
 */
@Composable
fun ChatbotScreen(
    uiState: AppUiState,
    viewModel: AppViewModel,
    modifier: Modifier = Modifier,
) {
    // The accent comes from the theme's CompositionLocal, so the dashboard link text and its
    // chevron follow whatever accent the app theme supplies.
    val primaryAccent = LocalAppColors.current.accent
    // Only features.tier is read below, to choose between the two look descriptions.
    val features: PlanFeatures = uiState.userProfile.planFeatures
    // The Context is captured here during composition because the copy button's onClick lambda is
    // not composable and cannot read LocalContext itself.
    val context: Context = LocalContext.current
    // The snippet is computed on every composition, even when clientId is blank, but it is only
    // shown and copied in the branch where clientId is not blank.
    val snippet = chatEmbedSnippet(uiState.clientId)

    // The five items are fixed, so the list never changes length. The 36dp bottom padding leaves
    // room below the last card when the list is scrolled to the end.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(ObsidianBackground)
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 10.dp, bottom = 36.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The header is its own item, so it scrolls away with the cards instead of staying pinned.
        item { ChatbotHeaderCard() }

        // ── What the plan gives this chatbot ───────────────────────────────
        item {
            // The border uses the same 16dp rounded shape as the card's shape, so the outline
            // follows the rounded corners instead of drawing a square frame.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(16.dp))
                    .testTag("chatbot_plan_card"),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = ObsidianSurface),
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        text = "YOUR CHATBOT PLAN",
                        color = SapphireAura,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp,
                    )
                    // ifBlank covers both an empty and a whitespace-only plan name, showing the
                    // placeholder instead of an empty bold line.
                    Text(
                        text = uiState.userProfile.planName.ifBlank { "Plan not loaded yet" },
                        color = TextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Only the exact string "starter" selects the standard-look text. Any other
                    // tier value, including an empty string or "Starter" with a capital S, shows
                    // the unlocked text.
                    Text(
                        text = if (features.tier == "starter") {
                            "Standard look on this tier — colours, shape and icon unlock on Chat Pro."
                        } else {
                            "Custom look unlocked on this tier — colours, shape and icon are yours to set."
                        },
                        color = TextSecondary,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                    )
                }
            }
        }

        item {
            // The usage fields are passed straight through from uiState; the card only gets the
            // refresh lambda, so it cannot call anything else on the view model.
            ChatUsageCard(
                usage = uiState.chatUsage,
                status = uiState.chatUsageError,
                loading = uiState.isLoadingChatUsage,
                signedIn = uiState.isSignedIn,
                periodResolved = uiState.billingPeriodKnown,
                onRefresh = { viewModel.loadChatUsage() },
            )
        }

        // Embed snippet with a copy-to-clipboard button.
        item {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(16.dp))
                    .testTag("chatbot_embed_card"),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = ObsidianSurface),
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = "ADD THE CHATBOT TO YOUR WEBSITE",
                        color = SapphireAura,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp,
                    )
                    // This install text is the same for every account and does not depend on
                    // whether the snippet is available yet.
                    Text(
                        text = "Copy the snippet and paste it into your website's HTML, anywhere before the " +
                            "closing </body> tag — that is the whole install. Works on Wix, WordPress, " +
                            "Squarespace, Shopify or any site that lets you add a small piece of HTML.",
                        color = TextSecondary,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                    )
                    // While the client id is blank, neither the snippet box nor the copy button is
                    // composed, so nothing can be copied before the id arrives.
                    if (uiState.clientId.isBlank()) {
                        Text(
                            text = "Your snippet needs your account id, and that arrives with your " +
                                "business row — it hasn't loaded yet.",
                            color = TextMuted,
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                        )
                    } else {
                        // The box draws its background and border after clipping to the same 10dp
                        // shape, and pads afterwards, so the snippet text sits inside the rounded
                        // frame.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(ObsidianBackground)
                                .border(1.dp, ObsidianCardBorder, RoundedCornerShape(10.dp))
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                        ) {
                            // Monospace keeps the snippet's line break and the indentation of its
                            // second line aligned exactly as they appear in the string.
                            Text(
                                text = snippet,
                                modifier = Modifier.testTag("chatbot_snippet"),
                                color = TextPrimary,
                                fontSize = 12.sp,
                                fontFamily = FontFamily.Monospace,
                                lineHeight = 18.sp,
                            )
                        }
                        // getSystemService with a class can return null, and the safe call skips
                        // setPrimaryClip in that case. The first argument to newPlainText is the
                        // clip's label; the clip's content is the same snippet shown above.
                        Button(
                            onClick = {
                                val cm = context.getSystemService(ClipboardManager::class.java)
                                cm?.setPrimaryClip(
                                    ClipData.newPlainText("Chatwell chatbot snippet", snippet)
                                )
                                viewModel.showNotice(
                                    "Copied — paste it before </body> on every page",
                                    NoticeKind.SUCCESS,
                                )
                            },
                            modifier = Modifier
                                .heightIn(min = 44.dp)
                                .testTag("chatbot_copy_snippet_btn"),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = CyanGlow,
                                contentColor = Color.White,
                            ),
                        ) {
                            // heightIn(min = 44.dp) on the button keeps the tap target at least
                            // 44dp tall, even though this label is small.
                            Text("Copy snippet", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }

        item {
            // The clickable modifier covers the whole card, so a tap anywhere on it calls
            // openWebDashboard; there is no separate button.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(14.dp))
                    .clickable { viewModel.openWebDashboard() }
                    .testTag("chatbot_open_dashboard_btn"),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = ObsidianSurface),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the text column all the width the chevron does not need, so
                    // long text wraps instead of pushing the icon off the row.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Text(
                            text = "Change the look and greeting on the web dashboard — it also lists the " +
                                "websites it's allowed to run on.",
                            color = TextPrimary,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                        // This line only displays the link; the tap is handled by the card's
                        // clickable modifier.
                        Text(
                            text = "https://chatwell.example/app",
                            color = primaryAccent,
                            fontSize = 12.sp,
                        )
                    }
                    // The contentDescription gives screen readers a label for the card's only
                    // icon.
                    Icon(
                        imageVector = Icons.Default.ChevronRight,
                        contentDescription = "Open the web dashboard",
                        tint = primaryAccent,
                    )
                }
            }
        }
    }
}

/** The screen's heading: what this section holds. */
@Composable
private fun ChatbotHeaderCard() {
    // Two strings are passed to the shared ScreenHeader component; this wrapper adds nothing else.
    ScreenHeader("Website chatbot", "Your chatbot, its code and its leads")
}

/** The chatbot's conversation count for the period, with a refresh button when signed in. */
@Composable
fun ChatUsageCard(
    usage: ChatUsage?,
    status: String?,
    loading: Boolean,
    signedIn: Boolean,
    periodResolved: Boolean,
    onRefresh: () -> Unit,
) {
    val primaryAccent = LocalAppColors.current.accent
    // The period word is computed once, so the header, the usage sentence and every fallback
    // message use the same word.
    val period = periodWord(periodResolved)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(16.dp))
            .testTag("chatbot_usage_card"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = ObsidianSurface),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The header shows the period word in upper case; the sentences below use it
                // either as it is or with only its first letter capitalised.
                Text(
                    text = period.uppercase(),
                    color = SapphireAura,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                )
                // Refresh appears only when signed in. It is disabled while loading, so this
                // button cannot start another load while one is running, and its label changes to
                // "Counting…".
                if (signedIn) TextButton(
                    onClick = onRefresh,
                    enabled = !loading,
                    modifier = Modifier.testTag("chatbot_usage_refresh_btn"),
                ) {
                    Text(
                        if (loading) "Counting…" else "Refresh",
                        color = primaryAccent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // The branches are checked in priority order. A usage value wins over a status, so if
            // both usage and status are non-null, the count is shown and the error is hidden. The
            // status is consulted only when usage is null.
            if (usage != null) {
                // chatUsageSentence combines the usage value and the period word into the headline
                // count.
                Text(
                    text = chatUsageSentence(usage, period),
                    modifier = Modifier.testTag("chatbot_usage_line"),
                    color = primaryAccent,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                // This counting explanation is fixed text, shown only when a count is shown.
                Text(
                    text = "A conversation counts once for each month it has activity in, " +
                        "on your website widget or on WhatsApp — a returning WhatsApp " +
                        "customer is one conversation in each month they message. Counted " +
                        "from the 1st of the month where your business is. No limit is applied to this number.",
                    color = TextSecondary,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            } else if (status != null) {
                // The failure branch: says why there is no count rather than showing a 0.
                Text(
                    text = buildString {
                        // replaceFirstChar upper-cases only the first character and leaves the
                        // rest unchanged. For a period word p and a status s, the result reads
                        // "P's conversations did not load (s), so there is no count…".
                        append(period.replaceFirstChar { it.uppercase() })
                        append("'s conversations did not load (")
                        append(status)
                        append("), so there is no count to show here rather than a number nothing measured.")
                    },
                    modifier = Modifier.testTag("chatbot_usage_error"),
                    color = RoseBadge,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            } else {
                // The loading case is checked first, so a load in progress shows the counting text
                // even when signed out. The not-signed-in case comes next. The last case tells the
                // user to tap Refresh, and it is reached only when signed in, which is exactly
                // when the Refresh button exists.
                Text(
                    text = when {
                        loading -> "Counting ${period}'s conversations…"
                        // The period word is used here as it is, because it falls in the middle of
                        // the sentence.
                        !signedIn -> "Sign in to see how many conversations your chatbot had $period."
                        else -> "${period.replaceFirstChar { it.uppercase() }}'s count hasn't loaded yet — tap Refresh."
                    },
                    color = if (loading) TextSecondary else TextMuted,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
        }
    }
}
