/*
 * Holds one footer link's title and path, with value-based equality.
 */
package ru.dalnelin.client.ui

data class MarketplaceFooterLink(val title: String, val path: String)
