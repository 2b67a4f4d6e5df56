package net.zenmelor.order.data

import kotlinx.serialization.Serializable

/** The cart the customer builds before checkout. */
@Serializable
data class CartState(
    val lines: List<CartLine> = emptyList(),
    /** Defaults to "pickup". */
    val fulfilment: String = "pickup",
    /** Raw address fields the customer typed. */
    val address: String = "",
    val addressExtra: String = "",
    val addressNote: String = "",
    /** The checked address; null when none has been checked. */
    val checkedAddress: String? = null,
    /** "asap" by default, otherwise the chosen time. */
    val time: String? = "asap",
    /** Tip as a percentage of the subtotal. null = no tip. */
    val tipPct: Int? = null,
) {
    /**
     * Counts units across all lines rather than distinct lines, so two lines of qty 3 give 6.
     */
    val itemCount: Int get() = lines.sumOf { it.qty }
    /**
     * Sum in cents that tipCents builds on: subtotal 2350 at tipPct 15 gives round(352.5) = 353.
     */
    val subtotalEstimate: Long get() = lines.sumOf { it.lineTotal }
    /** Tip amount in cents, derived from [tipPct] (0 when no tip is selected). */
    val tipCents: Long get() = tipPct?.let { Math.round(subtotalEstimate * it / 100.0) } ?: 0L
}
