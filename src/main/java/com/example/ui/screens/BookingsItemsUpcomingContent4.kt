package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.model.AppointmentItem
import com.example.model.BookingKind
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel

private class BookingsItemsUpcomingContent4(
    private val items: List<*>,
    private val uiState: AppUiState,
    private val viewModel: AppViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // Throws ClassCastException unless every element is an AppointmentItem.
    val item = items[index] as AppointmentItem
    // The kind is always UPCOMING here, never computed from the item.
    BookingCard(item, BookingKind.UPCOMING, uiState, viewModel)
  }
}
