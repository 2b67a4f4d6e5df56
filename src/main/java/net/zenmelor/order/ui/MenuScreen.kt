/*
 * Renders the ordering menu screen from three lifecycle-aware flows: the menu UI state, a
 * refreshing flag and the cart. MenuScreen picks a loading, error, empty or content view from the
 * menu state, and it owns the id of the item whose sheet is open. MenuContent flattens the menu
 * into one row list that feeds a LazyColumn. The category of the first visible row decides which
 * chip is highlighted and scrolled into view, and tapping a chip scrolls the list the other way.
 * MenuHeader, CategoryHeader and ItemRow draw each kind of row, and CartBar appears only when a
 * loaded menu meets a non-empty cart.
 */
package net.zenmelor.order.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch
import net.zenmelor.core.order.MenuCategory
import net.zenmelor.core.order.MenuItem
import net.zenmelor.core.order.MenuResponse
import net.zenmelor.core.ui.ErrorState
import net.zenmelor.core.ui.LoadingState
import net.zenmelor.core.ui.RefreshableBox
import net.zenmelor.core.ui.UiState
import net.zenmelor.order.CartViewModel
import net.zenmelor.order.MenuViewModel
import net.zenmelor.order.data.CartState

// --- Menu --------------------------------------------------------------------------------------

/**
 * Restaurant menu: hero header, Open/Closed status, a sticky category chip row that tracks the
 * scroll position (and tapping a chip jumps to that category), items, a sold-out treatment, and a
 * bottom "View cart" bar. Shows an ordering-paused banner when ordering is paused.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MenuScreen(
    menuVm: MenuViewModel,
    cartVm: CartViewModel,
    snackbar: SnackbarHostState,
    onViewCart: () -> Unit,
    onMyOrders: () -> Unit,
) {
    // Each flow is collected only while the lifecycle is at least started, so the screen stops
    // reading state in the background.
    val state by menuVm.state.collectAsStateWithLifecycle()
    val refreshing by menuVm.refreshing.collectAsStateWithLifecycle()
    val cart by cartVm.cart.collectAsStateWithLifecycle()
    // menu is non-null only in the Content state; the title, cart bar and item sheet all key off
    // it, so they fall back or stay hidden during loading, error or empty.
    val menu = (state as? UiState.Content)?.value

    // Only the id is kept, and rememberSaveable restores it across configuration changes, so an
    // open sheet reappears once the menu is available again.
    var openItemId by rememberSaveable { mutableStateOf<Long?>(null) }
    // Searches every category for the id whenever the menu or the id changes; if a refresh drops
    // the item this yields null and no sheet is shown, though the id stays set until dismissed or
    // another item is tapped.
    val openItem = remember(menu, openItemId) {
        menu?.categories?.flatMap { it.items }?.firstOrNull { it.id == openItemId }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = menu?.restaurant?.name ?: "Copper Lantern",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                actions = {
                    IconButton(onClick = onMyOrders, modifier = Modifier.testTag("my_orders")) {
                        Icon(Icons.Outlined.Receipt, contentDescription = "My orders")
                    }
                },
            )
        },
        bottomBar = {
            if (menu != null && cart.lines.isNotEmpty()) {
                // The bar needs both a loaded menu, whose money formatting it uses, and at least
                // one cart line, so it is hidden whenever the state is not Content even if the
                // cart still has lines.
                CartBar(menu, cart, onViewCart)
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Binding s lets the Error and Content branches read their payloads through smart
            // casts.
            when (val s = state) {
                // Error retries with a plain load(), while the empty and content states pass
                // load(refresh = true) together with the refreshing flag to their refresh
                // containers.
                UiState.Loading -> LoadingState()
                is UiState.Error -> ErrorState(s.message, retry = { menuVm.load() })
                UiState.Empty -> RefreshableBox(refreshing, onRefresh = { menuVm.load(refresh = true) }) {
                    Text("No menu items yet.", modifier = Modifier.align(Alignment.Center))
                }
                is UiState.Content -> MenuContent(
                    menu = s.value,
                    refreshing = refreshing,
                    onRefresh = { menuVm.load(refresh = true) },
                    onItem = { openItemId = it.id },
                )
            }
        }
    }

    // The sheet is drawn after the Scaffold; adding clears the id so the sheet closes, and the add
    // uses the item resolved in this composition.
    if (menu != null && openItem != null) {
        ItemSheet(
            item = openItem,
            menu = menu,
            onDismiss = { openItemId = null },
            onAdd = { options, qty, note ->
                cartVm.add(openItem, options, qty, note)
                openItemId = null
            },
        )
    }
}

/**
 * Scroll sync runs both ways: the first visible row chooses the highlighted chip and scrolls the
 * chip row to it, and tapping a chip animates the list to that category's header. Both directions
 * rely on rows and categoryIndex being rebuilt from the same menu.
 */
@Composable
private fun MenuContent(
    menu: MenuResponse,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    onItem: (MenuItem) -> Unit,
) {
    // Flatten header + categories + items into one list so a single LazyColumn drives the sticky
    // category chips and the scroll-position tracking.
    val rows = remember(menu) {
        // For categories A (items a1, a2) and B (item b1) this yields Header, A, a1, a2, B, b1 at
        // indices 0 to 5; each item row carries its category id so scroll tracking can map it
        // back.
        buildList {
            add(MenuRow.Header)
            menu.categories.forEach { cat ->
                add(MenuRow.Category(cat))
                cat.items.forEach { add(MenuRow.Item(it, cat.id)) }
            }
        }
    }
    // Maps each category id to its header's index in rows, here A to 1 and B to 4; if two
    // categories shared an id, associate would keep the later index.
    val categoryIndex = remember(rows) {
        rows.withIndex()
            .filter { it.value is MenuRow.Category }
            .associate { (it.value as MenuRow.Category).category.id to it.index }
    }

    // listState drives the menu rows and chipState the chip row; they are separate, so each one
    // moves only when the code below scrolls it.
    val listState = rememberLazyListState()
    val chipState = rememberLazyListState()
    // The scope is tied to this composable, so a chip-triggered scroll is cancelled if MenuContent
    // leaves composition.
    val scope = rememberCoroutineScope()

    // The category the reader is currently in (or, above the first header, the first category).
    val currentCategory by remember(rows) {
        // derivedStateOf reads firstVisibleItemIndex on every scroll frame but notifies readers
        // only when the resulting id changes. With the rows above, index 0 (Header) gives A, index
        // 3 (a2) gives A and index 4 gives B; with no categories it is null.
        derivedStateOf {
            when (val row = rows.getOrNull(listState.firstVisibleItemIndex)) {
                is MenuRow.Category -> row.category.id
                is MenuRow.Item -> row.categoryId
                else -> menu.categories.firstOrNull()?.id
            }
        }
    }
    // Keep the active chip in view as the list scrolls.
    LaunchedEffect(currentCategory) {
        // indexOfFirst returns -1 when the id is null or matches no chip, and the guard then skips
        // scrolling. Chip positions match menu.categories because the row below iterates that same
        // list. A new category restarts the effect and cancels any chip animation still running.
        val chipIndex = menu.categories.indexOfFirst { it.id == currentCategory }
        if (chipIndex >= 0) chipState.animateScrollToItem(chipIndex)
    }

    Column(Modifier.fillMaxSize()) {
        LazyRow(
            state = chipState,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(horizontal = 12.dp),
            modifier = Modifier.fillMaxWidth().testTag("category_chips"),
        ) {
            // Keying by category id lets each chip keep its identity when a refresh reorders
            // categories.
            itemsIndexed(menu.categories, key = { _, c -> c.id }) { _, category ->
                val selected = category.id == currentCategory
                // Tapping scrolls the main list, not the chips; the chip row then follows through
                // currentCategory and the effect above. A category with no entry in categoryIndex
                // is ignored.
                FilterChip(
                    selected = selected,
                    onClick = {
                        categoryIndex[category.id]?.let { target ->
                            scope.launch { listState.animateScrollToItem(target) }
                        }
                    },
                    label = { Text(category.name) },
                    modifier = Modifier.testTag("cat_${category.id}"),
                )
            }
        }
        HorizontalDivider()

        // weight(1f) gives the list all the height left below the chips, so the chip row stays
        // fixed while only this area scrolls and refreshes.
        RefreshableBox(refreshing, onRefresh, modifier = Modifier.weight(1f)) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().testTag("menu_list"),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                // Every row becomes exactly one item keyed by row.key, so item index i is rows[i];
                // this keeps categoryIndex and the firstVisibleItemIndex lookup aligned.
                rows.forEach { row ->
                    item(key = row.key) {
                        when (row) {
                            MenuRow.Header -> MenuHeader(menu)
                            is MenuRow.Category -> CategoryHeader(row.category)
                            is MenuRow.Item -> ItemRow(menu, row.item, onClick = { onItem(row.item) })
                        }
                    }
                }
            }
        }
    }
}

/** Hero block: name, tagline, open/closed status, today's hours, address, and ordering banner. */
@Composable
private fun MenuHeader(menu: MenuResponse) {
    // Each optional restaurant field is drawn only when it is non-blank, so a blank value hides it
    // just as null does.
    val r = menu.restaurant
    Column(
        Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (!r.hero.isNullOrBlank()) {
            AsyncImage(
                model = r.hero,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().height(160.dp).clip(MaterialTheme.shapes.medium),
            )
        }
        Text(r.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        if (!r.tagline.isNullOrBlank()) {
            Text(r.tagline!!, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Only the first hours entry flagged as today is used; without one, the status row shows
        // just Open or Closed.
        val today = menu.hours.firstOrNull { it.today }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Outlined.Schedule,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Both the text and the colour follow menu.open: primary when open, the error colour
            // when closed.
            Text(
                if (menu.open) "Open now" else "Closed now",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                color = if (menu.open) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                modifier = Modifier.testTag("open_status"),
            )
            if (today != null) {
                Text("Today ${today.hours}", style = MaterialTheme.typography.bodyMedium)
            }
        }
        // open and ordering are independent. Closed with ordering on shows the later-time note,
        // and ordering off shows the paused banner whatever open says. When both are true, neither
        // message appears.
        if (!menu.open && menu.ordering) {
            Text(
                "You can still order for a later time.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (!r.address.isNullOrBlank()) {
            Text(r.address!!, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (!menu.ordering) {
            OrderingPausedBanner(phone = r.phone, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

@Composable
private fun CategoryHeader(category: MenuCategory) {
    // Extra top padding separates each category from the previous one's last item; the description
    // line appears only when non-blank.
    Column(
        Modifier.fillMaxWidth().padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 4.dp),
    ) {
        Text(category.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        if (!category.description.isNullOrBlank()) {
            Text(
                category.description!!,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** One item row: name, description, price, dietary tags, optional sold-out treatment + thumbnail. */
@Composable
private fun ItemRow(menu: MenuResponse, item: MenuItem, onClick: () -> Unit) {
    // A sold-out item is dimmed to half opacity and gets no click handler, so it cannot open the
    // item sheet; the label under the price states this in text.
    val soldOut = item.soldOut
    // clickable is applied before padding, so the touch target and ripple cover the padded area of
    // the row.
    Row(
        Modifier
            .fillMaxWidth()
            .testTag("item_${item.id}")
            .then(if (soldOut) Modifier.alpha(0.5f) else Modifier.clickable(role = Role.Button, onClick = onClick))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.name, style = MaterialTheme.typography.titleMedium)
            // Long descriptions are cut to three lines with an ellipsis to keep rows compact.
            if (!item.description.isNullOrBlank()) {
                Text(
                    item.description!!,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The price goes through menu.money, the same formatter the cart bar uses for its
                // subtotal.
                Text(
                    menu.money(item.price),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                if (soldOut) {
                    Text(
                        "Sold out",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.testTag("sold_out_${item.id}"),
                    )
                }
            }
            if (item.tags.isNotEmpty()) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // FlowRow wraps tags onto further lines instead of clipping them when they
                    // exceed the column width.
                    item.tags.forEach { tag -> TagChip(tagLabel(tag)) }
                }
            }
        }
        // The thumbnail is a fixed 88 dp square on the right, and the text column takes the
        // remaining width through weight(1f).
        if (!item.photo.isNullOrBlank()) {
            AsyncImage(
                model = item.photo,
                contentDescription = item.name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(88.dp).clip(MaterialTheme.shapes.medium),
            )
        }
    }
}

/** Bottom bar summarising the cart; tapping it opens the cart. */
@Composable
private fun CartBar(menu: MenuResponse, cart: CartState, onViewCart: () -> Unit) {
    // Tonal and shadow elevation lift the bar above the list, and navigationBarsPadding keeps the
    // button clear of the system navigation bar.
    Surface(tonalElevation = 3.dp, shadowElevation = 6.dp) {
        Button(
            onClick = onViewCart,
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 10.dp)
                .testTag("view_cart"),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 14.dp),
        ) {
            // The singular form is used only when count is exactly 1, so 0 or 2 and more read as
            // items; the amount is the cart's subtotal estimate formatted by the menu.
            val count = cart.itemCount
            Text("View cart", fontWeight = FontWeight.SemiBold)
            // The spacer pushes the count and total to the button's end.
            Spacer(Modifier.weight(1f))
            Text("$count ${if (count == 1) "item" else "items"}  ${menu.money(cart.subtotalEstimate)}")
        }
    }
}
