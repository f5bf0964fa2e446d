/*
 * Renders the body of a booking detail card into a caller's Column: an optional cover image, the
 * title and organiser, date, participant and place tiles, the estimated total, and a fixed payment
 * notice. Every value is read from the Booking passed in. DalnelinUiState supplies only the busy
 * flag. DalnelinViewModel is touched only when the cancel button is tapped, so drawing the card
 * changes no state.
 */
package ru.dalnelin.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import ru.dalnelin.client.data.Booking
import ru.dalnelin.client.ui.theme.border
import ru.dalnelin.client.ui.theme.danger
import ru.dalnelin.client.ui.theme.gold
import ru.dalnelin.client.ui.theme.muted

/**
 * Bundles the three inputs so Content can be called without parameters. Content is a member
 * extension, so it is reached with this object as dispatch receiver, for example with(card) {
 * Content() } inside a Column.
 */
internal class BookingDetailCardContent(
    private val booking: Booking,
    private val state: DalnelinUiState,
    private val viewModel: DalnelinViewModel,
) {
    /**
     * The ColumnScope receiver means every element below is emitted straight into the surrounding
     * Column and stacks vertically there, with no wrapper layout of its own.
     */
    @Composable
    fun ColumnScope.Content() {
        // A blank image string emits nothing here, so no empty 2:1 box is left at the top of the
        // card.
        if (booking.image.isNotBlank()) {
            val imageRequest = rememberSmartImageModel(
                raw = booking.image,
            )
            AsyncImage(
                model = imageRequest,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f)
                    .clip(RoundedCornerShape(17.dp)),
                contentScale = ContentScale.Crop,
            )
        }
        // The top padding uses the same blank check as the image block: 0.dp with no image, so the
        // title sits at the top edge, and 14.dp below a picture otherwise.
        Text(
            booking.listingTitle,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = if (booking.image.isBlank()) 0.dp else 14.dp),
        )
        // A blank organiser name falls back to a fixed owner label, so this line is never empty.
        Text(
            booking.partnerOrgName.ifBlank { "Владелец объекта" },
            color = muted,
            modifier = Modifier.padding(top = 4.dp),
        )
        // Both tiles get weight 1f and split the width equally. Top alignment keeps them level
        // when the longer date range wraps.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            InfoTile(Icons.Default.CalendarMonth, "${formatDate(booking.startAt)} — ${formatDate(booking.endAt)}", Modifier.weight(1f))
            InfoTile(Icons.Default.Group, "${booking.participants} чел.", Modifier.weight(1f))
        }
        // Shows the location, or the city when the location is blank.
        InfoTile(Icons.Default.Place, booking.location.ifBlank { booking.city }, Modifier.fillMaxWidth().padding(top = 8.dp))
        HorizontalDivider(Modifier.padding(vertical = 15.dp), color = border)
        Row(
            verticalAlignment = Alignment.Bottom,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Ориентировочная стоимость", color = muted, fontSize = 11.sp)
                Text(booking.totalAmount.formatMoney(), fontSize = 23.sp, fontWeight = FontWeight.Bold, color = gold)
            }
            // The cancel button appears only for these five status strings. Any other value,
            // including an unknown status, shows the price alone.
            if (booking.status in setOf("new", "pending", "pending_owner_confirmation", "changes_requested", "reschedule_requested")) {
                // While state.busy is true, the button stays visible but disabled.
                OutlinedButton(
                    onClick = { viewModel.cancelBooking(booking) },
                    enabled = !state.busy,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = danger),
                ) { Text("Отменить") }
            }
        }
        Text(
            "Dalnelin не принимает оплату по этой заявке. Способ и срок оплаты согласуются с владельцем напрямую.",
            color = muted,
            fontSize = 11.sp,
            modifier = Modifier.padding(top = 9.dp),
        )
    }
}
