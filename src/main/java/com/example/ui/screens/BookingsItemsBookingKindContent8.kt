package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.model.AppointmentItem
import com.example.model.bookingKind
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel
import java.time.Instant
import java.time.ZoneId

private class BookingsItemsBookingKindContent8(
    private val items: List<*>,
    private val now: Instant?,
    private val zone: ZoneId,
    private val uiState: AppUiState,
    private val viewModel: AppViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // Every element must be an AppointmentItem, or this cast throws.
    val item = items[index] as AppointmentItem
    // The kind is computed per item from now and zone; a null now throws NullPointerException
    // here.
    BookingCard(item, bookingKind(item, now!!, zone), uiState, viewModel)
  }
}
