package net.zenmelor.order

import net.zenmelor.core.order.QuoteRequest

/** Why the quote can't be priced yet (if at all), else the request to price. */
sealed interface QuoteInput {
    data class NotReady(val hint: String) : QuoteInput
    data class Ready(val request: QuoteRequest) : QuoteInput
    /**
     * Unlike NotReady, carries no hint, so there is nothing to show.
     */
    data object Inactive : QuoteInput
}
