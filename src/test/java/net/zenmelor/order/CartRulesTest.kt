/*
 * Tests the cart view model directly, without any screens, using a small menu built in code. A
 * pizza has a required single-choice size group, where Large costs 300 more; a soda and a cake
 * have no options. Each test writes state straight into the view model's cart and details flows,
 * or calls add, onMenu, quoteInput or placeOrder, and then checks the resulting state. It also
 * checks the user messages collected from the view model's message flow.
 */
package net.zenmelor.order

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.zenmelor.core.order.Fulfilment
import net.zenmelor.core.order.MenuCategory
import net.zenmelor.core.order.MenuItem
import net.zenmelor.core.order.MenuOption
import net.zenmelor.core.order.MenuResponse
import net.zenmelor.core.order.OptionGroup
import net.zenmelor.core.order.PaymentMethod
import net.zenmelor.core.order.Restaurant
import net.zenmelor.order.data.CartLine
import net.zenmelor.order.data.CartOption
import net.zenmelor.order.data.CartState
import net.zenmelor.order.data.CustomerDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

private val size = OptionGroup(1, "Size", min = 1, max = 1, options = listOf(MenuOption(11, "Small"), MenuOption(12, "Large", 300)))
private val pizza = MenuItem(1, "Pizza", price = 1000, groups = listOf(size))
private val soda = MenuItem(2, "Soda", price = 200)
private val cake = MenuItem(3, "Cake", price = 500)

/**
 * Builds a menu with one category holding every given item, plus switches for open, delivery and
 * the offered tip percentages.
 */
private fun menu(vararg items: MenuItem, open: Boolean = true, delivery: Boolean = true, tips: List<Int> = listOf(10, 15)) =
    MenuResponse(
        Restaurant("Test"), listOf(MenuCategory(1, "All", items = items.toList())), open = open, ordering = true,
        fulfilment = Fulfilment(pickup = true, delivery = delivery), tips = tips, paymentMethods = listOf(PaymentMethod("card", "Card")),
    )

/**
 * Builds a cart line at the item's current price and name, with quantity 1, so a test can later
 * change the menu under it.
 */
private fun line(key: String, item: MenuItem, vararg options: MenuOption) =
    CartLine(key, item.id, item.name, item.price, options.map { CartOption(it.id, 1, it.name, it.price) }, 1)

@RunWith(AndroidJUnit4::class)
class CartRulesTest {
    private val vm = CartViewModel(ApplicationProvider.getApplicationContext())
    // The collector runs on Dispatchers.Unconfined, so it starts collecting at once, while the
    // test class is being built and before any test body runs.
    private val messages = mutableListOf<String>().also { list ->
        CoroutineScope(Dispatchers.Unconfined).launch { vm.messages.collect { list += it } }
    }

    // Each of the first four lines fails in a different way: Gone's item is missing from the menu,
    // the soda is renamed to Cola, the cake is sold out, and the Large option was removed from the
    // size group.
    @Test fun newerMenuDropsChangedLinesAndRepricesTheRest() {
        val small = size.options[0]
        vm._cart.value = CartState(
            lines = listOf(line("gone", MenuItem(9, "Gone", price = 1)), line("renamed", soda), line("sold", cake),
                line("option", pizza, size.options[1]), line("kept", pizza, small)),
        )
        val newSize = size.copy(options = listOf(small.copy(price = 50)))
        vm.onMenu(menu(pizza.copy(price = 1100, groups = listOf(newSize)), soda.copy(name = "Cola"), cake.copy(soldOut = true)))
        val kept = vm.cart.value.lines.single()
        assertEquals("kept", kept.key)
        // The kept line is repriced from the new menu: the pizza's 1100 plus the Small option's
        // new 50 gives 1150.
        assertEquals(1150, kept.unitTotal)
        assertEquals(listOf("4 items changed on the menu and were removed from your cart."), messages)

        vm.onMenu(menu(pizza.copy(soldOut = true)))
        assertEquals(emptyList<CartLine>(), vm.cart.value.lines)
        assertEquals("One item changed on the menu and was removed from your cart.", messages.last())
    }

    @Test fun newerMenuResetsChoicesItNoLongerAllows() {
        // Delivery is no longer offered, the restaurant is closed, and 20 is not among the default
        // tips 10 and 15, so all three choices are reset.
        vm._cart.value = CartState(fulfilment = "delivery", time = "asap", tipPct = 20)
        vm.onMenu(menu(pizza, open = false, delivery = false))
        assertEquals(CartState(fulfilment = "pickup", time = null, tipPct = null), vm.cart.value)
    }

    @Test fun addMergesTheSameChoiceOnly() {
        // Option 99 is not in the pizza's groups and is dropped, and the note's surrounding spaces
        // are trimmed, so the second call matches this one and merges into the same line.
        vm.add(pizza, listOf(12, 99), 30, " extra hot ")
        vm.add(pizza, setOf(12), 30, "extra hot")
        vm.add(pizza, setOf(12), 1, null)
        vm.add(pizza, setOf(11), 1, "extra hot")
        val lines = vm.cart.value.lines
        // 30 + 30 is expected to give 50, so a merged line is capped at 50. A different note
        // (null) or a different option (11) starts a new line.
        assertEquals(listOf(50, 1, 1), lines.map { it.qty })
        assertEquals(listOf(12L), lines[0].options.map { it.id })
        assertEquals("extra hot", lines[0].note)
        assertEquals(List(4) { "Added to cart" }, messages)
    }

    @Test fun quoteInputIsReadyOnlyWithEverythingItNeeds() {
        val m = menu(pizza)
        val cart = CartState(lines = listOf(line("a", pizza, size.options[0])))
        // The result is Inactive when the quote is not active, when there is no menu, or when the
        // cart is empty.
        assertEquals(QuoteInput.Inactive, vm.quoteInput(cart, m, active = false))
        assertEquals(QuoteInput.Inactive, vm.quoteInput(cart, null, active = true))
        assertEquals(QuoteInput.Inactive, vm.quoteInput(CartState(), m, active = true))
        assertEquals(
            QuoteInput.NotReady("Enter your address to see the delivery fee."),
            vm.quoteInput(cart.copy(fulfilment = "delivery", address = "1 Main St"), m, active = true),
        )
        val chooseTime = QuoteInput.NotReady("Choose a time for your order.")
        assertEquals(chooseTime, vm.quoteInput(cart.copy(time = null), m, active = true))
        // A missing time, or the default time while the menu is closed, both ask the user to
        // choose a time.
        assertEquals(chooseTime, vm.quoteInput(cart, menu(pizza, open = false), active = true))

        // For pickup, a checked address is left out of the request. The default time and the
        // missing tip percentage also send null.
        val pickup = (vm.quoteInput(cart.copy(checkedAddress = "1 Main St"), m, active = true) as QuoteInput.Ready).request
        assertNull(pickup.address)
        assertNull(pickup.scheduledFor)
        assertNull(pickup.tipCents)
        val later = cart.copy(fulfilment = "delivery", checkedAddress = "1 Main St", time = "2026-12-16T18:00", tipPct = 15)
        val delivery = (vm.quoteInput(later, m, active = true) as QuoteInput.Ready).request
        assertEquals("1 Main St", delivery.address)
        assertEquals("2026-12-16T18:00", delivery.scheduledFor)
        // 15% of the pizza's 1000, with Small costing nothing extra, is 150.
        assertEquals(150L, delivery.tipCents)
        assertEquals(listOf(11L), delivery.lines.single().optionIds)
    }

    @Test fun placeOrderChecksDetailsBeforeSending() {
        vm.onMenu(menu(pizza))
        vm._details.value = CustomerDetails(name = " ", phone = "123456", email = "not-an-email", payment = null)
        vm.placeOrder()
        // All four fields fail: the name is blank, the phone has six digits, the email is
        // malformed, and no payment method is chosen.
        assertEquals(setOf("name", "phone", "email", "payment_method"), vm.checkout.value.fieldErrors.keys)

        vm._details.value = CustomerDetails(name = "Ada", phone = "1234567", payment = "card")
        vm.placeOrder()
        // With valid details, an empty cart is still refused before anything is sent, and no order
        // is stored.
        assertEquals(CheckoutUi(error = "Your cart is empty."), vm.checkout.value)
        assertTrue(vm.orders.all().isEmpty())
    }

    @Test fun cartAndDetailsAreSavedForTheNextStart() {
        vm.add(soda, emptyList(), 2, null)
        vm.editDetails { it.copy(name = "Ada") }
        // flushPending writes the saves still waiting, so a second view model built on the same
        // context reads them back.
        vm.flushPending()
        val next = CartViewModel(ApplicationProvider.getApplicationContext())
        assertEquals(vm.cart.value, next.cart.value)
        assertEquals("Ada", next.details.value.name)
    }
}
