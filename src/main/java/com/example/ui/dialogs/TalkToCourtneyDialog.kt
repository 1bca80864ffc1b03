package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.model.TranscriptMessage
import com.example.ui.theme.AmberCore
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.LocalAppColors
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.RoseBadge
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.SapphireBorderGlow
import com.example.ui.theme.SapphireCardBorder
import com.example.ui.theme.SapphireSurface
import com.example.ui.theme.SapphireTint
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

private val talkSuggestions = listOf("What are your hours?", "Can I book an appointment?", "How much does it cost?", "Where are you located?")

/**
 * Text chat with the receptionist: the conversation so far, suggestion chips and a message box.
 * Every message goes out through [onSendMessage]; the replies come back in [messages].
 */
@Composable
fun TalkToCourtneyDialog(
    messages: List<TranscriptMessage>,
    isSimulatingVoice: Boolean,
    onSendMessage: (String) -> Unit,
    onDismiss: () -> Unit,
    receptionistName: String
) {
    var input by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // Keep the newest message in view as the conversation grows.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1) }
    val send = { text: String -> if (text.isNotBlank()) { onSendMessage(text.trim()); input = "" } }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.88f)
                .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(20.dp))
                .testTag("talk_to_receptionist_dialog"),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = ObsidianBackground)
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Talk to $receptionistName", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text("Type as a caller would — she answers as she does on calls", color = TextSecondary, fontSize = 12.sp)
                    }
                    IconButton(onClick = onDismiss, modifier = Modifier.testTag("close_talk_demo_btn")) {
                        Icon(imageVector = Icons.Default.Close, contentDescription = "Close demo", tint = RoseBadge)
                    }
                }
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f, fill = false).heightIn(min = 120.dp).testTag("talk_messages"),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    if (messages.isEmpty()) {
                        item { Text("Say hello — her answers appear here.", color = TextMuted, fontSize = 12.sp) }
                    }
                    items(messages) { message ->
                        // Messages from the AI sit at the start, all others at the end.
                        val isAi = message.sender.contains("(AI)")
                        // Only AI bubbles use this colour; in dark theme it is the aura at 18% alpha, otherwise
                        // the plain tint.
                        val bubbleColor = if (LocalAppColors.current.isDark) SapphireAura.copy(alpha = 0.18f) else SapphireTint
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = if (isAi) Alignment.Start else Alignment.End
                        ) {
                            // Sender label takes the role colour: the theme accent for AI, amber for everyone
                            // else.
                            Text(
                                text = message.sender,
                                color = if (isAi) LocalAppColors.current.accent else AmberCore,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(2.dp))
                            // Clip and border use the same 10.dp rounded shape, so the outline follows the clipped
                            // corners; padding comes last, so it insets the text inside the border.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(if (isAi) bubbleColor else SapphireSurface)
                                    .border(
                                        1.dp,
                                        if (isAi) SapphireBorderGlow else SapphireCardBorder,
                                        RoundedCornerShape(10.dp)
                                    )
                                    .padding(10.dp)
                            ) {
                                Text(
                                    text = message.message,
                                    color = TextPrimary,
                                    fontSize = 13.sp,
                                    lineHeight = 17.sp
                                )
                            }
                        }
                    }
                }
                if (isSimulatingVoice) {
                    Text("$receptionistName is answering…", color = TextMuted, fontSize = 11.sp, modifier = Modifier.testTag("talk_typing"))
                }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // No key is given, so rows are keyed by position.
                    items(talkSuggestions) { s ->
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(ObsidianSurface)
                                .border(1.dp, ObsidianCardBorder, RoundedCornerShape(8.dp))
                                .clickable { send(s) }
                                .padding(horizontal = 8.dp, vertical = 6.dp)
                        ) {
                            // Long suggestions are cut to one line, but the click still sends the full string.
                            Text(text = s, color = TextSecondary, fontSize = 11.sp, maxLines = 1)
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = input,
                        onValueChange = { input = it },
                        placeholder = { Text("Type a message…", fontSize = 13.sp) },
                        modifier = Modifier.weight(1f).testTag("talk_input"),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = TextPrimary,
                            unfocusedTextColor = TextPrimary,
                            focusedBorderColor = CyanAccent,
                            unfocusedBorderColor = ObsidianCardBorder
                        )
                    )
                    Button(onClick = { send(input) }, enabled = input.isNotBlank(), modifier = Modifier.testTag("talk_send_btn")) {
                        Icon(imageVector = Icons.Default.Send, contentDescription = "Send", modifier = Modifier.size(16.dp))
                    }
                }
            }
        }
    }
}
