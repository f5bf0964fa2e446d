/*
 * Pairs each client section with a Russian display label and a filled Material icon for
 * navigation.
 */
package ru.dalnelin.client.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.ListAlt
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each entry's ordinal and the order of entries or values(), so reordering
 * entries changes any menu built by iterating them.
 */
enum class ClientSection(val label: String, val icon: ImageVector) {
    Home("Кабинет", Icons.Filled.Home),
    Catalog("Каталог", Icons.Filled.Search),
    Orders("Заявки", Icons.Filled.ListAlt),
    Messages("Сообщения", Icons.Filled.Chat),
    Documents("Документы", Icons.Filled.Description),
    Profile("Профиль", Icons.Filled.Person),
    More("Ещё", Icons.Filled.MoreHoriz)
}
