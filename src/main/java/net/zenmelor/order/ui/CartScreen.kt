/*
 * Draws the cart and its order options from CartViewModel flows collected while the lifecycle is
 * at least started. CartScreen lays out the lines, then OrderOptions, then QuoteSummary. Every
 * user action calls a CartViewModel method, and the results come back through the cart and quote
 * flows. Slots come from a third flow keyed by fulfilment, which OrderOptions loads whenever the
 * fulfilment changes. Amount and QuoteWhileResumed are internal so that the checkout screen can
 * use them too.
 */
package net.zenmelor.order.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.zenmelor.core.order.MenuResponse
import net.zenmelor.core.ui.EmptyState
import net.zenmelor.core.ui.UiState
import net.zenmelor.order.CartViewModel
import net.zenmelor.order.QuoteUi
import net.zenmelor.order.data.CartLine
import net.zenmelor.order.data.CartState
import net.zenmelor.order.data.TIME_ASAP

/** The cart's lines, the order options (fulfilment, address, time, tip) and the live quote. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CartScreen(
    menu: MenuResponse,
    cart: CartViewModel,
    snackbar: SnackbarHostState,
    onBack: () -> Unit,
    onCheckout: () -> Unit,
) {
    val state by cart.cart.collectAsStateWithLifecycle()
    val quote by cart.quote.collectAsStateWithLifecycle()
    // Registers the resume effect for the whole screen, keyed on this view model.
    QuoteWhileResumed(cart)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Your cart") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back") } },
            )
        },
        bottomBar = {
            if (state.lines.isNotEmpty()) {
                // The checkout bar appears only when the cart has lines, and its button stays
                // disabled until quote.ok is true.
                Surface(tonalElevation = 3.dp) {
                    Button(
                        onClick = onCheckout,
                        enabled = quote.ok,
                        modifier = Modifier.fillMaxWidth().navigationBarsPadding()
                            .padding(horizontal = 16.dp, vertical = 10.dp).testTag("checkout"),
                    ) { Text("Checkout") }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // An empty cart replaces the whole body with the empty state and a way back to the
            // menu. return@Box skips the lines, options and summary below.
            if (state.lines.isEmpty()) {
                EmptyState("Your cart is empty", "Add something from the menu.", Modifier.testTag("cart_empty")) {
                    Button(onClick = onBack) { Text("Browse menu") }
                }
                return@Box
            }
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Passes each line's index, not its key, to lineError, so the error a row shows
                // depends on the row's position in state.lines.
                state.lines.forEachIndexed { i, line -> LineRow(menu, line, quote.lineError(i), cart) }
                HorizontalDivider()
                OrderOptions(menu, state, quote, cart)
                HorizontalDivider()
                QuoteSummary(menu, quote, cart)
            }
        }
    }
}

/** Quotes are requested only while a screen that shows them is resumed. */
@Composable
internal fun QuoteWhileResumed(cart: CartViewModel) {
    // Keyed on cart: with a different view model, the effect is disposed, which turns the old
    // model's flag off before the new model's flag is turned on.
    LifecycleResumeEffect(cart) {
        cart.setQuoteActive(true)
        // Runs on pause and when the effect leaves composition, so both navigating away and going
        // to the background set the flag back to false.
        onPauseOrDispose { cart.setQuoteActive(false) }
    }
}

@Composable
private fun LineRow(menu: MenuResponse, line: CartLine, error: String?, cart: CartViewModel) {
    // The tag uses itemId, so two lines of the same item with different options share a tag. Edits
    // go through line.key, not itemId.
    Column(Modifier.fillMaxWidth().testTag("line_${line.itemId}")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(line.name, style = MaterialTheme.typography.titleMedium)
                if (line.options.isNotEmpty()) Text(line.optionsSummary, style = MaterialTheme.typography.bodySmall)
                line.note?.let { Text("Note: $it", style = MaterialTheme.typography.bodySmall) }
            }
            // lineTotal is in cents, and money formats it in the menu's currency.
            Text(menu.money(line.lineTotal), fontWeight = FontWeight.SemiBold, modifier = Modifier.testTag("line_total"))
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The buttons keep the quantity within 1..50: minus is disabled at 1 and plus at 50,
            // and each tap changes the quantity by one. A line can only be removed with the delete
            // button, never by pressing minus.
            OutlinedIconButton(onClick = { cart.changeQty(line.key, -1) }, enabled = line.qty > 1, modifier = Modifier.testTag("minus")) { Text("-") }
            Text("${line.qty}", modifier = Modifier.testTag("qty"))
            OutlinedIconButton(onClick = { cart.changeQty(line.key, 1) }, enabled = line.qty < 50, modifier = Modifier.testTag("plus")) { Text("+") }
            IconButton(onClick = { cart.remove(line.key) }, modifier = Modifier.testTag("remove")) {
                Icon(Icons.Outlined.Delete, contentDescription = "Remove")
            }
        }
        // The quote's error for this position shows beneath the controls, in the error colour.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun OrderOptions(menu: MenuResponse, state: CartState, quote: QuoteUi, cart: CartViewModel) {
    // slots maps a fulfilment string to the load state for that fulfilment.
    val slots by cart.slots.collectAsStateWithLifecycle()
    // Slots are fetched for the fulfilment shown, once each (loadSlots keeps what it has).
    LaunchedEffect(state.fulfilment) { cart.loadSlots(state.fulfilment) }

    Text("How", style = MaterialTheme.typography.titleMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip appears only for the fulfilment modes the menu enables; if both are off, neither
        // chip is shown.
        if (menu.fulfilment.pickup) Choice("Pickup", state.fulfilment == "pickup", "pickup") { cart.setFulfilment("pickup") }
        if (menu.fulfilment.delivery) Choice("Delivery", state.fulfilment == "delivery", "delivery") { cart.setFulfilment("delivery") }
    }
    if (state.fulfilment == "delivery") {
        // supportingText prefers the quote's address error. Otherwise it shows "Address checked."
        // only while the trimmed input equals checkedAddress: after checking "abc", typing "abc "
        // still shows it, but any other edit clears it.
        OutlinedTextField(
            value = state.address,
            onValueChange = cart::setAddress,
            label = { Text("Address") },
            isError = quote.addressError != null,
            supportingText = {
                Text(quote.addressError ?: if (state.checkedAddress != null && state.checkedAddress == state.address.trim()) "Address checked." else "")
            },
            modifier = Modifier.fillMaxWidth().testTag("address"),
        )
        // Enabled once the address has any non-blank character. The check itself belongs to the
        // view model.
        OutlinedButton(
            onClick = cart::checkAddress,
            enabled = state.address.isNotBlank(),
            modifier = Modifier.testTag("check_address"),
        ) { Text("Check address") }
        OutlinedTextField(state.addressExtra, cart::setAddressExtra, Modifier.fillMaxWidth().testTag("address_extra"), label = { Text("Apartment, floor (optional)") })
        OutlinedTextField(state.addressNote, cart::setAddressNote, Modifier.fillMaxWidth().testTag("address_note"), label = { Text("Note for the driver (optional)") })
    }

    Text("When", style = MaterialTheme.typography.titleMedium)
    // The ASAP chip is offered only while the menu says the restaurant is open; otherwise only
    // slot chips can set the time.
    if (menu.open) Choice("As soon as possible", state.time == TIME_ASAP, "time_asap") { cart.setTime(TIME_ASAP) }
    // A fulfilment not yet in the map (null) shows a spinner, the same as Loading. Content draws
    // each non-empty day as a label above a wrapping row of slot chips, and a chip is selected
    // when state.time equals the slot's value.
    when (val s = slots[state.fulfilment]) {
        is UiState.Content -> s.value.slots.forEach { (day, list) ->
            if (list.isNotEmpty()) {
                Text(day, style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    list.forEach { slot -> Choice(slot.label, state.time == slot.value, "slot_${slot.value}") { cart.setTime(slot.value) } }
                }
            }
        }
        is UiState.Error -> Row(verticalAlignment = Alignment.CenterVertically) {
            Text(s.message, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
            // force = true asks loadSlots to fetch again, even though it already holds a state for
            // this fulfilment.
            TextButton(onClick = { cart.loadSlots(state.fulfilment, force = true) }) { Text("Retry") }
        }
        // Only the slot list is replaced by this message; the ASAP chip above can still be
        // offered.
        UiState.Empty -> Text("No later times are available.")
        UiState.Loading, null -> CircularProgressIndicator()
    }
    quote.timeError?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("time_error")) }

    if (menu.tips.isNotEmpty()) {
        Text("Tip", style = MaterialTheme.typography.titleMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A null tipPct means no tip. Each offered percentage becomes a chip that is selected
            // when it equals tipPct, so tips of [10, 15] give No tip, 10% and 15%.
            Choice("No tip", state.tipPct == null, "tip_none") { cart.setTip(null) }
            menu.tips.forEach { pct -> Choice("$pct%", state.tipPct == pct, "tip_$pct") { cart.setTip(pct) } }
        }
    }
}

@Composable
private fun QuoteSummary(menu: MenuResponse, quote: QuoteUi, cart: CartViewModel) {
    Column(Modifier.fillMaxWidth().testTag("quote"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Amounts appear only once a quote result exists. A delivery fee or tip of zero is hidden,
        // and the total is bold.
        quote.result?.let { q ->
            Amount("Subtotal", menu.money(q.subtotal))
            if (q.deliveryFee > 0) Amount("Delivery fee", menu.money(q.deliveryFee))
            if (q.tip > 0) Amount("Tip", menu.money(q.tip))
            Amount("Total", menu.money(q.total), bold = true)
        }
        // The spinner and the hint do not depend on result, so an older result can stay on screen
        // while a new quote loads.
        if (quote.loading) CircularProgressIndicator()
        quote.hint?.let { Text(it, modifier = Modifier.testTag("quote_hint")) }
        // A general quote error comes with a Try again button wired to retryQuote.
        quote.generalError?.let {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("quote_error"))
            TextButton(onClick = cart::retryQuote, modifier = Modifier.testTag("quote_retry")) { Text("Try again") }
        }
    }
}

/**
 * Shared with the checkout and tracking screens. The label fills the remaining width, which pushes
 * the value to the right edge.
 */
@Composable
internal fun Amount(label: String, value: String, bold: Boolean = false) {
    val weight = if (bold) FontWeight.Bold else FontWeight.Normal
    Row(Modifier.fillMaxWidth()) {
        Text(label, fontWeight = weight, modifier = Modifier.weight(1f))
        Text(value, fontWeight = weight)
    }
}

/**
 * The tag goes on the chip itself so that tests can find each choice, e.g. tip_15, or slot_
 * followed by the slot value.
 */
@Composable
private fun Choice(label: String, selected: Boolean, tag: String, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) }, modifier = Modifier.testTag(tag))
}
