/*
 * Persists a serialized list of orders under one preferences key; every call rereads the whole
 * list and each write replaces it, with a missing value read as empty.
 */
package net.zenmelor.order.data

import android.content.Context
import kotlinx.serialization.builtins.ListSerializer

/** The on-device list of stored orders, newest first. */
class OrdersStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("orders", Context.MODE_PRIVATE)
    private val serializer = ListSerializer(StoredOrder.serializer())

    fun all(): List<StoredOrder> = prefs.readJson("orders", serializer).orEmpty()

    fun find(token: String): StoredOrder? = all().firstOrNull { it.token == token }

    fun add(order: StoredOrder) {
        // Drops any order with the same token, then puts the new one first: adding B to [A, B, C]
        // gives [B, A, C].
        val updated = listOf(order) + all().filter { it.token != order.token }
        prefs.writeJson("orders", serializer, updated)
    }

    fun remove(token: String) {
        prefs.writeJson("orders", serializer, all().filter { it.token != token })
    }
}
