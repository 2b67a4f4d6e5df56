package net.zenmelor.order.data

import java.util.concurrent.ConcurrentHashMap
import net.zenmelor.core.net.ApiClient
import net.zenmelor.core.order.OrderApi
import net.zenmelor.core.order.TrackedOrder

/** Process-wide singletons for the data layer. */
object Services {
    /**
     * Built on first access, so no client exists until the API is actually used.
     */
    val api: OrderApi by lazy { OrderApi(ApiClient(System.getProperty("order.api.url") ?: "https://orders.example/restaurant/api/v1")) }

    /** Orders that were just placed, keyed by token. */
    val justPlaced: MutableMap<String, TrackedOrder> = ConcurrentHashMap()
}
