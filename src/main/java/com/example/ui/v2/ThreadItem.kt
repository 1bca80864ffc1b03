package com.example.ui.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.TextThread
import com.example.viewmodel.AppViewModel
import java.time.ZoneId

// Row content for one thread in the texts list; tapping it opens the thread.
internal class ThreadItem(
    private val items: List<TextThread>,
    private val c: V2Colors,
    private val viewModel: AppViewModel,
    private val zone: ZoneId,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // An index outside items throws.
        val t = items[i]
            // clickable comes before padding, so the padded area is tappable too; clip and border
            // share one shape so they line up.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(c.card)
                    .border(1.dp, if (t.waiting) c.urgent.copy(0.6f) else c.line, RoundedCornerShape(18.dp))
                    .clickable { viewModel.openThread(t.peer) }.padding(16.dp).testTag("thread_${t.peer}"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Takes the row's remaining width.
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Weight pushes the timestamp to the row's end.
                        Text(
                            prettyNumber(t.peer),
                            Modifier.weight(1f),
                            color = c.ink,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // With no last message an empty timestamp string is passed.
                        Text(
                            textTime(t.last?.createdAt ?: "", zone),
                            color = c.muted,
                            fontSize = 13.sp
                        )
                    }
                    // Outgoing last messages get a "You: " prefix; body is empty when there is
                    // none.
                    Text(
                        (if (t.last?.direction == "out") "You: " else "") + (t.last?.body ?: ""),
                        color = c.ink2,
                        fontSize = 15.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                    // Shown only for waiting threads.
                    if (t.waiting) Text(
                        "Waiting on you",
                        color = c.urgent,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
    }
}
