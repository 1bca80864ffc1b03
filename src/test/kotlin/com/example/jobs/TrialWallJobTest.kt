/*
 * Signs in without overriding the paid flag, expects the trial wall, then signs out back to
 * onboarding's create step.
 */
package com.example.jobs

import com.example.AppJobTest
import org.junit.Test

class TrialWallJobTest : AppJobTest() {
    override val signedIn = true

    @Test fun anUnpaidAccountMeetsTheTrialWall() {
        awaitText("Harbour Plumbing is ready")
        awaitTag("trial_wall_signout_btn").tap()
        awaitTag("onb_create")
    }
}
