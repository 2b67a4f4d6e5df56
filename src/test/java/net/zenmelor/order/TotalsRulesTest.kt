/*
 * Checks the cart's derived money values, and how a quote's validation errors are split between
 * per-field messages and one general message.
 */
package net.zenmelor.order

import net.zenmelor.core.net.ApiError
import net.zenmelor.order.data.CartLine
import net.zenmelor.order.data.CartOption
import net.zenmelor.order.data.CartState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TotalsRulesTest {
    @Test fun cartTotalsCountUnitsAndRoundTheTip() {
        val cart = CartState(
            lines = listOf(
                CartLine("a", 1, "Pizza", 500, listOf(CartOption(1, 1, "Large", 150)), 2),
                CartLine("b", 2, "Soda", 1050, emptyList(), 1),
            ),
            tipPct = 15,
        )
        // Expected values are worked by hand: the first line is (500 + 150) × 2 = 1300, the item
        // count sums the quantities 2 + 1 = 3, and the subtotal is 1300 + 1050 = 2350.
        assertEquals(1300, cart.lines[0].lineTotal)
        assertEquals(3, cart.itemCount)
        assertEquals(2350, cart.subtotalEstimate)
        // 15% of 2350 is 352.5, so 353 shows that the half cent rounds up; with no percentage the
        // tip is 0.
        assertEquals(353, cart.tipCents)
        assertEquals(0, cart.copy(tipPct = null).tipCents)
    }

    @Test fun generalErrorLeavesPinnedErrorsToTheirFields() {
        val pinned = ApiError.Validation(mapOf("lines.1" to listOf("Sold out."), "address" to listOf("Too far."), "scheduled_for" to listOf("Gone.")))
        val ui = QuoteUi(error = pinned)
        assertNull(ui.generalError)
        assertEquals("Sold out.", ui.lineError(1))
        assertNull(ui.lineError(0))
        assertEquals("Too far.", ui.addressError)
        assertEquals("Gone.", ui.timeError)
        // Keys with no field of their own, here tip and fulfilment, become the general error.
        val loose = ApiError.Validation(pinned.errors + mapOf("tip" to listOf("No."), "fulfilment" to listOf("No.", "Other.")))
        assertEquals("No.", QuoteUi(error = loose).generalError)
        // With no field errors at all, the validation's own message is used instead.
        assertEquals("Please fix it.", QuoteUi(error = ApiError.Validation(emptyMap(), "Please fix it.")).generalError)
        assertEquals(ApiError.Network.userMessage, QuoteUi(error = ApiError.Network).generalError)
        assertEquals(false, QuoteUi(result = null, hint = "Choose a time for your order.").ok)
    }
}
