/*
 * Renders the guest-facing part of the app with Compose: a scaffold with privacy, support and
 * login actions, a bottom navigation bar, and a body that shows one screen chosen by priority.
 * Every screen reads DalnelinUiState and sends user intents to DalnelinViewModel. Cards, the
 * detail view and the favorites list all decide the heart state by checking whether favoriteKey()
 * is in state.favorites. The open footer page and the support form fields are remembered locally,
 * while the section and support flags are MutableState owned by the caller. Booking and asking the
 * owner both call onLogin, so a guest is sent to sign in.
 */
package ru.dalnelin.client.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.dalnelin.client.BuildConfig
import ru.dalnelin.client.data.Listing
import ru.dalnelin.client.data.favoriteKey
import ru.dalnelin.client.data.PublicPage
import ru.dalnelin.client.media.MediaUrlResolver
import ru.dalnelin.client.ui.theme.aqua
import ru.dalnelin.client.ui.theme.danger
import ru.dalnelin.client.ui.theme.gold
import ru.dalnelin.client.ui.theme.muted

/**
 * getValue throws NoSuchElementException for a missing key, so every PublicSection entry iterated
 * in the bottom bar must have a label here.
 */
private val PUBLIC_LABELS = mapOf(PublicSection.Home to "Главная", PublicSection.Catalog to "Каталог", PublicSection.Favorites to "Избранное")

@Composable
internal fun PublicApp(
    state: DalnelinUiState,
    viewModel: DalnelinViewModel,
    section: MutableState<PublicSection>,
    supportOpen: MutableState<Boolean>,
    onLogin: () -> Unit,
) {
    // The open footer page is kept only in this composable; a bottom-bar tap or the page's back
    // action resets it to null.
    val openPage = remember { mutableStateOf<PublicPage?>(null) }
    val listing = state.selectedListing
    Scaffold(
        topBar = {
            TitleRow("Dalnelin") {
                IconButton(onClick = { viewModel.setPrivacySettingsOpen(true) }) {
                    Icon(Icons.Filled.PrivacyTip, contentDescription = "Приватность")
                }
                IconButton(onClick = { supportOpen.value = true }) {
                    Icon(Icons.Filled.SupportAgent, contentDescription = "Поддержка")
                }
                TextButton(onClick = onLogin) { Text("Войти") }
            }
        },
        bottomBar = {
            NavigationBar {
                // A tab tap clears the page, the support flag and the selected listing as well as
                // changing the section. Without this the priority chain below would keep showing
                // whichever overlay was open, and the tab's own screen would stay hidden.
                PublicSection.entries.forEach { entry ->
                    NavigationBarItem(
                        selected = section.value == entry,
                        onClick = {
                            section.value = entry
                            openPage.value = null
                            supportOpen.value = false
                            viewModel.closeListing()
                        },
                        icon = {},
                        label = { Text(PUBLIC_LABELS.getValue(entry)) },
                    )
                }
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The banner sits above every body screen, including support and the detail view.
            Banner(state, viewModel)
            val page = openPage.value
            // Branches are tried in order: support, footer page, listing, catalog, favorites, then
            // home. For example, with a listing open, tapping the support icon shows support;
            // closing it shows the listing again, because the listing is never cleared here.
            when {
                supportOpen.value -> GuestSupport(state, viewModel) { supportOpen.value = false }
                page != null -> PageContent(page) { openPage.value = null }
                // Both actions go to the login callback, because a guest can't book or message an
                // owner.
                listing != null -> ListingDetail(state, viewModel, listing, onBook = onLogin, onAsk = onLogin)
                section.value == PublicSection.Catalog -> CatalogScreen(state, viewModel)
                section.value == PublicSection.Favorites -> FavoritesScreen(state, viewModel)
                else -> PublicHomeScreen(state, viewModel) { openPage.value = it }
            }
        }
    }
}

@Composable
private fun PublicHomeScreen(state: DalnelinUiState, viewModel: DalnelinViewModel, onPage: (PublicPage) -> Unit) {
    // While public data loads, only the loading text is shown, and the return skips the list
    // entirely.
    if (state.publicLoading) {
        Text("Загрузка…", modifier = Modifier.padding(16.dp), color = muted)
        return
    }
    // Only pages flagged for the footer are kept, ordered by footerOrder; sortedBy is stable, so
    // pages with equal order keep their list order.
    val footer = state.publicPages.filter { it.showInFooter }.sortedBy { it.footerOrder }
    // links is built from footer with map, so index i in links matches footer[i]; the buttons
    // below rely on that match to pass the right page.
    val links = footer.map { MarketplaceFooterLink(it.title, "/pages/${it.slug}") }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Text("Аренда на воде", fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(top = 8.dp)) {
                // Each count entry is keyed by a category code; the label falls back to the raw
                // code when no loaded category has that code.
                state.home.counts.forEach { (code, count) ->
                    val name = state.categories.firstOrNull { it.code == code }?.name ?: code
                    Column {
                        Text("$count", color = gold, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                        Text(name, color = muted, fontSize = 12.sp)
                    }
                }
            }
        }
        if (state.home.popularDirections.isNotEmpty()) {
            item { Text("Популярные направления", fontWeight = FontWeight.Bold) }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(state.home.popularDirections) { direction ->
                        Surface(
                            shape = RoundedCornerShape(14.dp),
                            modifier = Modifier.clickable {
                                // copy replaces only the location with the direction's city and
                                // keeps every other catalog filter field; immediate = true is
                                // passed, unlike the text fields.
                                viewModel.updateCatalogFilter(state.catalogFilter.copy(location = direction.city), immediate = true)
                            },
                        ) {
                            Column(Modifier.padding(12.dp)) {
                                Text(direction.city, fontWeight = FontWeight.Bold)
                                Text("${direction.count} объектов", color = muted, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
        // Each water section adds a header item followed by its previews. The item key joins the
        // section key and slug, so the same slug can appear under two sections without a
        // duplicate-key failure in the LazyColumn.
        state.home.waterSections.forEach { section ->
            item {
                Text(section.label, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                Text("${section.description} · ${section.count}", color = muted, fontSize = 12.sp)
            }
            items(section.items, key = { "${section.key}/${it.slug}" }) { preview ->
                val listing = preview.asListing()
                ListingCard(listing, listing.favoriteKey() in state.favorites, { viewModel.toggleFavorite(listing) }) {
                    viewModel.openListing(listing)
                }
            }
        }
        if (links.isNotEmpty()) {
            item {
                Column(Modifier.padding(top = 12.dp)) {
                    // The index is used to pick the PublicPage from footer, since a link only
                    // holds a title and a path.
                    links.forEachIndexed { index, link ->
                        TextButton(onClick = { onPage(footer[index]) }) { Text(link.title, color = muted) }
                    }
                }
            }
        }
    }
}

@Composable
private fun PageContent(page: PublicPage, onBack: () -> Unit) {
    Column(Modifier.padding(horizontal = 8.dp)) {
        TitleRow(page.title, onBack)
        // When the page content is blank, the summary is shown instead.
        Text(page.content.ifBlank { page.summary }, modifier = Modifier.padding(16.dp))
    }
}

@Composable
internal fun CatalogScreen(state: DalnelinUiState, viewModel: DalnelinViewModel) {
    val filter = state.catalogFilter
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only menu categories are shown, ordered by menuOrder. Choosing one also resets
                // vessel to "", so a vessel chosen under another category doesn't carry over.
                items(state.categories.filter { it.showInMenu }.sortedBy { it.menuOrder }) { category ->
                    FilterChip(
                        selected = filter.category == category.code,
                        onClick = { viewModel.updateCatalogFilter(filter.copy(category = category.code, vessel = ""), immediate = true) },
                        label = { Text(category.menuLabel.ifBlank { category.name }) },
                    )
                }
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The vessel chips act as a toggle. With vessel "boat", tapping the "boat" chip
                // sets vessel to "" and tapping "yacht" sets it to "yacht"; both calls use
                // immediate = true.
                items(state.home.waterSections) { section ->
                    FilterChip(
                        selected = filter.vessel == section.key,
                        onClick = {
                            viewModel.updateCatalogFilter(
                                filter.copy(vessel = if (filter.vessel == section.key) "" else section.key),
                                immediate = true,
                            )
                        },
                        label = { Text(section.label) },
                    )
                }
            }
            // The text fields call updateCatalogFilter without the immediate flag, unlike the chip
            // handlers above.
            OutlinedTextField(
                value = filter.query,
                onValueChange = { viewModel.updateCatalogFilter(filter.copy(query = it)) },
                label = { Text("Поиск") },
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = filter.location,
                onValueChange = { viewModel.updateCatalogFilter(filter.copy(location = it)) },
                label = { Text("Город") },
                modifier = Modifier.fillMaxWidth(),
            )
            Text("Найдено: ${state.catalogTotal}", color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        }
        if (state.catalogLoading) item { Text("Загрузка…", color = muted) }
        // Items are keyed by favoriteKey(), so the loaded listings must have distinct keys; a
        // LazyColumn fails on a repeated key.
        items(state.listings, key = { it.favoriteKey() }) { listing ->
            ListingCard(listing, listing.favoriteKey() in state.favorites, { viewModel.toggleFavorite(listing) }) {
                viewModel.openListing(listing)
            }
        }
        // The load-more button appears only while the state reports more pages. It is disabled
        // during a load-more call, so repeated taps don't start overlapping requests.
        if (state.catalogHasMore) {
            item {
                OutlinedButton(onClick = viewModel::loadMoreCatalog, enabled = !state.catalogLoadingMore, modifier = Modifier.fillMaxWidth()) {
                    Text("Показать ещё")
                }
            }
        }
    }
}

@Composable
private fun FavoritesScreen(state: DalnelinUiState, viewModel: DalnelinViewModel) {
    // The list reloads whenever state.favorites changes, fetching each key one after another
    // through the repository. A failed fetch becomes null and is dropped, so one bad key doesn't
    // blank the whole list. Until loading finishes the value stays the empty initial list.
    val favorites by produceState(emptyList<Listing>(), state.favorites) {
        value = state.favorites.mapNotNull { runCatching { viewModel.repository.publicListing(it) }.getOrNull() }
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The empty message checks the saved favorites, not the loaded list, so a non-empty set
        // that is still loading shows neither the message nor cards.
        if (state.favorites.isEmpty()) item { Text("В избранном пока пусто.", color = muted) }
        items(favorites, key = { it.favoriteKey() }) { listing ->
            ListingCard(listing, true, { viewModel.toggleFavorite(listing) }) { viewModel.openListing(listing) }
        }
    }
}

@Composable
internal fun ListingCard(listing: Listing, favorite: Boolean, onFavorite: () -> Unit, onOpen: () -> Unit) {
    // primary resolves one image against the API base URL; a blank URL means no image row is
    // drawn.
    val media = MediaUrlResolver.primary(listing, BuildConfig.API_BASE_URL)
    Surface(shape = RoundedCornerShape(18.dp), modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Column(Modifier.padding(10.dp)) {
            if (media.url.isNotBlank()) {
                AsyncImage(
                    model = rememberSmartImageModel(media.url, media.version),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().aspectRatio(2.2f).clip(RoundedCornerShape(14.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 6.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(listing.title, fontWeight = FontWeight.Bold)
                    // The card prefers the city and falls back to the location; the detail view
                    // uses the opposite order.
                    Text(listing.city.ifBlank { listing.location }, color = muted, fontSize = 12.sp)
                    Text(listing.priceLabel(), color = gold, fontSize = 13.sp)
                }
                // The favorite button sits inside the clickable surface; the IconButton handles
                // its own tap, so toggling a favorite doesn't open the listing.
                FavoriteButton(favorite, onFavorite)
            }
        }
    }
}

@Composable
private fun FavoriteButton(favorite: Boolean, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(
            if (favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            contentDescription = if (favorite) "Убрать из избранного" else "В избранное",
            tint = aqua,
        )
    }
}

/**
 * The label is "от" plus the formatted daily price, followed by " / unit", where the unit is
 * priceUnitLabel, or priceUnit if that is blank. With label "" and unit "day" the suffix is " /
 * day"; when both are blank, no suffix is added.
 */
private fun Listing.priceLabel() = "от ${pricePerDay.formatMoney()}" + priceUnitLabel.ifBlank { priceUnit }.let { if (it.isBlank()) "" else " / $it" }

@Composable
internal fun ListingDetail(
    state: DalnelinUiState,
    viewModel: DalnelinViewModel,
    listing: Listing,
    onBook: () -> Unit,
    onAsk: () -> Unit,
) {
    // The gallery items are keyed by URL below, so the resolved gallery must not repeat a URL.
    val gallery = MediaUrlResolver.gallery(listing, BuildConfig.API_BASE_URL)
    val favorite = listing.favoriteKey() in state.favorites
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            // The back action closes the listing in the view model, which drops the detail branch
            // in PublicApp.
            TitleRow(listing.title, viewModel::closeListing) {
                FavoriteButton(favorite) { viewModel.toggleFavorite(listing) }
            }
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(horizontal = 16.dp)) {
                items(gallery, key = { it.url }) { media ->
                    AsyncImage(
                        model = rememberSmartImageModel(media.url, media.version),
                        contentDescription = null,
                        modifier = Modifier.width(280.dp).height(180.dp).clip(RoundedCornerShape(14.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
        item {
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The loading line is drawn above the fields already known, so a listing opened
                // from a card stays readable while its details load.
                if (state.detailLoading) Text("Загрузка…", color = muted)
                Text(listing.partnerOrgName, color = muted)
                Text(listing.location.ifBlank { listing.city })
                Text(listing.priceLabel(), color = gold, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                Text(listing.description.ifBlank { listing.summary })
                listing.specs.forEach { spec ->
                    Row {
                        Text(spec.label, color = muted, modifier = Modifier.weight(1f))
                        Text(spec.value)
                    }
                }
                val contacts = listing.contactOptions
                // The phone is shown only when it is enabled and non-blank; the other channels
                // need only a non-blank value.
                if (contacts.phoneEnabled && contacts.phone.isNotBlank()) Text("Телефон: ${contacts.phone}")
                if (contacts.telegram.isNotBlank()) Text("Telegram: ${contacts.telegram}")
                if (contacts.whatsapp.isNotBlank()) Text("WhatsApp: ${contacts.whatsapp}")
                if (contacts.max.isNotBlank()) Text("MAX: ${contacts.max}")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = onBook, modifier = Modifier.weight(1f)) { Text("Забронировать") }
                    OutlinedButton(onClick = onAsk, modifier = Modifier.weight(1f)) { Text("Спросить владельца") }
                }
            }
        }
    }
}

@Composable
private fun GuestSupport(state: DalnelinUiState, viewModel: DalnelinViewModel, onBack: () -> Unit) {
    // The form fields live only while this composable is shown, so closing support and opening it
    // again starts them empty.
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val personalData = remember { mutableStateOf(false) }
    val contact = remember { mutableStateOf(false) }
    // Once the captcha returns a token, the current draft and the form fields are sent together
    // with it.
    val captcha = rememberCaptcha { token ->
        viewModel.sendPublicSupport(state.supportDraft, name.value, email.value, phone.value, personalData.value, contact.value, token)
    }
    Column {
        TitleRow("Поддержка", onBack)
        val ticket = state.supportTicket
        // Once a ticket exists, the chat replaces the form. Its follow-up messages reuse the
        // remembered contact fields and send an empty captcha token.
        if (ticket != null) {
            SupportChat(state, ticket, viewModel) { text ->
                viewModel.sendPublicSupport(text, name.value, email.value, phone.value, personalData.value, contact.value, "")
            }
        } else {
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Field("Имя", name)
                Field("E-mail", email)
                Field("Телефон", phone)
                CheckRow("Согласен на обработку персональных данных", personalData.value) { personalData.value = it }
                CheckRow("Согласен на связь со мной", contact.value) { contact.value = it }
                // The draft row gets the captcha and is enabled only while no support message is
                // being sent.
                DraftRow(state.supportDraft, viewModel::updateSupportDraft, !state.supportSending, captcha)
                if (state.supportError.isNotBlank()) Text(state.supportError, color = danger, fontSize = 12.sp)
            }
        }
    }
}
