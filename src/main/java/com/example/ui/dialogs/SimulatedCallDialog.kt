/*
 * Draws a full-screen simulated-call dialog entirely from one SimCallState snapshot. It holds no
 * call state of its own: the caller supplies a new state on each change and receives user actions
 * only through onToggleMute and onEnd. The call phase decides the status text under the avatar,
 * whether the countdown and transcript appear, and whether the mute button is offered.
 * SimCallTranscript renders the transcript lines and scrolls itself to the newest line whenever
 * the line count changes.
 */
package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.model.SimCallLine
import com.example.model.SimCallPhase
import com.example.model.SimCallState
import com.example.ui.components.AudioEqualizerBars
import com.example.ui.theme.AmberCore
import com.example.ui.theme.AmberLight
import com.example.ui.theme.LocalAppColors
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.RoseBadge
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * Full-screen "call" screen for a live simulation: shows the agent's initial (or equalizer
 * bars while she speaks), the call phase, a countdown and live transcript while connected,
 * and mute / hang-up controls.
 */
@Composable
fun SimulatedCallDialog(
    state: SimCallState,
    onToggleMute: () -> Unit,
    onEnd: () -> Unit,
) {
    // Read once here so the avatar ring, the speaking text, the equalizer and the transcript's
    // agent labels all use the same theme accent.
    val accent = LocalAppColors.current.accent
    // Dismissing the dialog through the system, for example with back, calls onEnd, the same
    // handler as the hang-up button. usePlatformDefaultWidth = false lets the Surface below cover
    // the whole screen instead of the platform's narrower dialog width.
    Dialog(
        onDismissRequest = onEnd,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The test tags on this screen and its controls give UI tests stable handles that do not
        // depend on the visible text.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .testTag("simulated_call_screen"),
            color = ObsidianBackground,
        ) {
            // Top arrangement is fine here because the two weighted spacers below share the free
            // height, centring the avatar block and pushing the controls to the bottom.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Status pill.
                Box(
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(RoseBadge.copy(alpha = 0.15f))
                        .border(1.dp, RoseBadge, RoundedCornerShape(6.dp))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                ) {
                    // This label is fixed and does not change with the phase.
                    Text(
                        "LIVE SIMULATION",
                        color = RoseBadge,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.5.sp,
                    )
                }

                // This takes half of the remaining height, and its partner above the controls
                // takes the other half, so the middle block stays vertically centred as its height
                // changes with the phase.
                Spacer(Modifier.weight(1f))

                // Round avatar with the agent's initial; a wave of bars while she speaks.
                Box(
                    modifier = Modifier
                        .size(120.dp)
                        .clip(CircleShape)
                        .background(if (state.isAgentSpeaking) accent.copy(alpha = 0.25f) else ObsidianCard)
                        .border(
                            if (state.isAgentSpeaking) 3.dp else 1.dp,
                            if (state.isAgentSpeaking) accent else ObsidianCardBorder,
                            CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The avatar's tint and thick ring above depend only on isAgentSpeaking, but
                    // the bars replace the initial only while connected. In any other phase the
                    // initial shows even if the speaking flag is still set.
                    if (state.phase == SimCallPhase.CONNECTED && state.isAgentSpeaking) {
                        AudioEqualizerBars(isActive = true, count = 5, height = 36.dp, color = accent)
                    } else {
                        // take(1) on an empty name yields "", so the circle is left blank rather
                        // than failing. A name starting with "k" shows "K".
                        Text(
                            state.agentName.take(1).uppercase(),
                            color = accent,
                            fontSize = 42.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }

                // The full agent name is always shown under the avatar, whatever the phase.
                Spacer(Modifier.height(16.dp))
                Text(
                    state.agentName,
                    color = TextPrimary,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Exactly one status block follows, chosen by the current phase.
                Spacer(Modifier.height(6.dp))

                when (state.phase) {
                    // While connecting there is no countdown or transcript, only a small spinner
                    // and a message.
                    SimCallPhase.CONNECTING -> Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = accent,
                            strokeWidth = 2.dp,
                        )
                        // The ellipsis is a single character, not three dots.
                        Text("Connecting to your line…", color = TextSecondary, fontSize = 14.sp)
                    }
                    // Only this phase shows the countdown and the transcript, so both disappear as
                    // soon as the phase becomes ENDED or FAILED.
                    SimCallPhase.CONNECTED -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            if (state.isAgentSpeaking) "${state.agentName} is speaking…"
                            else "Connected — talk to her exactly as callers do",
                            color = if (state.isAgentSpeaking) accent else TextSecondary,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                        )
                        // The countdown below splits secondsLeft into minutes and zero-padded
                        // seconds: 75 gives "1:15 left" and 9 gives "0:09 left". It switches to
                        // RoseBadge at 15 and every value below it.
                        Spacer(Modifier.height(4.dp))
                        // Countdown — turns red in the last 15 s.
                        Text(
                            "%d:%02d left".format(state.secondsLeft / 60, state.secondsLeft % 60),
                            modifier = Modifier.testTag("sim_countdown"),
                            color = if (state.secondsLeft <= 15) RoseBadge else TextMuted,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(14.dp))
                        // The agent's name is passed along so the transcript labels her lines the
                        // same way as the heading.
                        SimCallTranscript(state.transcript, state.agentName, accent)
                    }
                    // The ended state shows only this line; the hang-up button below remains as
                    // the way to leave.
                    SimCallPhase.ENDED -> Text("Call ended", color = TextSecondary, fontSize = 14.sp)
                    // A null error falls back to the generic text, and centred text with side
                    // padding keeps a long error message readable.
                    SimCallPhase.FAILED -> Text(
                        state.error ?: "The call couldn't connect",
                        modifier = Modifier.padding(horizontal = 12.dp),
                        color = RoseBadge,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                Spacer(Modifier.weight(1f))

                // Controls — mute (only while connected) + hang-up.
                Row(
                    modifier = Modifier.padding(bottom = 28.dp),
                    horizontalArrangement = Arrangement.spacedBy(28.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Outside CONNECTED only the hang-up button is composed. The row is centred by
                    // the column, so that single button sits in the middle.
                    if (state.phase == SimCallPhase.CONNECTED) {
                        // The button's look follows isMuted: amber with a black icon when muted,
                        // the card colour otherwise. The label says what a tap will do next,
                        // "Unmute" or "Mute".
                        FilledIconButton(
                            onClick = onToggleMute,
                            modifier = Modifier
                                .size(64.dp)
                                .testTag("sim_mute_btn"),
                            colors = IconButtonDefaults.filledIconButtonColors(
                                containerColor = if (state.isMuted) AmberCore else ObsidianCard,
                                contentColor = if (state.isMuted) Color.Black else TextPrimary,
                            ),
                        ) {
                            Icon(
                                if (state.isMuted) Icons.Default.MicOff else Icons.Default.Mic,
                                contentDescription = if (state.isMuted) "Unmute" else "Mute",
                                modifier = Modifier.size(28.dp),
                            )
                        }
                    }
                    // This button is present in every phase, so the user can always leave the
                    // screen through onEnd.
                    FilledIconButton(
                        onClick = onEnd,
                        modifier = Modifier
                            .size(64.dp)
                            .testTag("sim_end_btn"),
                        colors = IconButtonDefaults.filledIconButtonColors(
                            containerColor = RoseBadge,
                            contentColor = Color.White,
                        ),
                    ) {
                        // The icon is the same in all phases, but screen readers hear "End call"
                        // while the call is starting or live and "Close" once it has ended or
                        // failed.
                        Icon(
                            Icons.Default.CallEnd,
                            contentDescription = if (state.phase == SimCallPhase.CONNECTED ||
                                state.phase == SimCallPhase.CONNECTING
                            ) "End call" else "Close",
                            modifier = Modifier.size(28.dp),
                        )
                    }
                }

                // This reminder appears under the controls only while the call is live, matching
                // when the mute button exists.
                if (state.phase == SimCallPhase.CONNECTED && state.isMuted) {
                    Text(
                        "You're muted — she can't hear you",
                        modifier = Modifier.padding(bottom = 12.dp),
                        color = AmberLight,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/** Scrolling transcript: each line labelled with the agent's name (accent) or "You", in the
 *  order spoken; shows a hint while empty. */
@Composable
private fun SimCallTranscript(lines: List<SimCallLine>, agentName: String, accent: Color) {
    // Remembered across recompositions so the scroll position survives transcript updates.
    val listState = rememberLazyListState()
    // Keep the newest line in view as the conversation grows.
    LaunchedEffect(lines.size) {
        // The effect is keyed on the line count, so it restarts only when a line is added or
        // removed. A line whose text changes in place does not cause a scroll. With 3 lines it
        // scrolls to index 2, and the empty check avoids asking for index -1. A new line arriving
        // mid-animation cancels the old scroll and starts a new one.
        if (lines.isNotEmpty()) listState.animateScrollToItem(lines.size - 1)
    }
    // The box grows with its content from 96 dp up to 240 dp. After that the LazyColumn inside
    // scrolls instead of pushing the controls off screen.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 96.dp, max = 240.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.03f))
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
            .padding(12.dp)
            .testTag("sim_transcript"),
        contentAlignment = Alignment.TopStart,
    ) {
        // The list state is still held while the hint shows, so when the first line arrives the
        // LazyColumn composes with that state and the effect scrolls to index 0.
        if (lines.isEmpty()) {
            Text(
                "Say something — what you both say appears here as you speak.",
                modifier = Modifier.align(Alignment.Center),
                color = TextMuted,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        } else {
            // The spacing separates speaker turns.
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying items by id keeps each line's identity stable as the list grows. Ids must
                // be unique within the list, because Compose rejects duplicate keys in a lazy
                // list.
                items(lines, key = { it.id }) { line ->
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The speaker label is taken only from isAgent: any line not from the
                        // agent is shown as "You".
                        Text(
                            if (line.isAgent) agentName else "You",
                            color = if (line.isAgent) accent else TextMuted,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // Lines that are not yet final use the secondary colour. When a line
                        // becomes final it switches to the primary colour without moving in the
                        // list, since its key is unchanged.
                        Text(
                            line.text,
                            color = if (line.isFinal) TextPrimary else TextSecondary,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Start,
                        )
                    }
                }
            }
        }
    }
}
