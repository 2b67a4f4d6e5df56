/*
 * Stores the cart and the customer details under separate keys of one private preferences file, so
 * either can be saved or loaded alone.
 */
package net.zenmelor.order.data

import android.content.Context

/** Persists the cart + customer details to SharedPreferences as JSON. */
class CartStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("cart", Context.MODE_PRIVATE)

    /**
     * A null read yields the default cart: empty, pickup, asap.
     */
    fun loadCart(): CartState = prefs.readJson("cart", CartState.serializer()) ?: CartState()
    fun saveCart(cart: CartState) = prefs.writeJson("cart", CartState.serializer(), cart)

    fun loadDetails(): CustomerDetails = prefs.readJson("details", CustomerDetails.serializer()) ?: CustomerDetails()
    fun saveDetails(details: CustomerDetails) = prefs.writeJson("details", CustomerDetails.serializer(), details)
}
