package net.zenmelor.order

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.zenmelor.core.net.ApiError
import net.zenmelor.core.net.ApiException
import net.zenmelor.core.order.MenuResponse
import net.zenmelor.core.order.MenuItem
import net.zenmelor.core.order.OrderRequest
import net.zenmelor.core.order.QuoteRequest
import net.zenmelor.core.order.SlotsResponse
import net.zenmelor.core.ui.UiState
import net.zenmelor.order.data.CartLine
import net.zenmelor.order.data.CartOption
import net.zenmelor.order.data.CartState
import net.zenmelor.order.data.CartStore
import net.zenmelor.order.data.CustomerDetails
import net.zenmelor.order.data.OrdersStore
import net.zenmelor.order.data.Services
import net.zenmelor.order.data.StoredOrder

/**
 * State for the menu, cart and checkout screens.
 *
 * Quote calls are debounced and cancelled as the cart changes,
 * so a stale quote can never overwrite a newer one.
 */
class CartViewModel(app: Application) : AndroidViewModel(app) {
    private val store = CartStore(app)
    internal val orders = OrdersStore(app)

    /**
     * Stored state is read synchronously on construction, so the first collected value is the
     * saved cart.
     */
    internal val _cart = MutableStateFlow(store.loadCart())
    val cart: StateFlow<CartState> = _cart
    internal val _details = MutableStateFlow(store.loadDetails())
    val details: StateFlow<CustomerDetails> = _details

    private val menu = MutableStateFlow<MenuResponse?>(null)

    internal val _quote = MutableStateFlow(QuoteUi())
    val quote: StateFlow<QuoteUi> = _quote

    internal val _slots = MutableStateFlow<Map<String, UiState<SlotsResponse>>>(emptyMap())
    val slots: StateFlow<Map<String, UiState<SlotsResponse>>> = _slots

    internal val _checkout = MutableStateFlow(CheckoutUi())
    val checkout: StateFlow<CheckoutUi> = _checkout

    /**
     * Messages are sent with tryEmit. Without a collector they are discarded, and beyond four
     * buffered ones they are dropped.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages: SharedFlow<String> = _messages

    /** Emits the new order's token once it is placed. */
    internal val _placed = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val placed: SharedFlow<String> = _placed

    /** Quotes are only requested while this is true. */
    private val quoteActive = MutableStateFlow(false)
    private val quoteNonce = MutableStateFlow(0)

    init {
        // Debounce quote requests so a flurry of +/- taps sends one request,
        // and `collectLatest` cancels any request the cart has since outgrown.
        viewModelScope.launch {
            // The nonce is paired with the input so that retryQuote passes distinctUntilChanged
            // even when the cart, menu and active flag are unchanged.
            combine(_cart, menu, quoteActive, quoteNonce) { c, m, active, n ->
                quoteInput(c, m, active) to n
            }
                .distinctUntilChanged()
                .debounce(350)
                .collectLatest { (input, _) -> runQuote(input) }
        }
    }

    // ── Menu / catalogue ────────────────────────────────────────────────────

    fun onMenu(m: MenuResponse) {
        menu.value = m
        val byId = m.categories.flatMap { it.items }.associateBy { it.id }

        var dropped = 0
        _cart.update { c ->
            val lines = c.lines.mapNotNull { line ->
                val item = byId[line.itemId]
                // Drop lines whose item disappeared, changed name, sold out, or can't be re-priced.
                val synced = if (item == null || item.name != line.name || item.soldOut) null else syncLine(line, item)
                if (synced == null) dropped++
                synced
            }
            var next = c.copy(lines = lines)
            // Reset choices that the latest menu no longer allows.
            if (next.fulfilment == "delivery" && !m.fulfilment.delivery && m.fulfilment.pickup) {
                next = next.copy(fulfilment = "pickup")
            }
            if (next.fulfilment == "pickup" && !m.fulfilment.pickup && m.fulfilment.delivery) {
                next = next.copy(fulfilment = "delivery")
            }
            // "asap" is allowed only while the menu is open. The customer must then pick a
            // scheduled time.
            if (!m.open && next.time == "asap") next = next.copy(time = null)
            // A tip percentage the menu no longer lists is cleared rather than quoted.
            if (next.tipPct != null && next.tipPct !in m.tips) next = next.copy(tipPct = null)
            next
        }
        persistCart()
        if (dropped > 0) {
            _messages.tryEmit(
                if (dropped == 1) "One item changed on the menu and was removed from your cart."
                else "$dropped items changed on the menu and were removed from your cart.",
            )
        }
    }

    /** Re-prices a line from the current menu. Null means the line can't be kept. */
    private fun syncLine(line: CartLine, item: MenuItem): CartLine? {
        val currentOptions = item.groups
            .flatMap { g -> g.options.map { it.id to CartOption(it.id, g.id, it.name, it.price) } }
            .toMap()
        // The return inside this lambda exits syncLine, so a single missing option drops the whole
        // line.
        val options = line.options.map { chosen ->
            // A removed option invalidates the line — the customer must re-choose.
            currentOptions[chosen.id] ?: return null
        }
        // Price and options come from the menu. The name is kept because onMenu has already
        // required it to match.
        return line.copy(unitPrice = item.price, options = options)
    }

    // ── Cart editing ────────────────────────────────────────────────────────

    fun add(item: MenuItem, optionIds: Collection<Long>, qty: Int, note: String?) {
        // Ids that belong to none of this item's groups are ignored. Options follow the menu's
        // group order, not the order of optionIds.
        val options = item.groups.flatMap { g ->
            g.options.filter { it.id in optionIds }.map { CartOption(it.id, g.id, it.name, it.price) }
        }
        val line = CartLine(
            key = UUID.randomUUID().toString(),
            itemId = item.id,
            name = item.name,
            unitPrice = item.price,
            options = options,
            qty = qty.coerceIn(1, Limits.QTY_MAX),
            note = note?.trim()?.takeIf { it.isNotEmpty() },
        )
        _cart.update { c ->
            val i = c.lines.indexOfFirst { it.sameChoiceAs(line) }
            if (i >= 0) {
                val merged = c.lines.toMutableList()
                merged[i] = merged[i].copy(qty = (merged[i].qty + line.qty).coerceAtMost(Limits.QTY_MAX))
                c.copy(lines = merged)
            } else {
                c.copy(lines = c.lines + line)
            }
        }
        persistCart()
        _messages.tryEmit("Added to cart")
    }

    /**
     * Quantity never drops below 1. For example, 1 with a delta of -1 stays 1, and deleting a line
     * goes through remove.
     */
    fun changeQty(key: String, delta: Int) = editCart { c ->
        c.copy(lines = c.lines.map { line ->
            if (line.key != key) line
            else line.copy(qty = (line.qty + delta).coerceIn(1, Limits.QTY_MAX))
        })
    }

    fun remove(key: String) = editCart { c -> c.copy(lines = c.lines.filterNot { it.key == key }) }

    fun setFulfilment(f: String) = editCart { it.copy(fulfilment = f) }
    /**
     * Input is truncated to the limit rather than rejected.
     */
    fun setAddress(v: String) = editCart { it.copy(address = v.take(Limits.ADDRESS_MAX)) }
    fun setAddressExtra(v: String) = editCart { it.copy(addressExtra = v.take(Limits.ADDRESS2_MAX)) }
    fun setAddressNote(v: String) = editCart { it.copy(addressNote = v.take(Limits.ADDRESS_MAX)) }

    /** Commits the typed address as the checked one. */
    fun checkAddress() = editCart { it.copy(checkedAddress = it.address.trim().ifEmpty { null }) }

    fun setTime(t: String?) = editCart { it.copy(time = t) }
    fun setTip(pct: Int?) = editCart { it.copy(tipPct = pct) }

    private fun editCart(block: (CartState) -> CartState) {
        _cart.update(block)
        persistCart()
    }

    private var persistJob: Job? = null
    private val cartDirty = java.util.concurrent.atomic.AtomicBoolean(false)
    private val detailsDirty = java.util.concurrent.atomic.AtomicBoolean(false)

    /** Writes shortly after the last edit (reads the flow at write time, so rapid edits coalesce). */
    internal fun persistCart() {
        cartDirty.set(true)
        schedulePersist()
    }

    internal fun persistDetails() {
        detailsDirty.set(true)
        schedulePersist()
    }

    // Debounced so typing doesn't write to storage on every keystroke.
    private fun schedulePersist() {
        persistJob?.cancel()
        // Each call restarts the 300 ms window. The write reads the current flow values, so many
        // edits result in one save.
        persistJob = viewModelScope.launch {
            delay(300)
            withContext(Dispatchers.IO) { writePending() }
        }
    }

    internal fun writePending() {
        // Runs on the caller's thread (flushPending) and on an IO coroutine (the debounced write),
        // so it is synchronized.
        synchronized(this) {
            // getAndSet clears the flag before saving. An edit during the save sets it again and
            // schedules another write, so no change is skipped.
            if (cartDirty.getAndSet(false)) store.saveCart(_cart.value)
            if (detailsDirty.getAndSet(false)) store.saveDetails(_details.value)
        }
    }

    /** Writes pending changes immediately. */
    fun flushPending() {
        persistJob?.cancel()
        persistJob = null
        writePending()
    }

    /**
     * viewModelScope is cancelled once the model is cleared, so a pending debounced write would
     * never run.
     */
    override fun onCleared() {
        // The last edit inside the debounce window would otherwise be lost.
        flushPending()
    }

    // ── Checkout details ────────────────────────────────────────────────────

    fun editDetails(block: (CustomerDetails) -> CustomerDetails) {
        _details.update(block)
        persistDetails()
        // Any edit clears earlier validation errors.
        _checkout.update { it.copy(fieldErrors = emptyMap(), error = null) }
    }

    /** Fetches slots for a fulfilment once unless forced; each fulfilment is fetched independently. */
    fun loadSlots(fulfilment: String, force: Boolean = false) {
        val existing = _slots.value[fulfilment]
        // Loading also returns early so that repeated calls don't start parallel requests. Error
        // and Empty states are fetched again.
        if (!force && (existing is UiState.Content || existing is UiState.Loading)) return
        _slots.update { it + (fulfilment to UiState.Loading) }
        viewModelScope.launch {
            val state = try {
                val r = Services.api.slots(fulfilment)
                // all() is true for an empty map, so a response with no days at all also becomes
                // Empty.
                if (r.slots.values.all { it.isEmpty() }) UiState.Empty else UiState.Content(r)
            } catch (e: ApiException) {
                UiState.Error(e.error)
            }
            _slots.update { it + (fulfilment to state) }

            // A chosen time that no longer exists must be cleared, not left to fail at placement.
            val c = _cart.value
            // This check runs only while the cart is still on the fulfilment just fetched, and
            // only when it has a concrete time; no slots at all (Empty) clears it too.
            if (c.fulfilment == fulfilment && c.time != null && c.time != "asap" && state !is UiState.Error) {
                val available = state is UiState.Content && state.value.slots.values.any { day -> day.any { it.value == c.time } }
                if (!available) setTime(null)
            }
        }
    }

    // ── Quote ───────────────────────────────────────────────────────────────

    /** Turns quote tracking on or off. */
    fun setQuoteActive(active: Boolean) {
        quoteActive.value = active
    }

    /** Ask for another quote even though the cart hasn't changed. */
    fun retryQuote() = quoteNonce.update { it + 1 }

    internal fun quoteInput(c: CartState, m: MenuResponse?, active: Boolean): QuoteInput {
        if (!active || m == null) return QuoteInput.Inactive
        if (c.lines.isEmpty()) return QuoteInput.Inactive
        // Delivery needs a checked address.
        if (c.fulfilment == "delivery" && c.checkedAddress.isNullOrBlank())
            return QuoteInput.NotReady("Enter your address to see the delivery fee.")
        // A null time, or "asap" while closed, blocks both quoting and placing.
        if (c.time == null || (c.time == "asap" && !m.open))
            return QuoteInput.NotReady("Choose a time for your order.")
        return QuoteInput.Ready(
            QuoteRequest(
                fulfilment = c.fulfilment,
                lines = c.lines.map { it.toQuoteLine() },
                scheduledFor = c.time.takeIf { it != "asap" },
                address = c.checkedAddress.takeIf { c.fulfilment == "delivery" },
                tipCents = c.tipCents.takeIf { it > 0 },
            ),
        )
    }

    internal suspend fun runQuote(input: QuoteInput) {
        when (input) {
            is QuoteInput.Inactive -> _quote.update { it.copy(loading = false) }
            is QuoteInput.NotReady -> _quote.value = QuoteUi(hint = input.hint)
            is QuoteInput.Ready -> {
                // Keep any previous quote on screen while the new one loads.
                _quote.update { it.copy(loading = true, hint = null) }
                // A newer input cancels this call through collectLatest, so only the latest
                // request can write its result here.
                _quote.value = try {
                    QuoteUi(result = Services.api.quote(input.request))
                } catch (e: ApiException) {
                    QuoteUi(error = e.error)
                }
            }
        }
    }

    // ── Placing ─────────────────────────────────────────────────────────────

    fun placeOrder() {
        val m = menu.value ?: return
        // placing is set synchronously below, before the request is launched, so a second tap on
        // the same thread returns here.
        if (_checkout.value.placing) return // double-tap guard

        val c = _cart.value
        val d = _details.value

        // Validate the customer's details.
        val errors = mutableMapOf<String, String>()
        val name = d.name.trim()
        val phone = d.phone.trim()
        if (name.isEmpty()) errors["name"] = "Enter your name."
        else if (name.length > Limits.NAME_MAX) errors["name"] = "Use ${Limits.NAME_MAX} characters or fewer."
        // until excludes PHONE_MAX, so 7 to 40 characters pass.
        if (phone.length !in Limits.PHONE_MIN until Limits.PHONE_MAX)
            errors["phone"] = "Enter a phone number we can call (${Limits.PHONE_MIN} to ${Limits.PHONE_MAX - 1} characters)."
        if (d.email.trim().isNotEmpty() && !android.util.Patterns.EMAIL_ADDRESS.matcher(d.email.trim()).matches())
            errors["email"] = "Enter a valid email or leave it blank."
        if (d.notes.length > Limits.NOTES_MAX) errors["notes"] = "Use ${Limits.NOTES_MAX} characters or fewer."
        // A null payment never equals an offered id, so it fails here.
        if (m.paymentMethods.none { it.id == d.payment }) errors["payment_method"] = "Choose how you'll pay."

        if (errors.isNotEmpty()) {
            _checkout.value = CheckoutUi(fieldErrors = errors)
            return
        }

        val readiness = quoteInput(c, m, active = true)
        if (readiness !is QuoteInput.Ready) {
            // With active forced true and the menu present, Inactive can only mean an empty cart.
            _checkout.value = CheckoutUi(error = (readiness as? QuoteInput.NotReady)?.hint ?: "Your cart is empty.")
            return
        }
        val q = readiness.request

        val body = OrderRequest(
            fulfilment = q.fulfilment,
            lines = q.lines,
            name = d.name.trim(),
            phone = d.phone.trim(),
            paymentMethod = d.payment!!,
            email = d.email.trim().ifEmpty { null },
            customerNotes = d.notes.trim().ifEmpty { null },
            time = q.scheduledFor,
            address = q.address,
            address2 = c.addressExtra.trim().ifEmpty { null }.takeIf { q.fulfilment == "delivery" },
            deliveryNotes = c.addressNote.trim().ifEmpty { null }.takeIf { q.fulfilment == "delivery" },
            tipCents = q.tipCents,
        )

        _checkout.value = CheckoutUi(placing = true)
        viewModelScope.launch {
            try {
                val placed = Services.api.placeOrder(body)
                orders.add(
                    StoredOrder(
                        token = placed.token,
                        number = placed.number,
                        placedAt = System.currentTimeMillis(),
                        fulfilment = placed.order.fulfilment,
                        total = placed.total,
                        trackUrl = placed.trackUrl,
                    ),
                )
                // Keep the full placed order under its token.
                Services.justPlaced[placed.token] = placed.order
                // The time resets to "asap" only if the menu is open, matching the rule in onMenu.
                _cart.update { it.copy(lines = emptyList(), time = if (m.open) "asap" else null, tipPct = null) }
                persistCart()
                // The delivery address is not cleared — it seeds the next order.
                _details.update { it.copy(notes = "") }
                persistDetails()
                _quote.value = QuoteUi()
                _checkout.value = CheckoutUi()
                // placed has a buffer of one and tryEmit doesn't suspend. With no collector, the
                // token is not delivered.
                _placed.tryEmit(placed.token)
            } catch (e: ApiException) {
                val error = e.error
                if (error is ApiError.Validation) {
                    // Errors for the detail fields go next to them; the rest are shown together.
                    val fieldKeys = setOf("name", "phone", "email", "notes", "payment_method")
                    // Only the first message for each detail field is shown.
                    val fieldErrors = error.errors
                        .filterKeys { it in fieldKeys }
                        .mapValues { it.value.firstOrNull().orEmpty() }
                    // Messages for other keys, such as line or time errors, are collected for the
                    // general error.
                    val orderErrors = error.errors
                        .filterKeys { it !in fieldKeys }
                        .values.mapNotNull { it.firstOrNull() }
                    _checkout.value = CheckoutUi(
                        fieldErrors = fieldErrors,
                        error = if (orderErrors.isEmpty()) {
                            // With no messages at all, fall back to the general one.
                            if (fieldErrors.isEmpty()) error.userMessage else null
                        } else {
                            // Different keys can carry the same text, so repeats are removed.
                            orderErrors.distinct().joinToString("\n")
                        },
                    )
                    // This forces a fresh quote even though the cart is unchanged. It runs only
                    // while quoting is active.
                    retryQuote() // Re-quote after a validation error.
                } else {
                    _checkout.value = CheckoutUi(error = error.userMessage)
                }
            }
        }
    }

    /** Picks the first payment method when the chosen one isn't offered. */
    fun ensurePayment(m: MenuResponse) {
        if (m.paymentMethods.none { it.id == _details.value.payment }) {
            // With no payment methods offered, the payment becomes null, and placeOrder then
            // reports a payment_method error.
            val first = m.paymentMethods.firstOrNull()?.id
            _details.update { it.copy(payment = first) }
            persistDetails()
        }
    }

    private companion object Limits {
        const val QTY_MAX = 50
        const val NAME_MAX = 80
        const val PHONE_MIN = 7
        const val PHONE_MAX = 41 // exclusive upper bound (7..40 chars)
        const val NOTES_MAX = 500
        const val ADDRESS_MAX = 250
        const val ADDRESS2_MAX = 120
    }
}
