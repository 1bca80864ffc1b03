/*
 * Hosts the Compose UI, themed by the view model's appearance setting, and hands any call id
 * carried by an intent to the view model. Push.ensureChannel runs before content is set, and
 * openPushedCall runs both for the launch intent and for each new intent delivered to the running
 * activity.
 */
package com.example

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.example.data.Push
import com.example.ui.AppContent
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.theme.isDark
import com.example.viewmodel.AppViewModel

/** The launcher: hosts the app's content and opens the call a push alert names. */
class MainActivity : ComponentActivity() {
    private val viewModel: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Push.ensureChannel(this)
        openPushedCall(intent)
        setContent {
            val state by viewModel.uiState.collectAsState()
            MyApplicationTheme(darkTheme = state.appearance.isDark()) {
                AppContent(viewModel)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent return this one rather than the
        // launch intent.
        setIntent(intent)
        openPushedCall(intent)
    }

    private fun openPushedCall(intent: Intent?) {
        intent?.getStringExtra("call_id")?.let { viewModel.openCallFromPush(it) }
    }
}
