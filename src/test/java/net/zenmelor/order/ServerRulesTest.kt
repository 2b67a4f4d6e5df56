/*
 * Checks the server-facing parts of the view models: how API errors are typed, how placing an
 * order maps server rejections, how tracking polls, menu refresh failures, and pickup slots. Tests
 * call the stub server through Services.api and the view models without any screens. Work is
 * driven with idleUntil and ShadowLooper, which let main-thread delays end while network replies
 * arrive in real time.
 */
package net.zenmelor.order

import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Clock
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.zenmelor.core.net.ApiError
import net.zenmelor.core.net.ApiException
import net.zenmelor.core.order.QuoteLine
import net.zenmelor.core.order.QuoteRequest
import net.zenmelor.core.ui.UiState
import net.zenmelor.order.data.CartState
import net.zenmelor.order.data.CustomerDetails
import net.zenmelor.order.data.Services
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class ServerRulesTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Runs the call, expects it to throw an ApiException, and returns the ApiError it carries.
     */
    private fun apiError(call: suspend () -> Unit): ApiError =
        runBlocking { runCatching { call() }.exceptionOrNull() as ApiException }.error

    /**
     * Passes the token through a SavedStateHandle, where the tracking view model reads its
     * argument.
     */
    private fun track(token: String) = TrackViewModel(app, SavedStateHandle(mapOf("token" to token)))

    /** Starts polling on the main thread, as the tracking screen does. */
    private fun poll(vm: TrackViewModel) = CoroutineScope(Dispatchers.Main).launch { vm.pollWhileVisible() }

    @Test fun apiErrorsArriveAsTheirKinds() {
        // Item 101 is sold out on the stub server. The Validation error keys its message by the
        // position of the line in the request.
        val sold = apiError { Services.api.quote(QuoteRequest("pickup", listOf(QuoteLine(101, 1)))) } as ApiError.Validation
        assertEquals("Garlic Knots is sold out.", sold.fieldError("lines.0"))
        assertEquals(ApiError.NotFound, apiError { Services.api.track("nope") })
        server.stop()
        val down = apiError { Services.api.menu() }
        assertEquals(ApiError.Network, down)
        assertTrue(down.userMessage.startsWith("Can't reach the restaurant"))
    }

    @Test fun placeOrderMapsServerErrorsThenPlacesOnce() {
        val vm = CartViewModel(app)
        val menu = runBlocking { Services.api.menu() }
        val knots = menu.categories[0].items[0]
        // A fake coins payment method and a copy of the knots marked not sold out get past the
        // client's checks, so the server's own rejections are what come back.
        vm.onMenu(menu.copy(paymentMethods = menu.paymentMethods + menu.paymentMethods[0].copy(id = "coins")))
        vm.add(knots.copy(soldOut = false), emptyList(), 1, null)
        vm._details.value = CustomerDetails(name = "Ada", phone = "2075550100", notes = "Ring twice", payment = "coins")
        vm.placeOrder()
        idleUntil { !vm.checkout.value.placing }
        // Both server errors appear together: the payment one as a field error, the sold-out one
        // as the general error.
        assertEquals(CheckoutUi(fieldErrors = mapOf("payment_method" to "Choose how you'd like to pay."), error = "Garlic Knots is sold out."), vm.checkout.value)

        vm._cart.value = CartState(lines = vm.cart.value.lines.map { it.copy(itemId = 102) })
        vm.editDetails { it.copy(payment = "card") }
        vm.placeOrder()
        // The second call comes while the first is still placing. The test expects exactly one
        // stored order.
        vm.placeOrder()
        idleUntil { !vm.checkout.value.placing }
        assertEquals(1, vm.orders.all().size)
        assertEquals(emptyList<Any>(), vm.cart.value.lines)
        // After a successful order the cart is emptied and the notes are cleared, while the other
        // details stay.
        assertEquals("", vm.details.value.notes)
        assertNotNull(Services.justPlaced[vm.orders.all()[0].token])
    }

    @Test fun trackingStopsOnNotFoundAndFinalButNotOnPassingErrors() {
        val missing = track("nope")
        val stopped = poll(missing)
        idleUntil { stopped.isCompleted }
        // NotFound ends polling and leaves the state as that error.
        assertEquals(UiState.Error(ApiError.NotFound), missing.state.value)

        val token = placeLemonade().token
        val live = track(token)
        live.refresh()
        idleUntil { live.state.value is UiState.Content }
        server.stop()
        val polling = poll(live)
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        // A failed poll is reported as staleError, while the earlier content stays and polling
        // goes on.
        idleUntil { live.staleError.value != null }
        assertTrue(live.state.value is UiState.Content)
        assertFalse(polling.isCompleted)

        server.start()
        // An hour later the stub reports the order as picked up, which is final, so polling ends
        // and the stale marker clears.
        server.clock = Clock.offset(server.clock, Duration.ofHours(1))
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        idleUntil { polling.isCompleted }
        assertEquals("Picked up", (live.state.value as UiState.Content).value.status)
        assertNull(live.staleError.value)
    }

    @Test fun menuRefreshFailureKeepsTheMenuAndTellsWhy() {
        val vm = MenuViewModel()
        val messages = mutableListOf<String>()
        CoroutineScope(Dispatchers.Unconfined).launch { vm.messages.collect { messages += it } }
        // The view model loads the menu by itself; no load call is needed for the first content.
        idleUntil { vm.state.value is UiState.Content }
        server.stop()
        vm.load(refresh = true)
        idleUntil { messages.isNotEmpty() }
        assertTrue(vm.state.value is UiState.Content)
        // A failed refresh sends a message, keeps the shown menu, and resets the refreshing flag.
        assertFalse(vm.refreshing.value)
    }

    @Test fun slotsDropAChosenTimeNoLongerOffered() {
        val vm = CartViewModel(app)
        vm.setTime("2026-12-16T12:00")
        vm.loadSlots("pickup")
        idleUntil { vm.slots.value["pickup"] is UiState.Content }
        // The server's pickup slots do not include the chosen 12:00, so loading the slots clears
        // the cart's time.
        assertNull(vm.cart.value.time)
    }
}
