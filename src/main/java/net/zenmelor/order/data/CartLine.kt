/*
 * Holds one serializable cart entry, derives its totals from base and option prices, converts it
 * to a QuoteLine and compares choices.
 */
package net.zenmelor.order.data

import kotlinx.serialization.Serializable
import net.zenmelor.core.order.QuoteLine

/** One line in the cart. */
@Serializable
data class CartLine(
    val key: String,
    val itemId: Long,
    val name: String,
    val unitPrice: Long,
    val options: List<CartOption>,
    val qty: Int,
    val note: String? = null,
) {
    val unitTotal: Long get() = unitPrice + options.sumOf { it.price }
    /**
     * Example: unitPrice 500 with options priced 100 and 50 gives unitTotal 650; qty 2 gives 1300.
     */
    val lineTotal: Long get() = unitTotal * qty
    val optionsSummary: String get() = options.joinToString(", ") { it.name }

    fun toQuoteLine() = QuoteLine(
        itemId,
        qty,
        options.map { it.id },
        note?.takeIf { it.isNotBlank() },
    )

    /**
     * Option order, key, qty and price are ignored; a null note matches an empty one.
     */
    fun sameChoiceAs(other: CartLine) =
        itemId == other.itemId &&
            options.map { it.id }.sorted() == other.options.map { it.id }.sorted() &&
            (note ?: "") == (other.note ?: "")
}
