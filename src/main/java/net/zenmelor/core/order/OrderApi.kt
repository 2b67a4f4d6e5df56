/*
 * Maps each order endpoint to an ApiClient get or post with the matching serializers. Paths are
 * relative and have no leading slash, because ApiClient inserts one.
 */
package net.zenmelor.core.order

import java.net.URLEncoder
import net.zenmelor.core.net.ApiClient

/** The restaurant's order endpoints. */
class OrderApi(private val client: ApiClient) {
    suspend fun menu(): MenuResponse = client.get("menu", MenuResponse.serializer())

    suspend fun slots(fulfilment: String): SlotsResponse =
        client.get("slots?fulfilment=${enc(fulfilment)}", SlotsResponse.serializer())

    suspend fun quote(request: QuoteRequest): QuoteResponse =
        client.post("quote", request, QuoteRequest.serializer(), QuoteResponse.serializer())

    suspend fun placeOrder(request: OrderRequest): PlacedOrder =
        client.post("orders", request, OrderRequest.serializer(), PlacedOrder.serializer())

    suspend fun track(token: String): TrackResponse = client.get("orders/${enc(token)}", TrackResponse.serializer())

    /**
     * Form-encodes the values placed into the path or query, so a space becomes '+' and '/'
     * becomes %2F.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
