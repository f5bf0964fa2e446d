/*
 * Enumerates three sections: home, catalog and favorites, in that order.
 */
package ru.dalnelin.client.ui

enum class PublicSection { Home, Catalog, Favorites }
