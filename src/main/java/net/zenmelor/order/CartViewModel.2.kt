package net.zenmelor.order

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.zenmelor.order.data.Services

/**
 * Changes arriving within this window of each other produce a single save.
 */
private const val PERSIST_DEBOUNCE_MS = 300L

/** Holds the cart and persists every change to it. */
class CartViewModel : ViewModel() {

    private val _cart = MutableStateFlow(Cart())
    val cart: StateFlow<Cart> = _cart

    val count: Int get() = _cart.value.count
    val empty: Boolean get() = _cart.value.empty

    private var persistJob: Job? = null

    init {
        viewModelScope.launch { _cart.value = Services.cartStore.load() }
    }

    fun items(): LinkedHashMap<String, CartItem> = _cart.value.items

    fun addI(line: CartItem) {
        val cur = _cart.value
        // A fresh map each time, so StateFlow sees an unequal value and emits, and earlier Cart
        // snapshots are never mutated.
        val items = LinkedHashMap(cur.items)
        val key = lineKey(line)
        // Lines with the same key merge: quantities add, and all other fields keep the existing
        // line's values.
        items[key] = items[key]?.let { it.copy(quantity = it.quantity + line.quantity) } ?: line
        _cart.value = cur.copy(items = items)
        persist()
    }

    fun remove(key: String) {
        val cur = _cart.value
        val items = LinkedHashMap(cur.items)
        items.remove(key)
        _cart.value = cur.copy(items = items)
        persist()
    }

    fun setQty(key: String, qty: Int) {
        val cur = _cart.value
        val items = LinkedHashMap(cur.items)
        // An unknown key changes nothing and schedules no save.
        val existing = items[key] ?: return
        // Zero or a negative quantity removes the line instead of storing it.
        if (qty <= 0) items.remove(key) else items[key] = existing.copy(quantity = qty)
        _cart.value = cur.copy(items = items)
        persist()
    }

    fun clear() {
        _cart.value = Cart()
        persist()
    }

    /** Debounced write: a newer change cancels the pending save. */
    private fun persist() {
        persistJob?.cancel()
        persistJob = viewModelScope.launch {
            delay(PERSIST_DEBOUNCE_MS)
            // Saves the cart as it is when the delay ends, not as it was when scheduled.
            Services.cartStore.save(_cart.value)
        }
    }
}
