/*
 * Renders the texts area as either a list of message threads or, when the state names an open
 * peer, one conversation with a reply box. All data arrives through AppUiState, and every user
 * action goes back out as an AppViewModel call: openThread, closeThread, loadTexts or
 * sendThreadReply. The screen holds no thread data of its own; only the unsent reply draft is
 * local. Which view shows depends only on state.openThreadPeer, so opening or closing a thread
 * works by the view model changing that field and the screen recomposing.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.TextMessage
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel

/**
 * Chooses between the thread view and the thread list from state alone. The list stacks, in order,
 * a title, an intro, an optional error card, an optional empty-state card, and one row per thread.
 */
@Composable
fun TextsScreen(state: AppUiState, viewModel: AppViewModel, modifier: Modifier = Modifier) {
    val businessZoneId = state.businessZoneId
    val threads = state.threads
    val openPeer = state.openThreadPeer
    // Looks the open peer up among the loaded threads. It is null if no thread has that peer, for
    // example before texts have loaded.
    val openThread = openPeer?.let { peer -> threads.firstOrNull { it.peer == peer } }

    if (openPeer != null) {
        // A peer with no matching thread still opens, with an empty message list, so a
        // conversation can be viewed and replied to before its thread exists in state.
        ThreadView(
            state = state,
            viewModel = viewModel,
            peer = openPeer,
            messages = openThread?.messages ?: emptyList(),
            modifier = modifier,
        )
        // Returning here keeps the list from being composed alongside the thread view, so the
        // thread view replaces the whole screen.
        return
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(v2.bg)
            .testTag("v2_texts_list"),
        contentPadding = PaddingValues(start = SCREEN_MARGIN, top = 4.dp, end = SCREEN_MARGIN, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Text(
                text = "Texts",
                color = v2.ink,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        item {
            Text(
                text = "Customers who text your TalkPort number, or reply to a confirmation, land here. Replies go from your line.",
                color = v2.ink2,
                fontSize = 15.sp,
            )
        }
        // The error card doubles as a retry button, since tapping it calls loadTexts again.
        val loadError = state.textsLoadError
        if (loadError != null) {
            item {
                Text(
                    text = "Your texts did not load. $loadError  Tap to try again.",
                    color = v2.urgent,
                    fontSize = 15.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(v2.urgentSoft)
                        .clickable { viewModel.loadTexts() }
                        .padding(14.dp)
                        .testTag("texts_error"),
                )
            }
        }
        // The empty-state card only shows when no error card does, so the two never appear
        // together.
        if (threads.isEmpty() && state.textsLoadError == null) {
            item {
                Text(
                    text = when {
                        // The branches are checked in order, so signing in takes priority over
                        // loading. A signed-out user whose texts were never loaded sees the
                        // sign-in message, not "Loading".
                        !state.isSignedIn -> "Texts show here once you sign in. The preview has no sample texts."
                        !state.textsLoaded -> "Loading your texts..."
                        else -> "No texts yet. When a customer texts your TalkPort number, the conversation shows here."
                    },
                    color = v2.ink2,
                    fontSize = 15.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(v2.card)
                        .border(1.dp, v2.line, RoundedCornerShape(16.dp))
                        .padding(16.dp)
                        .testTag("texts_empty"),
                )
            }
        }
        // Keyed by peer, so each peer must appear only once in threads. Compose's lazy lists
        // reject duplicate keys.
        // Row content for one thread in the texts list; tapping it opens the thread.
        items(threads, key = { it.peer }) { thread ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(v2.card)
                    .border(1.dp, if (thread.waiting) v2.urgent.copy(0.6f) else v2.line, RoundedCornerShape(18.dp))
                    .clickable { viewModel.openThread(thread.peer) }.padding(16.dp).testTag("thread_${thread.peer}"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight makes this column take all the row width left over, since it is the
                // row's only child.
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The weight pushes the time to the far end of the line and lets the
                        // number shrink first when space is tight.
                        Text(
                            prettyNumber(thread.peer),
                            Modifier.weight(1f),
                            color = v2.ink,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // With no last message, an empty string is passed as the time.
                        Text(
                            textTime(thread.last?.createdAt ?: "", businessZoneId),
                            color = v2.muted,
                            fontSize = 13.sp
                        )
                    }
                    // Outgoing last messages get a "You: " prefix; body is empty when there is
                    // none.
                    // A thread with no messages shows an empty preview rather than failing.
                    Text(
                        (if (thread.last?.direction == "out") "You: " else "") + (thread.last?.body ?: ""),
                        color = v2.ink2,
                        fontSize = 15.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                    // The waiting flag shows up twice: as this label and as the border, which
                    // turns to the urgent colour at 60% alpha.
                    if (thread.waiting) Text(
                        "Waiting on you",
                        color = v2.urgent,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Shows one conversation: a header with a back action, a scrolling list of message bubbles, and a
 * reply row fixed at the bottom. Messages are drawn in the order they are given.
 */
@Composable
private fun ThreadView(
    state: AppUiState,
    viewModel: AppViewModel,
    peer: String,
    messages: List<TextMessage>,
    modifier: Modifier,
) {
    // The draft is saved across configuration changes and keyed by peer. Switching to another peer
    // starts with an empty draft instead of carrying text across.
    var reply by rememberSaveable(peer) { mutableStateOf("") }
    Column(modifier = modifier.fillMaxSize().background(v2.bg), verticalArrangement = Arrangement.Top) {
        V2SubHeader(title = prettyNumber(peer), onBack = { viewModel.closeThread() })
        // The weight gives the message list all the height the header and reply row leave free,
        // which holds the reply row at the bottom of the screen.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("thread_messages"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            /**
             * Chat bubble for one message of a thread. Outgoing messages are aligned to
             * the end and drawn in the accent colour, incoming ones to the start on a card.
             */
            items(messages, key = { it.id }) { message ->
                val isOutbound = message.direction == "out"
                // A full-width box lets the bubble sit at either edge. Outgoing bubbles sit at the
                // end and incoming ones at the start.
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = if (isOutbound) Alignment.CenterEnd else Alignment.CenterStart,
                ) {
                    // The bubble is at most 300 dp wide, so long messages wrap instead of spanning
                    // the screen.
                    Column(
                        modifier = Modifier
                            .widthIn(max = 300.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(if (isOutbound) v2.accent else v2.card)
                            .border(
                                1.dp,
                                if (isOutbound) v2.accent else v2.line,
                                RoundedCornerShape(18.dp),
                            )
                            .padding(12.dp),
                    ) {
                        // An outgoing bubble has its fill and border in the same accent colour, so
                        // it shows no visible outline. Incoming bubbles get a line-coloured border
                        // on the card.
                        Text(
                            text = message.body,
                            color = if (isOutbound) v2.accentInk else v2.ink,
                            fontSize = 16.sp,
                        )
                        // Times are formatted with the business zone from state, the same as in
                        // the list rows.
                        Text(
                            text = textTime(message.createdAt, state.businessZoneId),
                            color = if (isOutbound) v2.accentInk.copy(alpha = 0.8f) else v2.muted,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }
        // The reply row shares the column with the header and message list, but sits outside the
        // lazy list, so it does not scroll.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(v2.navBg)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The field grows to at most four lines, and past that its text scrolls inside the
            // field.
            OutlinedTextField(
                value = reply,
                onValueChange = { reply = it },
                modifier = Modifier.weight(1f).testTag("thread_reply_field"),
                placeholder = { Text("Text from your line", color = v2.muted) },
                singleLine = false,
                maxLines = 4,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = v2.ink,
                    unfocusedTextColor = v2.ink,
                    focusedBorderColor = v2.accent,
                    unfocusedBorderColor = v2.line,
                ),
            )
            // The spacer keeps an 8 dp gap between the field and the send button.
            Spacer(modifier = Modifier.width(8.dp))
            // Sending needs at least one non-whitespace character and no send in progress. For
            // example, "  " gives isNotBlank false, so the button is grey and ignores taps. While
            // isSendingText is true, a second tap cannot start a second send.
            val canSend = reply.isNotBlank() && !state.isSendingText
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(if (canSend) v2.accent else v2.line)
                    .clickable(enabled = canSend) {
                        // The reply is passed untrimmed, exactly as typed. The call reads the
                        // current draft before the next line clears it.
                        viewModel.sendThreadReply(peer, reply)
                        // The draft is cleared right away, without waiting for the send to finish,
                        // so a failed send leaves the field empty.
                        reply = ""
                    }
                    .semantics { contentDescription = "Send" }
                    .testTag("thread_send"),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no content description because the surrounding box already carries
                // the "Send" label for accessibility.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Send,
                    contentDescription = null,
                    tint = if (canSend) v2.accentInk else v2.muted,
                )
            }
        }
    }
}
