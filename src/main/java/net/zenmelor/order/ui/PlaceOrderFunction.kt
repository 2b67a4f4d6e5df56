/*
 * Wraps a CartViewModel as a no-argument callback; each invocation calls its placeOrder.
 */
package net.zenmelor.order.ui

import net.zenmelor.order.CartViewModel

/** Function reference to [CartViewModel.placeOrder]. */
class PlaceOrderFunction(private val viewModel: CartViewModel) : () -> Unit {
    override fun invoke() { viewModel.placeOrder() }
}
