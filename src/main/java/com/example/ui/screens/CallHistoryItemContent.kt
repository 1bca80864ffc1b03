package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import com.example.model.CallRecord
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel
import kotlin.jvm.internal.Lambda

// Renders one call history row; the three callbacks are remembered per view model and record.
class CallHistoryItemContent(private val items: List<CallRecord>, private val viewModel: AppViewModel, private val uiState: AppUiState):
    Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
        override fun invoke(
            scope: LazyItemScope,
            index: Int,
            composer: Composer,
            changedFlags: Int
        ) {
            ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
            var changed = changedFlags;
            // Asks the composer about scope only when the caller left these bits unset; 4 marks
            // changed, 2 unchanged.
            if ((changedFlags and 6) == 0) {
                changed = changed or (if (composer.changed(scope)) 4 else 2)
            };
            if ((changedFlags and 48) == 0) {
                changed = changed or (if (composer.changed(index)) 32 else 16)
            }
            // Skips the row only when the flags show scope and index unchanged and the composer is
            // skipping.
            if (((changed and 147) != 146 || !composer.skipping)) {
                if ((ComposerKt.isTraceInProgress())) {
                    ComposerKt.traceEventStart(
                        -632812321,
                        changed,
                        -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                    )
                }
                // The index comes from the lazy list and must be within items.
                val record = this.items.get(index);
                composer.startReplaceGroup(952726053);
                ComposerKt.sourceInformation(
                    composer,
                    "C*310@14379L34,311@14453L40,314@14701L40,308@14299L537:CallsScreen.kt#2thlc2"
                );
                ComposerKt.sourceInformationMarkerStart(composer, -384906841, "CC(remember):CallsScreen.kt#9igjgp");
                // Rebuilds the click callback when the view model or record instance changes;
                // otherwise the stored one is reused.
                var invalid = composer.changedInstance(this.viewModel) or composer.changedInstance(record);
                var remembered = composer.rememberedValue();
                if (invalid || remembered === Composer.Empty) {
                     remembered = onRecordClick(this.viewModel, record)
                     composer.updateRememberedValue(remembered);
                };
                val onRecordClick = remembered as Function0<Unit>;
                ComposerKt.sourceInformationMarkerEnd(composer);
                ComposerKt.sourceInformationMarkerStart(composer, -384904467, "CC(remember):CallsScreen.kt#9igjgp");
                invalid = composer.changedInstance(this.viewModel) or composer.changedInstance(record);
                var remembered1 = composer.rememberedValue();
                if (invalid || remembered1 === Composer.Empty) {
                    remembered1 = onRecordLongClick(this.viewModel, record);
                    composer.updateRememberedValue(remembered1);
                };
                val onRecordLongClick = remembered1 as Function0<Unit>;
                ComposerKt.sourceInformationMarkerEnd(composer);
                // Each state holds a single call id, so only the row whose id matches is flagged.
                val isPlaying = this.uiState.playingRecordingCallId == record.id;
                val isLoading = this.uiState.recordingLoadingCallId == record.id;
                ComposerKt.sourceInformationMarkerStart(composer, -384896531, "CC(remember):CallsScreen.kt#9igjgp");
                invalid = composer.changedInstance(this.viewModel) or composer.changedInstance(record);
                // The three remember blocks read slots in order, so they must keep this sequence.
                remembered = composer.rememberedValue();
                if (invalid || remembered === Composer.Empty) {
                    val created = onRecordDelete(this.viewModel, record);
                    composer.updateRememberedValue(created);
                    remembered = created;
                };
                val onRecordDelete = remembered as Function0<Unit>;
                ComposerKt.sourceInformationMarkerEnd(composer);
                CallHistoryCard(
                    record,
                    onRecordClick,
                    onRecordLongClick,
                    null,
                    isPlaying,
                    isLoading,
                    onRecordDelete,
                    this.uiState.userProfile.recordingsLocked,
                    composer,
                    0,
                    8
                )
                // Pairs with the startReplaceGroup above and must run on every non-skipping path.
                composer.endReplaceGroup();
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
            } else {
                composer.skipToGroupEnd();
            }
        }
}
