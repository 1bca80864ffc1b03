package com.example.ui.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.CyanGlow

@Composable
private fun RowScope.HoursHintText(s: String) {
                                    // isNotBlank means a whitespace-only value still shows the
                                    // set-up prompt, not the edit prompt.
                                    val hint = when {
                                        s.isNotBlank() -> "🗓 Already set — tap to edit"
                                        else -> "🗓 Set each day's hours →"
                                    }
                                    Text(
                                        hint,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }

@Composable
private fun LazyItemScope.SaveButtonItem(
    onSave: (String, String, String, String, String) -> Unit,
    state: MutableState<String>,
    state1: MutableState<String>,
    state2: MutableState<String>,
    state3: MutableState<String>,
    state4: MutableState<String>
) {
    // onSave takes five Strings by position, so swapping two arguments still compiles; keep state
    // through state4 in the order the callback expects. The values are read inside the click
    // lambda, so they reflect the states at tap time.
    Button(
        onClick = {
            onSave(
                readFirstValue(state),
                readSecondValue(state1),
                readThirdValue(state2),
                readFourthValue(state3),
                readFifthValue(state4)
            )
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .testTag("save_business_details_btn"),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = CyanGlow, contentColor = Color.White)
    ) { Text("Save") }
}

/**
 * Each setter assigns MutableState.value, which makes composables reading that state recompose
 * with the new text.
 */
private fun setFirstValue(state: MutableState<String>, s: String) { state.value = s }

private fun setSecondValue(state: MutableState<String>, s: String) { state.value = s }

private fun setThirdValue(state: MutableState<String>, s: String) { state.value = s }

private fun setFourthValue(state: MutableState<String>, s: String) { state.value = s }

private fun setFifthValue(state: MutableState<String>, s: String) { state.value = s }

private fun setSearchValue(state: MutableState<String>, s: String) { state.value = s }
