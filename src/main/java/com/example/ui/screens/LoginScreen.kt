/*
 * Draws a scrollable sign-in form whose typed email, password and show-password toggle are local
 * remembered state, while every loading flag, message and action comes from the caller. Typed text
 * leaves the screen only through callbacks: the submit button hands both fields to onSignIn, and
 * the reset link hands the current email to onForgotPassword. The caller drives the rest by
 * flipping isLoading, isRestoring and isResetSending, which disable controls and swap labels, and
 * by supplying errorMessage, recoveryMessage and recoveryError, each drawn only while non-null. A
 * card for a cached session held through a failure appears above the form only when
 * showOfflineCard is true.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.theme.AskMuseInk
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.CyanGlow
import com.example.ui.theme.LocalAppColors
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.RoseBadge
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/** The sign-in gate. */
@Composable
fun LoginScreen(
    isLoading: Boolean,
    errorMessage: String?,
    onSignIn: (email: String, password: String) -> Unit,
    onPreview: () -> Unit,
    /** True when a cached session is being held across a transient failure.
     *  Shows a muted recovery card with a manual Try-again. */
    showOfflineCard: Boolean = false,
    isRestoring: Boolean = false,
    onRetry: () -> Unit = {},
    // ── Forgot-password flow ───────────────────────────────────────────
    /** Called with the typed email to request a password reset. */
    onForgotPassword: (email: String) -> Unit = {},
    /** True while the reset email is being sent — disables the link. */
    isResetSending: Boolean = false,
    /** Neutral feedback shown after a reset request. */
    recoveryMessage: String? = null,
    /** A genuine send failure, shown in rose — distinct from the neutral copy above. */
    recoveryError: String? = null,
) {
    // These fields use remember rather than rememberSaveable, so they persist across
    // recompositions but reset if the screen leaves composition or the activity is recreated. The
    // caller never sees keystrokes; it reads the values only when a button or link is clicked.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    // The handler is read here because CompositionLocals can only be read inside composable code,
    // and the click lambda that opens the privacy link is not composable.
    val uriHandler = LocalUriHandler.current

    // Because verticalScroll gives its content unbounded height, the fixed spacers below set the
    // vertical layout rather than the arrangement. Padding comes after the scroll, so the 28dp
    // side margins scroll with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ObsidianBackground)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // A fixed top gap is used because a column inside a scroll container has no leftover
        // height to centre content in.
        Spacer(Modifier.height(64.dp))
        // The logo sits on its own dark rounded plate.
        Box(
            modifier = Modifier
                .size(84.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(AskMuseInk),
            contentAlignment = Alignment.Center,
        ) {
            // The 64dp image inside the 84dp plate leaves a 10dp dark margin on each side, centred
            // by the Box's contentAlignment.
            Image(
                painter = painterResource(R.drawable.askmuse_logo),
                contentDescription = "AskMuse",
                modifier = Modifier.size(64.dp),
            )
        }
        Spacer(Modifier.height(20.dp))
        Text(
            "AskMuse",
            color = TextPrimary,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            "Your AI receptionist, in your pocket",
            color = TextSecondary,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
        Spacer(Modifier.height(28.dp))

        // ── Recovery — the cached session is still alive; the user retries
        //    manually. ──
        if (showOfflineCard) {
            // The whole card, including the retry button, is composed only while showOfflineCard
            // is true, so isRestoring has no visible effect otherwise.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("offline_session_card"),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = ObsidianCard),
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = "You're still signed in — we just couldn't reach the server",
                        color = TextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = "Your sign-in is saved on this phone. Reconnect and try again — you won't need your password.",
                        color = TextSecondary,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                    // Enabled depends only on isRestoring, not on isLoading, so a retry can be
                    // started while the form below is disabled, and repeated taps cannot fire
                    // onRetry again during a restore.
                    Button(
                        onClick = onRetry,
                        enabled = !isRestoring,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = CyanGlow,
                            contentColor = Color.White,
                        ),
                        modifier = Modifier.testTag("retry_restore_btn"),
                    ) {
                        // Button content is laid out as a row, so the spinner, the 8dp spacer and
                        // the label sit side by side.
                        if (isRestoring) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = Color.White,
                                strokeWidth = 2.dp,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "Reconnecting…",
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        } else {
                            Text(
                                "Try again",
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
            // This gap sits inside the condition, so when the card is hidden the email field moves
            // up without an extra 20dp.
            Spacer(Modifier.height(20.dp))
        }

        // While isLoading is true the field is disabled, so the email cannot change during a
        // sign-in. Input is stored exactly as typed, with no trimming or validation.
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("login_email"),
            enabled = !isLoading,
            singleLine = true,
            label = { Text("Email") },
            leadingIcon = {
                Icon(Icons.Default.Email, contentDescription = null, tint = TextSecondary)
            },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextPrimary,
                unfocusedTextColor = TextPrimary,
                focusedBorderColor = CyanAccent,
                unfocusedBorderColor = ObsidianCardBorder,
            ),
        )
        Spacer(Modifier.height(12.dp))
        // Shares the isLoading gate and colours with the email field. The trailing eye button only
        // flips the local passwordVisible flag and never calls back to the caller.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("login_password"),
            enabled = !isLoading,
            singleLine = true,
            label = { Text("Password") },
            leadingIcon = {
                Icon(Icons.Default.Lock, contentDescription = null, tint = TextSecondary)
            },
            trailingIcon = {
                IconButton(
                    onClick = { passwordVisible = !passwordVisible },
                    modifier = Modifier.testTag("password_eye_btn"),
                ) {
                    // The icon shows the action a tap will perform. When the password is visible
                    // it shows VisibilityOff, meaning tap to hide, and the content description
                    // text matches that action.
                    Icon(
                        imageVector = if (passwordVisible) {
                            Icons.Default.VisibilityOff
                        } else {
                            Icons.Default.Visibility
                        },
                        contentDescription = if (passwordVisible) "Hide password" else "Show password",
                        tint = TextSecondary,
                    )
                }
            },
            visualTransformation = if (passwordVisible) {
                // Visibility changes only how the text is drawn; the password state always holds
                // the plain string.
                VisualTransformation.None
            } else {
                // Masks each character for display only. The unmasked value is still what onSignIn
                // receives.
                PasswordVisualTransformation()
            },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextPrimary,
                unfocusedTextColor = TextPrimary,
                focusedBorderColor = CyanAccent,
                unfocusedBorderColor = ObsidianCardBorder,
            ),
        )

        // ── Forgot password — sent to the typed email ──
        Text(
            text = if (isResetSending) "Sending the reset link…" else "Forgot password?",
            color = LocalAppColors.current.accent,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .align(Alignment.End)
                .clickable(enabled = !isResetSending && !isLoading) { onForgotPassword(email) }
                .padding(8.dp)
                .testTag("login_forgot"),
        )

        // ── Account-recovery feedback ──────
        recoveryMessage?.let {
            // The forgot-password link above passes the email exactly as typed, even when it is
            // empty. It cannot be clicked while a reset is sending or a sign-in is loading, and
            // its label switches while sending. This neutral feedback appears directly beneath the
            // link.
            Text(
                text = it,
                color = TextSecondary,
                fontSize = 12.5.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.testTag("login_recovery_message"),
            )
        }
        // Drawn in RoseBadge to set it apart from the neutral message. If the caller supplies both
        // strings, both appear, with the message first.
        recoveryError?.let {
            Text(
                text = it,
                color = RoseBadge,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.testTag("login_recovery_error"),
            )
        }

        // ── Error — inline and plain ──
        if (errorMessage != null) {
            // The 10dp gap is added only with the error, so the layout does not shift when
            // errorMessage is null.
            Spacer(Modifier.height(10.dp))
            Text(
                text = errorMessage,
                color = RoseBadge,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.testTag("login_error"),
            )
        }

        Spacer(Modifier.height(18.dp))
        // Sends the current field values at click time. The button uses the same isLoading gate as
        // the fields, so nothing can be edited while a request is in flight. Empty fields are not
        // blocked here, so any checks fall to onSignIn.
        Button(
            onClick = { onSignIn(email, password) },
            enabled = !isLoading,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = CyanGlow,
                contentColor = Color.White,
            ),
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .testTag("login_submit"),
        ) {
            // While loading, the label becomes a 20dp spinner, a 10dp spacer and "Signing in…".
            // The button keeps its fixed 50dp height, so its size does not jump.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(10.dp))
                Text("Signing in…", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            } else {
                Text("Sign in", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }

        Spacer(Modifier.height(18.dp))
        // No account? They join on the web.
        Text(
            text = "New here? Sign up on portal.example",
            color = TextSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(8.dp).testTag("login_signup"),
        )

        Spacer(Modifier.height(26.dp))
        // The divider takes 60% of the width and is centred by the column's horizontal alignment.
        HorizontalDivider(
            modifier = Modifier.fillMaxWidth(0.6f),
            color = ObsidianCardBorder,
        )
        // The preview link below has no enabled flag, so onPreview can be clicked even while
        // isLoading or isResetSending is true.
        Spacer(Modifier.height(18.dp))
        // Secondary "just looking" affordance — quiet, not the main action.
        Text(
            "Just looking? Preview with sample data",
            color = TextMuted,
            fontSize = 12.sp,
            modifier = Modifier
                .clickable { onPreview() }
                .padding(8.dp)
                .testTag("login_preview"),
        )
        // A quiet privacy-policy link below it.
        Text(
            "Privacy Policy",
            color = TextMuted,
            fontSize = 11.sp,
            modifier = Modifier
                .clickable {
                    // Uses the handler captured during composition to open a fixed address. The
                    // form's state plays no part in this link.
                    uriHandler.openUri("https://portal.example/receptionist/privacy")
                }
                .padding(8.dp),
        )
        // Bottom padding keeps the privacy link clear of the screen edge when scrolled to the end.
        Spacer(Modifier.height(24.dp))
    }
}
