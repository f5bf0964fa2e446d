/*
 * Builds the subject-type chip row of the document upload sheet as a LazyListScope builder, so the
 * builder runs where a LazyRow takes its content. The subject type and the two ids are
 * caller-owned MutableStates that only the chips' click handlers write. Whether optional chips
 * appear depends on the lists in DalnelinUiState at the moment the row content is built.
 */
package ru.dalnelin.client.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import ru.dalnelin.client.R

// Строка чипов выбора типа субъекта документа. Чипы «спутник», «участник» и
// «бронирование» показываются только при наличии соответствующих данных;
// выбор типа сбрасывает идентификаторы, которые к нему не относятся.
internal class DocumentUploadSheetLazyRowContent(
  private val state: DalnelinUiState,
  private val subjectType: MutableState<String>,
  private val companionId: MutableState<String>,
  private val participantId: MutableState<String>,
) : (LazyListScope) -> Unit {
  /**
   * The "account_holder" chip is added unconditionally, so the row holds at least one and at most
   * four items.
   */
  override fun invoke(lazyRow: LazyListScope) {
    lazyRow.item {
      // Selection comes from comparing subjectType to a fixed string. If subjectType holds a type
      // whose chip is hidden, for example "companion" once companions is empty, no chip shows as
      // selected.
      val selected = subjectType.value == "account_holder"
      FilterChip(
        selected = selected,
        onClick = {
          subjectType.value = "account_holder"
          companionId.value = ""
          participantId.value = ""
        },
        label = { Text(stringResource(R.string.client_sheet_attachment_to_self)) },
        leadingIcon = { Icon(Icons.Outlined.Person, contentDescription = null) },
      )
    }
    if (state.companions.isNotEmpty()) {
      lazyRow.item {
        val selected = subjectType.value == "companion"
        // Clicking this chip clears only participantId and leaves companionId as it is, so an
        // earlier companion choice survives a later return to this chip.
        FilterChip(
          selected = selected,
          onClick = {
            subjectType.value = "companion"
            participantId.value = ""
          },
          label = { Text(stringResource(R.string.document_upload_type_companion)) },
          leadingIcon = { Icon(Icons.Outlined.Group, contentDescription = null) },
        )
      }
    }
    if (state.summary.participants.isNotEmpty()) {
      lazyRow.item {
        val selected = subjectType.value == "participant"
        // Mirrors the companion chip: participantId is left as it is, and only companionId is
        // cleared.
        FilterChip(
          selected = selected,
          onClick = {
            subjectType.value = "participant"
            companionId.value = ""
          },
          label = { Text(stringResource(R.string.document_upload_type_participant)) },
        )
      }
    }
    // Like "account_holder", choosing a booking clears both ids, since neither a companion nor a
    // participant applies.
    if (state.bookings.isNotEmpty()) {
      lazyRow.item {
        val selected = subjectType.value == "booking"
        FilterChip(
          selected = selected,
          onClick = {
            subjectType.value = "booking"
            companionId.value = ""
            participantId.value = ""
          },
          label = { Text(stringResource(R.string.document_upload_type_booking)) },
        )
      }
    }
  }
}
