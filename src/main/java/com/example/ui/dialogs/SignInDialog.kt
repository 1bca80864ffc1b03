/*
 * Shows a modal account dialog with a header, a status card for the current profile, email and
 * password fields, a submit button and a privacy link. The caller owns every sign-in and
 * call-loading flag and only reads the typed credentials through onSignIn. The dialog holds just
 * the field text and the password visibility toggle. After onSignIn the caller is expected to
 * update submitting, signedIn, signInError and the call flags, and to stop showing the dialog when
 * it should close, since nothing here hides it.
 */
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.model.UserProfile
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.LocalAppColors
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.RoseBadge
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.CyanGlow
import com.example.ui.theme.EmeraldGlow
import com.example.ui.theme.EmeraldGreen
import com.example.ui.theme.InputBackground
import com.example.ui.theme.TextSecondary

/**
 * Stateless toward the session: signedIn, submitting, signInError, loaded, callsError and
 * loadingCalls are never changed here. Both onSignIn and onDismiss only report user intent to the
 * caller.
 */
@Composable
fun SignInDialog(
    userProfile: UserProfile,
    signedIn: Boolean,
    submitting: Boolean,
    signInError: String?,
    loaded: Boolean = false,
    callsError: String? = null,
    loadingCalls: Boolean = false,
    onSignIn: (email: String, password: String) -> Unit,
    onDismiss: () -> Unit
) {
    // Held with remember, so the typed text survives recomposition but resets when the dialog
    // leaves composition or the configuration changes. Nothing here clears it after a sign-in
    // attempt.
    var emailInput by remember { mutableStateOf("") }
    var passwordInput by remember { mutableStateOf("") }
    // Starts false, so the password is masked until the eye button is tapped.
    var passwordVisible by remember { mutableStateOf(false) }

    // Read during composition because CompositionLocal values cannot be read inside the
    // non-composable click lambda that opens the privacy page.
    val uriHandler = LocalUriHandler.current
    val appColors = LocalAppColors.current
    // The success green is chosen by theme, EmeraldGlow on dark and EmeraldGreen on light, and
    // reused by the avatar and the loaded status.
    val emeraldSuccess = if (appColors.isDark) EmeraldGlow else EmeraldGreen

    // With usePlatformDefaultWidth off, the card's fillMaxWidth(0.92f) sizes it against the window
    // instead of the platform's default dialog width. A back press or outside tap calls onDismiss,
    // and the dialog stays up unless the caller removes it.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // Clip and border use the same 20dp shape so the background and outline meet exactly.
        // containerColor repeats the background so the Card's default color does not show through.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .clip(RoundedCornerShape(20.dp))
                .background(ObsidianBackground)
                .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(20.dp))
                .testTag("signin_dialog"),
            colors = CardDefaults.cardColors(containerColor = ObsidianBackground)
        ) {
            // spacedBy puts a fixed 16dp gap between each visible child. When the error text is
            // absent, its gap disappears with it.
            Column(
                modifier = Modifier.fillMaxWidth().padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Header Row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        Text(text = "Account & Sign In", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
                        Text(text = "Same login as signin.example", fontSize = 12.sp, color = TextSecondary)
                    }
                    // The close button calls the same onDismiss as a back press or outside tap, so
                    // both paths behave alike.
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.testTag("close_signin_btn")
                    ) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                }

                // Profile card
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(ObsidianSurface)
                        .border(1.dp, ObsidianCardBorder, RoundedCornerShape(12.dp)),
                    colors = CardDefaults.cardColors(containerColor = ObsidianSurface)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // The 40dp circle uses the same hue as the icon but at 20% alpha. It is
                        // emerald when signed in and cyan otherwise.
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .clip(CircleShape)
                                .background((if (signedIn) emeraldSuccess else CyanGlow).copy(alpha = 0.2f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = if (signedIn) Icons.Default.VerifiedUser else Icons.Default.PersonOutline,
                                contentDescription = "User",
                                tint = if (signedIn) emeraldSuccess else CyanAccent
                            )
                        }
                        // weight(1f) gives the text whatever width is left after the 40dp avatar
                        // and the 12dp spacing.
                        Column(modifier = Modifier.weight(1f)) {
                            // userProfile.email is shown only when signedIn is true. Otherwise
                            // this dialog does not use userProfile at all.
                            Text(
                                text = if (signedIn) userProfile.email else "Not signed in",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                color = TextPrimary
                            )
                            
                            // The first matching branch wins, so loading outranks an error and an
                            // error outranks loaded. Example: signedIn, loadingCalls and
                            // callsError="timeout" all set shows the loading message. With
                            // loadingCalls false, the same inputs show the error text, even if
                            // loaded is also true.
                            val statusText = when {
                                !signedIn -> "Sign in to see your line's real calls"
                                loadingCalls -> "Signed in — loading your line's calls…"
                                callsError != null -> "Signed in, but your calls didn't load — $callsError"
                                loaded -> "Connected — your line's real calls are loaded"
                                else -> "Signed in — your calls haven't loaded yet"
                            }
                            
                            // The color ignores loadingCalls and checks callsError before loaded.
                            // Example: signedIn, loadingCalls and callsError all set gives
                            // RoseBadge beside the loading message. signedIn with loaded and no
                            // error gives the success green.
                            val statusColor = when {
                                signedIn && callsError != null -> RoseBadge
                                signedIn && loaded -> emeraldSuccess
                                else -> TextSecondary
                            }

                            Text(
                                text = statusText,
                                fontSize = 12.sp,
                                color = statusColor
                            )
                        }
                    }
                }

                // Inputs
                OutlinedTextField(
                    value = emailInput,
                    onValueChange = { emailInput = it },
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(InputBackground).testTag("signin_email_input"),
                    enabled = !submitting,
                    label = { Text("Email") },
                    leadingIcon = { Icon(Icons.Default.Email, contentDescription = null) },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextPrimary,
                        unfocusedTextColor = TextPrimary,
                        focusedBorderColor = CyanAccent,
                        unfocusedBorderColor = ObsidianCardBorder
                    )
                )

                // Like the email field, it is disabled while submitting, so the values sent by
                // onSignIn cannot be edited mid-request.
                OutlinedTextField(
                    value = passwordInput,
                    onValueChange = { passwordInput = it },
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(InputBackground).testTag("signin_password_input"),
                    enabled = !submitting,
                    label = { Text("Password") },
                    leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
                    trailingIcon = {
                        IconButton(onClick = { passwordVisible = !passwordVisible }, modifier = Modifier.testTag("signin_dialog_eye_btn")) {
                            // The icon shows the action a tap will take. VisibilityOff appears
                            // while the text is visible, and Visibility while it is masked.
                            Icon(
                                imageVector = if (passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                contentDescription = if (passwordVisible) "Hide password" else "Show password",
                                tint = TextSecondary
                            )
                        }
                    },
                    visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextPrimary,
                        unfocusedTextColor = TextPrimary,
                        focusedBorderColor = CyanAccent,
                        unfocusedBorderColor = ObsidianCardBorder
                    )
                )

                // Shown whenever signInError is non-null, even while submitting. It goes away only
                // when the caller clears it.
                if (signInError != null) {
                    Text(
                        text = signInError,
                        color = RoseBadge,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.testTag("signin_error")
                    )
                }

                // The raw field text is passed without trimming or an emptiness check, so empty
                // fields call onSignIn("", ""). Disabling the button while submitting blocks a
                // second request until the caller resets the flag.
                Button(
                    onClick = { onSignIn(emailInput, passwordInput) },
                    modifier = Modifier.fillMaxWidth().height(48.dp).testTag("submit_signin_btn"),
                    enabled = !submitting,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = CyanGlow, contentColor = Color.White)
                ) {
                    // While submitting, a 20dp spinner, a 10dp spacer and a label replace the
                    // normal text, all fitting the 48dp button height.
                    if (submitting) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                        Spacer(modifier = Modifier.width(10.dp))
                        Text("Signing in…", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    } else {
                        // The label reads "Switch account" once signed in, but the click still
                        // calls the same onSignIn with the current fields.
                        Text(if (signedIn) "Switch account" else "Sign In to Business Portal", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }

                // clickableText applies clickable before padding, so the 12dp padding lies inside
                // the clickable area. This widens the touch target around the small 11sp label.
                Text(
                    text = "Privacy Policy",
                    fontSize = 11.sp,
                    color = TextMuted,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.align(Alignment.CenterHorizontally).clickableText {
                        // The fixed privacy address is opened through the platform URI handler
                        // captured above, outside composition.
                        uriHandler.openUri("https://signin.example/receptionist/privacy")
                    }
                )
            }
        }
    }
}

// Clickable text with a padded touch area.
private fun Modifier.clickableText(onClick: () -> Unit): Modifier =
    clickable(onClick = onClick).padding(12.dp)
