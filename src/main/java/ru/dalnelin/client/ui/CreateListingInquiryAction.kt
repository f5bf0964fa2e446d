package ru.dalnelin.client.ui

import kotlinx.coroutines.flow.update
import ru.dalnelin.client.data.Listing

internal class CreateListingInquiryAction(
    private val body: String,
    private val model: DalnelinViewModel,
    private val listing: Listing,
    private val captchaToken: String,
) {
    suspend operator fun invoke() {
        // Trimmed length must be 2..2000, e.g. "a" plus spaces fails; DalnelinApi sends the body trimmed.
        if (body.trim().length !in 2..2000) {
            model.fail("Напишите вопрос владельцу.")
            return
        }
        model._state.update { it.copy(busy = true, error = "", notice = "") }
        runCatching {
            // Fall back from listingId to id to slug, whichever is not blank first.
            val listingId = listing.listingId.ifBlank { listing.id }.ifBlank { listing.slug }
            model.repository.createListingInquiry(listingId, body, captchaToken)
        }.onSuccess { inquiry ->
            model._state.update {
                it.copy(
                    busy = false,
                    inquiries = listOf(inquiry) + it.inquiries.filterNot { item -> item.id == inquiry.id },
                    selectedInquiry = inquiry,
                    notice = "Вопрос отправлен владельцу."
                )
            }
        }.onFailure {
            // busy is reset on both paths.
            model._state.update { current -> current.copy(busy = false, error = model.friendly(it)) }
        }
    }
}
