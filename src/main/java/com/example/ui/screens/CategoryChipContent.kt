package com.example.ui.screens

import androidx.compose.foundation.BackgroundKt
import androidx.compose.foundation.BorderKt
import androidx.compose.foundation.ClickableKt
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.TestTagKt
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnitKt
import com.example.model.CallCategory
import com.example.ui.theme.ColorKt
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel
import kotlin.jvm.internal.Lambda

// Renders one category filter chip; the selected category is highlighted.
class CategoryChipContent(private val items: List<Pair<CallCategory, String>>, private val uiState: AppUiState, private val viewModel: AppViewModel): Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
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
        }
        if ((changedFlags and 48) == 0) {
             changed = changed or (if (composer.changed(index)) 32 else 16)
        }
        // Skips the chip only when the flags show scope and index unchanged and the composer is
        // skipping.
        if (((changed and 147) != 146 || !composer.skipping)) {
            if ((ComposerKt.isTraceInProgress())) {
               ComposerKt.traceEventStart(
                    -632812321,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                );
            }
            val pair = items[index]
            composer.startReplaceGroup(-582114544);
            ComposerKt.sourceInformation(
                composer,
                "C*249@11464L33,240@10981L1038:CallsScreen.kt#2thlc2"
            );
            val category = pair.first;
            val label = pair.second;
            // This one comparison drives the background, border, text color and font weight of the
            // chip.
            val selected = this.uiState.selectedCategory == category;
            // Clip and border use the same 20 dp rounded shape, so the background stays within the
            // outline.
            val clipped = ClipKt.clip(Modifier, RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp.constructor_impl(20.0f)))
            val backgroundColor: Long;
            // Both branches open and close a group, so the structure matches whichever way
            // selection goes; only the unselected branch reads composable theme colors.
            if (selected) {
                composer.startReplaceGroup(-434413464);
                composer.endReplaceGroup();
                backgroundColor = ColorKt.getCyanGlow();
            } else {
                composer.startReplaceGroup(-434413009);
                ComposerKt.sourceInformation(composer, "243@11161L15");
                backgroundColor = ColorKt.getObsidianSurface(composer, 0);
                composer.endReplaceGroup();
            };
            // The background is drawn on the clipped modifier, so its corners follow the rounded
            // shape.
            val withBackground = BackgroundKt.`background_bw27NRU$default`(clipped, backgroundColor, null, 2, null);
            val borderWidth = Dp.constructor_impl(1.0f);
            val borderColor: Long;
            if (selected) {
                composer.startReplaceGroup(-434408534);
                composer.endReplaceGroup();
                borderColor = ColorKt.getCyanAccent();
            } else {
                composer.startReplaceGroup(-434408014);
                ComposerKt.sourceInformation(composer, "246@11317L18");
                borderColor = ColorKt.getObsidianCardBorder(composer, 0);
                composer.endReplaceGroup();
            };
            val bordered = BorderKt.border_xT4_qwU(withBackground, borderWidth, borderColor, RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp.constructor_impl(20.0f)));
            ComposerKt.sourceInformationMarkerStart(composer, -434403295, "CC(remember):CallsScreen.kt#9igjgp");
            // Keyed on the category ordinal, not the instance, so a new view model or a different
            // category rebuilds the handler.
            val keyChanged = composer.changedInstance(this.viewModel) or composer.changed(category.ordinal);
            val remembered = composer.rememberedValue();
            val clickable = if (keyChanged || remembered === Composer.Empty) {
                val created = onCategoryClick(this.viewModel, category);
                composer.updateRememberedValue(created);
                created
            } else {
                remembered
            };
            val onClick = clickable as Function0<Unit>;
            ComposerKt.sourceInformationMarkerEnd(composer);
            // Clickable comes before padding, so the 14 by 7 dp padding lies inside the touch
            // area.
            val padded = PaddingKt.padding_VpY3zN4(ClickableKt.`clickable_XHw0xAI$default`(bordered, false, null, null, onClick, 7, null), Dp.constructor_impl(14.0f), Dp.constructor_impl(7.0f));
            // The tag comes from the enum name; a category named ABC gives category_chip_abc.
            val tagged = TestTagKt.testTag(padded, "category_chip_" + category.name.lowercase());
            ComposerKt.sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo");
            val measurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopStart, false);
            ComposerKt.sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)78@3182L23,81@3333L411:Layout.kt#80mrfh");
            val currentCompositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0);
            val currentCompositionLocalMap = composer.currentCompositionLocalMap;
            val materialisedModifier = ComposedModifierKt.materializeModifier(composer, tagged);
            val constructor = ComposeUiNode.Constructor;
            ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp");
            if (composer.applier !is Applier<*>) {
                ComposablesKt.invalidApplier();
            };
            composer.startReusableNode();
            // A node is created only on first insertion; later recompositions reuse the existing
            // one.
            if (composer.inserting) {
                composer.createNode(constructor);
            } else {
                composer.useNode();
            };
            val composer1 = Updater.constructor_impl(composer);
            Updater.set_impl(composer1, measurePolicy, ComposeUiNode.SetMeasurePolicy);
            Updater.set_impl(composer1, currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals);
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash;
            // The key hash is written only on insertion or when it differs from the stored value,
            // avoiding redundant node updates.
            if (composer1.inserting || composer1.rememberedValue() != currentCompositeKeyHash) {
                 composer1.updateRememberedValue(currentCompositeKeyHash);
                 composer1.apply(currentCompositeKeyHash, setCompositeKeyHash);
            };
            Updater.set_impl(composer1, materialisedModifier, ComposeUiNode.SetModifier);
            ComposerKt.sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo");
            val boxScope: BoxScope = BoxScopeInstance;
            ComposerKt.sourceInformationMarkerStart(composer, 1773151550, "C253@11698L299:CallsScreen.kt#2thlc2");
            val textColor: Long;
            // Selected chips get white text and bold weight; others use the secondary color and
            // medium weight.
            if (selected) {
                 composer.startReplaceGroup(57201535);
                 composer.endReplaceGroup();
                 textColor = Color.Companion.getWhite_0d7_KjU();
            } else {
                 composer.startReplaceGroup(57201895);
                 ComposerKt.sourceInformation(composer, "255@11815L13");
                 textColor = ColorKt.getTextSecondary(composer, 0);
                 composer.endReplaceGroup();
            };
            val sp = TextUnitKt.getSp(11)
            val fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
            TextKt.Text__4IGK_g(
                label,
                null,
                textColor,
                sp,
                null,
                fontWeight,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                3072,
                0,
                131026
            )
            // Markers and the node close in reverse order of opening; dropping or reordering one
            // breaks the group structure.
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerEnd(composer);
            composer.endNode();
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerEnd(composer);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                 ComposerKt.traceEventEnd();
            };
            return;
        }
               // Reached only when the skip check passes, so the chip keeps its previous output.
               composer.skipToGroupEnd();
               return;
    }
}
