/*
 * Renders a full-screen, centered wall for a business owner whose plan is handled outside the app.
 * It shows a logo, a headline naming the business, a plan line, a notice that plans are managed
 * elsewhere, and two actions. The composable keeps no state of its own: it builds the plan line
 * from the plans list and the plan name it receives, and passes both button clicks straight to the
 * caller's callbacks. Test tags on the plan line, the notice and both buttons give UI tests fixed
 * handles.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.model.PricingPlan
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.theme.AskMuseInk
import com.example.ui.theme.ObsidianBackground


/**
 * Owner-dashboard trial wall. Tells the owner that plans are managed elsewhere and
 * offers to email support or sign out.
 */
@Composable
fun TrialWallScreen(
    businessName: String,
    plans: List<PricingPlan>,
    planName: String,
    onEmailSupport: () -> Unit,
    onSignOut: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Resolve the owner's plan by name; chatbot tiers have ids starting with "chat".
    val plan = plans.firstOrNull { it.name.equals(planName, ignoreCase = true) }
    // takeIf yields null when no plan matched or the matched id lacks the prefix, so the trial
    // branch below also covers unknown plan names.
    val chatbotPlan = plan?.takeIf { it.id.startsWith("chat") }
    // For example, a match with id "chat_basic" and priceLabel "29" gives the chatbot sentence at
    // $29/mo. A match with id "pro" gives the trial sentence plus the after-trial price. No match
    // at all gives the trial sentence alone.
    val trialEnd = if (chatbotPlan != null) {
        "Your website chatbot is $${chatbotPlan.priceLabel}/mo on ${chatbotPlan.name}, " +
            "charged from the first day (no free trial on chatbot plans)."
    } else {
        "Your 7-day free trial has not started yet." +
            (if (plan != null) " After the trial it is \$${plan.priceLabel}/mo on ${plan.name}." else "")
    }
    // The caller's modifier comes first, then full size, background and 24dp padding, so the
    // padding sits inside the dark background rather than outside it.
    Box(
        modifier = modifier.fillMaxSize().background(ObsidianBackground).padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn caps the column at 460dp on wide screens, while fillMaxWidth lets it take the
        // full available width below that cap.
        Column(
            modifier = Modifier.widthIn(max = 460.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 56dp rounded ink tile behind the 44dp logo leaves a 6dp margin of ink on each
            // side.
            Box(
                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(14.dp)).background(AskMuseInk),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(R.drawable.askmuse_logo),
                    contentDescription = "Nimbus",
                    modifier = Modifier.size(44.dp),
                )
            }
            // The spacers set a fixed vertical rhythm of 18, 10, 14, 22 and 6dp between the
            // elements.
            Spacer(Modifier.height(18.dp))
            // A blank or whitespace-only business name falls back to a generic subject, so the
            // headline never begins with " is ready".
            Text(
                text = "${businessName.ifBlank { "Your receptionist" }} is ready",
                color = TextPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            // Shows whichever sentence was chosen above, which is the only text on this screen
            // that depends on the plan inputs.
            Text(
                text = trialEnd,
                // Stable test selector: covers both the trial line and the chatbot line.
                modifier = Modifier.testTag("trial_wall_plan_line"),
                color = TextSecondary,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 21.sp,
            )
            Spacer(Modifier.height(14.dp))
            // This wording is fixed and does not change with the plan or business name.
            Text(
                text = "Plans are managed on nimbus.example. We've emailed you a link.",
                // Stable test selector for the "managed elsewhere" guarantee.
                modifier = Modifier.testTag("trial_wall_managed"),
                color = TextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(22.dp))
            // heightIn with only a minimum keeps the tap target at least 48dp tall while letting
            // it grow if the label needs more room.
            OutlinedButton(
                onClick = onEmailSupport,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("trial_wall_email_btn"),
                shape = RoundedCornerShape(12.dp),
            ) {
                Text(
                    text = "Email us for help",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    color = TextPrimary
                )
            }
            Spacer(Modifier.height(6.dp))
            // Sign out uses a lighter TextButton in the secondary color, so it reads as less
            // prominent than the email action above it.
            TextButton(
                onClick = onSignOut,
                modifier = Modifier.testTag("trial_wall_signout_btn"),
            ) {
                Text(
                    text = "Sign out",
                    fontSize = 14.sp,
                    color = TextSecondary
                )
            }
        }
    }
}
