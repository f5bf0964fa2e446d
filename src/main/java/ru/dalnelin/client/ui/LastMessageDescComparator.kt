/*
 * Sorts inquiries by lastMessageAt, newest first, by passing b before a to compareValues.
 */
package ru.dalnelin.client.ui

import ru.dalnelin.client.data.ListingInquiry

class LastMessageDescComparator : Comparator<ListingInquiry> {
    override fun compare(a: ListingInquiry, b: ListingInquiry): Int {
        return compareValues(b.lastMessageAt, a.lastMessageAt)
    }
}
